/*
 * It has one abstract method, so a lambda can implement it.
 */
package keys;

/** Told once whether a key event was handled. */
public interface HandledCallback {
    void onHandled(boolean handled);
}
