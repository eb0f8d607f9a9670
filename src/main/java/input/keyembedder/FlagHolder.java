/*
 * Mutable holder for one boolean flag, which is false until set.
 */
package input.keyembedder;

public final class FlagHolder {
    public boolean enabled;
}
