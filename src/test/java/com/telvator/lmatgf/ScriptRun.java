/*
 * Runs the app through AppDriver from a text script under Robolectric, one step per line. run()
 * writes the consent step straight into shared preferences. Every other step goes to a single
 * AppDriver, which is built lazily at the first non-consent step. Each call's reply is tracked in
 * two collections: due holds the replies still to be awaited, and sent keeps every call in order
 * so that toValue and lookup can resolve "$KEY" references against the newest finished reply
 * holding that key. Replies still due at the end are awaited before the test returns, and their
 * RuntimeExceptions are swallowed.
 */
package com.telvator.lmatgf;

import android.content.Context;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app on a script (-Dscript=FILE), one step a line, printing every reply and
 * event. Files and folders named in the script are below the storage folder (-Droot, else the
 * script's folder). Steps:
 *   consent true|false                  stored privacy consent (before the first call)
 *   call CHANNEL METHOD [JSON]          send a method call; its reply is printed when it comes
 *   wait [CHANNEL]                      wait for the replies still due (on CHANNEL)
 *   listen CHANNEL                      listen to an event channel
 *   event CHANNEL [TEXT]                wait for an event (whose text holds TEXT)
 *   pick PATH...                        answer the open picker with these files, or a folder
 *   cancel-picker                       cancel the open picker
 *   idle MILLIS                         let the app run for a while
 * In a call's JSON, a string "$KEY" stands for the value under KEY in the latest reply (come by now)
 * that had one; ".N" after it takes entry N of a list, ".NAME" the key NAME of a map, so "$added.0.id"
 * is the id of the first entry of "added", and "$added.0." that entry's value under the blank key.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRun {
    @Test
    public void run() throws Exception {
        File script = new File(System.getProperty("script", "example/start.script")).getAbsoluteFile();
        // A relative -Droot resolves against the working directory. Without -Droot the script's
        // own folder is used, so paths in a script work wherever it is run from.
        File root = new File(System.getProperty("root", script.getParent())).getAbsoluteFile();
        // Built only at the first step that isn't consent, so consent lines placed first are
        // already in the preferences when AppDriver is constructed.
        AppDriver app = null;
        // due is in send order and shrinks as replies are awaited; sent only grows and is what
        // $-references search.
        Deque<AppDriver.Reply> due = new ArrayDeque<>();
        List<AppDriver.Reply> sent = new ArrayList<>();
        for (String raw : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit of four keeps a call's JSON whole, spaces included, in words[3]: 'call ch
            // m {"a": 1}' splits into call, ch, m and {"a": 1}.
            String[] words = line.split("\\s+", 4);
            if (words[0].equals("consent")) {
                // Boolean.parseBoolean turns anything other than a case-insensitive "true" into
                // false, and a missing argument throws ArrayIndexOutOfBoundsException. commit
                // writes synchronously before the next step runs.
                RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .edit().putBoolean("flutter.privacy_consent_agreed", Boolean.parseBoolean(words[1])).commit();
                continue;
            }
            if (app == null) {
                app = new AppDriver(root, System.out);
            }
            switch (words[0]) {
                case "call":
                    // The JSON is parsed and its $-references are resolved before the call is
                    // sent, so a reference can only name a reply that has already come. A missing
                    // METHOD word throws here.
                    due.add(app.send(words[1], words[2], words.length > 3 ? toValue(new JSONTokener(words[3]).nextValue(), app, sent) : null));
                    sent.add(due.getLast());
                    break;
                case "wait":
                    // The iterator's remove lets matching replies be dropped during the walk.
                    // Replies on other channels stay due in their order, and a RuntimeException
                    // from await doesn't stop the script.
                    for (Iterator<AppDriver.Reply> it = due.iterator(); it.hasNext(); ) {
                        AppDriver.Reply reply = it.next();
                        if (words.length == 1 || reply.channel.equals(words[1])) {
                            try {
                                app.await(reply);
                            } catch (RuntimeException ignored) {
                                // printed as it came
                            }
                            it.remove();
                        }
                    }
                    break;
                case "listen":
                    app.listen(words[1]);
                    break;
                case "event": {
                    // TEXT is everything after the channel, inner spaces kept. With no TEXT, any
                    // new event on the channel ends the wait.
                    String text = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "";
                    // Only events recorded after this step count, because the check scans the list
                    // from index seen onward; an event printed by an earlier step can't satisfy
                    // this one.
                    int seen = app.events(words[1]).size();
                    // app is reassigned above and so isn't effectively final; the lambda needs
                    // this final copy.
                    final AppDriver driver = app;
                    app.idleUntil(() -> {
                        List<Object> all = driver.events(words[1]);
                        for (Object event : all.subList(seen, all.size())) {
                            if (AppDriver.describe(event).contains(text)) {
                                return true;
                            }
                        }
                        return false;
                    }, "event on " + words[1]);
                    break;
                }
                case "pick": {
                    List<File> chosen = new ArrayList<>();
                    // Paths are the words after "pick", each resolved under root, so a path
                    // containing spaces can't be named.
                    for (String path : line.substring(4).trim().split("\\s+")) {
                        chosen.add(new File(root, path));
                    }
                    app.pick(chosen.toArray(new File[0]));
                    break;
                }
                case "cancel-picker":
                    app.cancelPicker();
                    break;
                case "idle": {
                    // A wall-clock deadline that idleUntil polls, so the app runs until just past
                    // MILLIS. A non-numeric MILLIS throws NumberFormatException.
                    long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                    app.idleUntil(() -> System.currentTimeMillis() > end, "idle");
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown step: " + line);
            }
        }
        // app is still null when the script holds only consent steps, comments or blank lines, and
        // then nothing was sent.
        if (app != null) {
            for (AppDriver.Reply reply : due) {
                try {
                    app.await(reply);
                } catch (RuntimeException ignored) {
                    // printed as it came
                }
            }
        }
    }

    /**
     * Converts a parsed JSON value into plain Java values for AppDriver.send, recursing through
     * containers: JSONObject becomes a HashMap (key order is lost), JSONArray becomes an
     * ArrayList, JSONObject.NULL becomes null, and a string starting with $ becomes whatever
     * lookup finds. Numbers, booleans and other strings pass through unchanged. Every string that
     * starts with $ is treated as a reference, so a literal one can't be sent.
     */
    private static Object toValue(Object json, AppDriver app, List<AppDriver.Reply> sent) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(object.opt(key), app, sent));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i), app, sent));
            }
            return list;
        } else if (json instanceof String && ((String) json).startsWith("$")) {
            return lookup((String) json, app, sent);
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** The value that "$KEY.N.NAME" names in the replies come so far (the class comment). */
    private static Object lookup(String reference, AppDriver app, List<AppDriver.Reply> sent) {
        // The -1 limit keeps trailing empty steps; without it the blank-key step of "$added.0."
        // would be dropped. "$added.0.id" gives the steps added, 0 and id.
        String[] path = reference.substring(1).split("\\.", -1);
        // Replies are scanned from newest to oldest, and a reply not yet done counts as null and
        // is passed over, so a reference never blocks. A reply whose await throws is skipped.
        for (int i = sent.size() - 1; i >= 0; i--) {
            Object value;
            try {
                value = sent.get(i).isDone() ? app.await(sent.get(i)) : null;
            } catch (RuntimeException error) {
                continue;
            }
            // A reply matches only if its top-level value is a map holding the first step. The
            // later steps index lists by number and maps by key, with no fallback to an older
            // reply: a bad index throws, a missing key at the last step gives null, and a missing
            // key earlier in the path throws NullPointerException.
            if (value instanceof Map && ((Map<?, ?>) value).containsKey(path[0])) {
                for (String step : path) {
                    value = value instanceof List ? ((List<?>) value).get(Integer.parseInt(step)) : ((Map<?, ?>) value).get(step);
                }
                return value;
            }
        }
        // Also reached when every reply holding the key is still pending; the exception stops the
        // script.
        throw new IllegalArgumentException("No reply so far has " + reference);
    }
}
