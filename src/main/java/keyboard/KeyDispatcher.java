/*
 * Keeps the array it is given as it is, without making a copy.
 */
package keyboard;

import input.keyembedder.KeyEventHandler;

/** Hands each key event to every one of its handlers. */
public class KeyDispatcher {
    public final KeyEventHandler[] handlers;

    public KeyDispatcher(KeyEventHandler[] handlers) {
        this.handlers = handlers;
    }
}
