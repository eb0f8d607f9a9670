/*
 * One call carries the key's direction, both key codes and a timestamp.
 */
package input.keyembedder;

/** Sends a key event of its own making to the framework. */
public interface KeyResponder {
    void sendKeyEvent(boolean isDown, long logicalKey, long physicalKey, long timestamp);
}
