package input.keyembedder;

import android.view.KeyEvent;

/**
 * Sends the event to responder using pair.output, the stored timestamp and the event's own time.
 */
public final class KeyDispatchTask implements Runnable {
    public final int mode;
    public final KeyResponder responder;
    public final android.view.KeyEvent event;
    public final long timestamp;
    public final BindPair pair;

    public KeyDispatchTask(KeyResponder responder, BindPair pair, long timestamp, android.view.KeyEvent event, int mode) {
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
                KeyResponder target1 = responder;
                long output1 = pair.output;
                long eventTime1 = event.getEventTime();
                target1.sendKeyEvent(false, output1, timestamp, eventTime1);
                break;
            default:
                KeyResponder target = responder;
                long output = pair.output;
                long eventTime = event.getEventTime();
                target.sendKeyEvent(false, output, timestamp, eventTime);
                break;
        }
    }
}
