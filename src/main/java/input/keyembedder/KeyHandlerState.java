/*
 * Mutable record with a count, a handled flag and two Object slots, whose contents depend on which
 * constructor built it.
 */
package input.keyembedder;

import android.view.KeyEvent;

import keyboard.KeyDispatcher;

public final class KeyHandlerState {
    public int count;
    public boolean handled;
    public final Object key;
    public final Object data;

    public KeyHandlerState(byte[] key, int count, boolean handled, byte[] data) {
        this.key = key;
        this.count = count;
        this.handled = handled;
        this.data = data;
    }

    /**
     * Here count starts at the dispatcher's handler total and handled at false; key holds the
     * event and data holds the dispatcher.
     */
    public KeyHandlerState(KeyDispatcher dispatcher, KeyEvent event) {
        super();
        data = dispatcher;
        count = dispatcher.handlers.length;
        handled = false;
        key = event;
    }
}
