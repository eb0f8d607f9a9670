// Stand-in for the Tencent GDT ad SDK's com.qq.e.ads.nativ.NativeExpressADView: the callers only pass it
// on and print it.
package com.qq.e.ads.nativ;

/**
 * Unlike the SDK's class, which is a View that callers add to a layout, this one is no View.
 */
public class NativeExpressADView {}
