// Stand-in for library classes that R8 merged under the tree's name boxing.ObjectBox, none of them public
// under a real name: kind 3 is the BitSet holder of an unidentified bit-set builder (value is the
// BitSet); kind 29 is Flutter's MouseCursorChannel parsing handler.
package boxing;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class ObjectBox implements MethodChannel.MethodCallHandler {
    public final Object value;
    public final int kind;

    public ObjectBox(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    /**
     * Kind 29: flutter/mousecursor calls go to the channel's MouseCursorMethodHandler, which nothing sets
     * here; as in Flutter with no handler, the call is left unanswered.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {}
}
