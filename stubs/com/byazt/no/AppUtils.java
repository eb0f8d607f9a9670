// Stand-in for com.byazt.no.AppUtils of the bundled, unidentified com.byazt SDK: process(UpdateConfig)
// does nothing here (no SDK service runs).
package com.byazt.no;

public class AppUtils {
    public static void process(UpdateConfig config) {}
}
