// Stand-in for the Tencent GDT ad SDK's com.qq.e.ads.nativ.NativeUnifiedADData: one loaded native ad,
// only handed on by the callers.
package com.qq.e.ads.nativ;

/**
 * None of the SDK interface's methods, such as getTitle or bindAdToView, are declared here.
 */
public interface NativeUnifiedADData {}
