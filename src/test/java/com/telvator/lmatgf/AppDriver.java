/*
 * Drives the app in tests from the Dart side. The constructor serves a local folder through the
 * document provider, lists that provider in the package manager, then sets up MainActivity and
 * takes the engine's Dart messenger. send encodes a method call with the standard codec and hands
 * it to the messenger as if it came from Dart, and the reply callback fills a Reply. await,
 * awaitEvent, pick and cancelPicker all wait through idleUntil, which runs the main looper until a
 * condition holds or the timeout passes. listen records each event of a channel so that later
 * waits can scan everything received so far.
 */
package com.telvator.lmatgf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import com.android.documentsui.DocumentsPicker;
import com.android.externalstorage.ExternalStorageProvider;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the host's part and the Dart side: starts MainActivity under Robolectric with the stand-in
 * document storage over a local folder, sends method calls through the engine's messenger, listens to
 * event channels and answers the pickers that the handlers launch.
 */
public final class AppDriver {
    /**
     * The upper bound on every idleUntil wait, in milliseconds, which is two minutes.
     */
    private static final long TIMEOUT_MS = 120_000;
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final ExternalStorageProvider storage;
    private final DartMessenger dart;
    private final PrintStream log;
    /**
     * Maps a channel to its events in arrival order; calling listen again for the same channel
     * replaces the list.
     */
    private final Map<String, List<Object>> events = new ConcurrentHashMap<>();

    /** A reply that may not have come yet. */
    public static final class Reply {
        public final String channel;
        public final String method;
        /**
         * Both fields are volatile so the test thread that polls them sees writes from the thread
         * that runs the reply callback. message is set before done, so once done reads true the
         * message is in place.
         */
        volatile boolean done;
        volatile ByteBuffer message;

        Reply(String channel, String method) {
            this.channel = channel;
            this.method = method;
        }

        public boolean isDone() {
            return done;
        }
    }

