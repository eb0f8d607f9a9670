// Stand-in for Flutter's DeferredComponentChannel parsing handler, kept under the tree's name
// common.CallbackHandler (Flutter's is an anonymous class).
package common;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class CallbackHandler implements MethodChannel.MethodCallHandler {
    public final Object owner;
    public final int kind;

    public CallbackHandler(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    /**
     * Kind 27: flutter/deferredcomponent calls go to the FlutterInjector's DeferredComponentManager;
     * there is none here, so, as in Flutter without one, the call is left unanswered.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {}
}
