// Stand-in for a class of the obfuscated com.byazt SDK (name as the SDK ships it): the called member only.
package com.byazt.kly;

public class RecyclerView {
    public CharSequence getText() {
        return null;
    }
}
