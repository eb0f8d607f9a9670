// Stand-in for a class of the obfuscated com.byazt SDK (name as the SDK ships it): the called members only.
package com.byazt.uo;

public class by {
    public by or() {
        return this;
    }

    public String getType() {
        return null;
    }
}
