/*
 * Defers one key event dispatch to a KeyResponder and captures at construction everything that run
 * needs.
 */
package input.keyembedder;

import android.view.KeyEvent;

/**
 * Sends the event to responder using pair.output, the stored physicalKey and the event's own time.
 */
public final class KeyDispatchTask implements Runnable {
    public final int mode;
    public final KeyResponder responder;
    public final KeyEvent event;
    public final long physicalKey;
    public final BindPair pair;

    public KeyDispatchTask(KeyResponder responder, BindPair pair, long physicalKey, KeyEvent event, int mode) {
        super();
        this.mode = mode;
        this.responder = responder;
        this.pair = pair;
        this.physicalKey = physicalKey;
        this.event = event;
    }

    @Override
    public void run() {
        // Both branches make the same call, so mode does not change behaviour; the first argument
        // is always false.
        switch (mode) {
            case 0:
                // The timestamp comes from the event itself, not from the moment run executes.
                responder.sendKeyEvent(false, pair.output, physicalKey, event.getEventTime());
                break;
            default:
                responder.sendKeyEvent(false, pair.output, physicalKey, event.getEventTime());
                break;
        }
    }
}