    public AppDriver(File root, PrintStream log) {
        this.log = log;
        storage = new ExternalStorageProvider(root);
        // The storage is created and listed before the activity is set up, so it is in place by
        // the time any handler queries it.
        ContentProviderController.of(storage).create(ExternalStorageProvider.providerInfo());
        registerDocumentsProvider();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
    }

    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply(channel, method);
        print("-> " + channel + " " + method + " " + describe(arguments));
        // The reply may arrive during this call or later; callers learn of it only through await.
        // A null message means no handler answered.
        dart.handleMessageFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, arguments)), message -> {
            reply.message = message;
            reply.done = true;
            print("<- " + channel + " " + method + " " + describeReply(message));
        });
        return reply;
    }

    /** Sends a call and waits for its reply: the result, or FlutterException for an error reply. */
    public Object call(String channel, String method, Object arguments) {
        return await(send(channel, method, arguments));
    }

    public Object await(Reply reply) {
        idleUntil(reply::isDone, "reply to " + reply.channel + " " + reply.method);
        // A null message gives a null result. For an error envelope, decodeEnvelope throws
        // FlutterException, which reaches the caller.
        return reply.message == null ? null : CODEC.decodeEnvelope(reply.message);
    }

    /** Sends a call that must be refused, and returns its error reply. */
    public FlutterException callError(String channel, String method, Object arguments) {
        return awaitError(send(channel, method, arguments));
    }

    /** Waits for a reply that must be an error, and returns it. */
    public FlutterException awaitError(Reply reply) {
        try {
            Object value = await(reply);
            // This AssertionError is thrown inside the try but is not a FlutterException, so the
            // catch does not swallow it.
            throw new AssertionError(reply.method + " answered " + describe(value) + ", not an error");
        } catch (FlutterException e) {
            return e;
        }
    }

    public void listen(String channel) {
        List<Object> received = Collections.synchronizedList(new ArrayList<>());
        events.put(channel, received);
        // The handler is installed before the "listen" call goes out, so no event can arrive
        // unseen. A null message is recorded as the string "endOfStream" and an error envelope as
        // the FlutterException itself; the reply argument is never answered.
        dart.setDartHandler(channel, (message, reply) -> {
            Object event;
            try {
                event = message == null ? "endOfStream" : CODEC.decodeEnvelope(message);
            } catch (FlutterException e) {
                event = e;
            }
            received.add(event);
            print("<< " + channel + " " + describe(event));
        });
        await(send(channel, "listen", null));
    }

    public List<Object> events(String channel) {
        // listen must have been called for the channel first; otherwise the lookup returns null
        // and synchronizing on it throws NullPointerException.
        List<Object> received = events.get(channel);
        // The copy is made under the list's own lock, so iterating it cannot race with the handler
        // adding events.
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits for an event on the channel that the test accepts, and returns it. */
    public Object awaitEvent(String channel, Predicate<Object> accept) {
        // The one-element array lets the lambda hand back the first accepted event in arrival
        // order, including events that arrived before this call.
        Object[] found = new Object[1];
        idleUntil(() -> {
            for (Object event : events(channel)) {
                if (accept.test(event)) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        }, "event on " + channel);
        return found[0];
    }

    /** Answers the picker that a handler launched last with these files or folder. */
    public void pick(File... chosen) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "a picker");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        try {
            Intent answer = DocumentsPicker.answer(request.intent, storage, Arrays.asList(chosen));
            print("picker " + request.requestCode + " answered " + answer.getData()
                    + (answer.getClipData() != null ? " " + answer.getClipData().getItemCount() + " items" : ""));
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        } catch (FileNotFoundException e) {
            // Turned into AssertionError so that callers need not declare FileNotFoundException.
            throw new AssertionError(e);
        }
    }

    public void cancelPicker() {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "a picker");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        print("picker " + request.requestCode + " cancelled");
        // The request is answered with RESULT_CANCELED and no data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    }

    /** The stand-in storage's document Uri for a file below its folder, as a picker would give it. */
    public Uri documentUri(File file) {
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, storage.getDocIdForFile(file));
    }

    /** A call's arguments from key, value, key, value... */
    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Expects an even count of arguments; an odd count makes pairs[i + 1] throw, and a
        // repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Holds a handler's one worker thread until the returned gate opens, so calls can land while a task waits. */
    public static CountDownLatch holdWorker(Executor worker) {
        CountDownLatch gate = new CountDownLatch(1);
        // The task blocks the worker until countDown is called. If that worker has one thread,
        // everything submitted later queues behind it. An interrupt restores the flag and ends the
        // task.
        worker.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleUntil(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // The looper is idled before each check, so the condition sees the effects of all
            // queued main-thread work. The deadline is tested only after the condition, so a
            // condition met right at the limit still passes.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The short sleep gives worker threads time to post their results before the next
                // idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void print(String line) {
        if (log != null) {
            log.println(line);
        }
    }

    private static String describeReply(ByteBuffer message) {
        if (message == null) {
            // A null reply means no handler answered the call.
            return "notImplemented";
        }
        try {
            return describe(CODEC.decodeEnvelope(message));
        } catch (FlutterException e) {
            return describe(e);
        }
    }

    /**
     * Works recursively through maps and lists. Byte arrays show only their length, strings are
     * quoted, and anything else, null included, goes through String.valueOf.
     */
    public static String describe(Object value) {
        if (value instanceof FlutterException) {
            FlutterException e = (FlutterException) value;
            return "error(" + e.code + ", " + e.getMessage() + ", " + describe(e.details) + ")";
        } else if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        } else if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append(": ").append(describe(entry.getValue()));
            }
            return text.append("}").toString();
        } else if (value instanceof List) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                text.append(text.length() > 1 ? ", " : "").append(describe(item));
            }
            return text.append("]").toString();
        } else if (value instanceof String) {
            return "\"" + value + "\"";
        }
        return String.valueOf(value);
    }

    /** Lists the stand-in storage as a documents provider, as the system does (DocumentsContract.isDocumentUri asks). */
    private static void registerDocumentsProvider() {
        ProviderInfo info = ExternalStorageProvider.providerInfo();
        // The package and class name make up the ComponentName that the intent filter below is
        // attached to. The PROVIDER_INTERFACE filter is what lets the authority count as a
        // documents provider.
        info.packageName = "com.android.externalstorage";
        info.name = ExternalStorageProvider.class.getName();
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addOrUpdateProvider(info);
        packages.addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }
}
