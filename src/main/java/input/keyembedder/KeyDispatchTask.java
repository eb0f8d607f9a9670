package input.keyembedder;

import android.view.KeyEvent;

/**
 * Sends the event to responder using pair.output, the stored timestamp and the event's own time.
 */
public final class KeyDispatchTask implements Runnable {
    public final int mode;
    public final KeyResponder responder;
    public final KeyEvent event;
    public final long timestamp;
    public final BindPair pair;

    public KeyDispatchTask(KeyResponder responder, BindPair pair, long timestamp, KeyEvent event, int mode) {
        super();
        this.mode = mode;
        this.responder = responder;
        this.pair = pair;
        this.timestamp = timestamp;
        this.event = event;
    }

    @Override
    public void run() {
        // Both branches make the identical call with false as the first argument, so mode does not
        // change what is sent.
        switch (mode) {
            case 0:
                responder.sendKeyEvent(false, pair.output, timestamp, event.getEventTime());
                break;
            default:
                responder.sendKeyEvent(false, pair.output, timestamp, event.getEventTime());
                break;
        }
    }
}
