// Stand-in for com.byazt.no.UpdateConfig of the bundled, unidentified com.byazt SDK (no member is used).
package com.byazt.no;

public class UpdateConfig {}
