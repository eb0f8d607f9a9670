// Stand-in for the Tencent GDT ad SDK's com.qq.e.comm.util.AdError: the callers only pass it on and
// print it.
package com.qq.e.comm.util;

/**
 * The SDK's AdError has getErrorCode and getErrorMsg, and this one carries neither.
 */
public class AdError {}
