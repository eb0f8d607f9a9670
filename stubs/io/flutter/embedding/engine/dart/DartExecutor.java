// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor: it runs no Dart
// code; it is the engine's messenger, handing every call on to its DartMessenger.
package io.flutter.embedding.engine.dart;

import app.bridge.CallbackRouter;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;

/**
 * Needs no FlutterJNI or AssetManager, unlike the real class, and has no way to run a Dart
 * entrypoint.
 */
public class DartExecutor implements BinaryMessenger {
    private final DartMessenger dartMessenger = new DartMessenger();
    // The tree's app.bridge.CallbackRouter in its messenger role, kind 0 (no other role branches on 0).
    private final CallbackRouter binaryMessenger = new CallbackRouter(dartMessenger, 0);

    public CallbackRouter getBinaryMessenger() {
        return binaryMessenger;
    }

    public DartMessenger getDartMessenger() {
        return dartMessenger;
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        return binaryMessenger.makeBackgroundTaskQueue(options);
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        binaryMessenger.send(channel, message);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        binaryMessenger.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        binaryMessenger.setMessageHandler(channel, handler);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        binaryMessenger.setMessageHandler(channel, handler, taskQueue);
    }
}
