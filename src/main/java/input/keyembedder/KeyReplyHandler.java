/*
 * Turns a binary messenger reply into one boolean for a HandledCallback, based on the reply's
 * first byte.
 */
package input.keyembedder;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import io.flutter.plugin.common.BinaryMessenger;

import keys.HandledCallback;

public final class KeyReplyHandler implements BinaryMessenger.BinaryReply {

    public final HandledCallback callback;

    public KeyReplyHandler(HandledCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void reply(ByteBuffer byteBuffer) {
        // handled stays false for a null reply or a zero-capacity buffer, and any nonzero first
        // byte means true, so 0x01 gives true and 0x00 gives false.
        boolean handled = false;
        if (byteBuffer != null) {
            ((Buffer) byteBuffer).rewind();
            if (byteBuffer.capacity() != 0) {
                handled = byteBuffer.get() != 0;
            }
        } else {
            Log.w("KeyEmbedderResponder", "A null reply was received when sending a key event to the framework.");
        }
        // The callback runs exactly once per reply, including the null case.
        callback.onHandled(handled);
    }
}
