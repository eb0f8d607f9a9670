/*
 * Callback interface that takes a KeyEvent and reports the outcome through a HandledCallback.
 */
package input.keyembedder;

import android.view.KeyEvent;

import keys.HandledCallback;

public interface KeyEventHandler {
    void handle(KeyEvent event, HandledCallback callback);
}
