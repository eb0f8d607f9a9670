// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartMessenger. With no Dart VM,
// its Dart end is played from Java: handleMessageFromDart delivers a message to the platform handler of
// its channel, and setDartHandler receives what the platform sends on a channel.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartMessenger implements BinaryMessenger {
    private static final String TAG = "DartMessenger";

    private final Map<String, HandlerInfo> messageHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    private static final class HandlerInfo {
        final BinaryMessageHandler handler;
        final DartMessengerTaskQueue taskQueue;

        HandlerInfo(BinaryMessageHandler handler, DartMessengerTaskQueue taskQueue) {
            this.handler = handler;
            this.taskQueue = taskQueue;
        }
    }

    /** A task queue runs its handler's messages on its own threads, one at a time when serial. */
    static final class DartMessengerTaskQueue implements TaskQueue {
        final ExecutorService executor;

        /**
         * Each serial queue gets its own single thread here; the real class shares one executor
         * and orders serial tasks itself.
         */
        DartMessengerTaskQueue(boolean serial) {
            executor = serial ? Executors.newSingleThreadExecutor() : Executors.newCachedThreadPool();
        }
    }

    /** A serial task queue: its tasks run on the executor one at a time (its flush is app.tasks.TaskRunner's kind 4). */
    public static final class SerialTaskQueue {
        public final ExecutorService executor;
        public final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
        public final AtomicBoolean isRunning = new AtomicBoolean(false);

        SerialTaskQueue(ExecutorService executor) {
            this.executor = executor;
        }
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        return new DartMessengerTaskQueue(options.getIsSerial());
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        setMessageHandler(channel, handler, null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            messageHandlers.remove(channel);
            return;
        }
        if (taskQueue != null && !(taskQueue instanceof DartMessengerTaskQueue)) {
            throw new IllegalArgumentException("Unrecognized TaskQueue, use BinaryMessenger to create your TaskQueue (ex makeBackgroundTaskQueue).");
        }
        messageHandlers.put(channel, new HandlerInfo(handler, (DartMessengerTaskQueue) taskQueue));
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    /** Platform to Dart: the Dart end's handler of the channel gets the message; with none, the reply is null. */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler dartHandler = dartHandlers.get(channel);
        if (dartHandler != null) {
            dartHandler.onMessage(message, callback == null ? reply -> {} : callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    /** Dart to platform: runs the channel's handler on its task queue, else on the calling (platform) thread. */
    public void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        HandlerInfo info = messageHandlers.get(channel);
        if (info == null) {
            reply.reply(null);
            return;
        }
        Runnable delivery = () -> {
            try {
                info.handler.onMessage(message, reply);
            } catch (Exception | Error e) {
                Log.e(TAG, "Uncaught exception in binary message listener", e);
                reply.reply(null);
            }
        };
        if (info.taskQueue != null) {
            info.taskQueue.executor.execute(delivery);
        } else {
            delivery.run();
        }
    }

    /** The Dart end's listener for what the platform sends on a channel (null removes it). */
    public void setDartHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }
}
