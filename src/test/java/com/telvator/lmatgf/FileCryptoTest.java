/*
 * Exercises the file-encryption channel through AppDriver: files are picked for a mode, an output
 * folder is picked, and process encrypts them to .lmenc files or decrypts them back, sending
 * progress on EVENTS. The handler knows picked files by ids returned under the blank key. Those
 * ids, the mode they were picked for and the handler's busy flag are the shared state that remove,
 * clear, release, cancel and deleteOriginals act on. Each test builds its own driver in the
 * temporary folder, and only the tests that read events listen on EVENTS.
 */
package com.telvator.lmatgf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import app.maintenance.CacheFlags;
import io.flutter.plugin.common.FlutterException;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * File encryption (demovendor/file_crypto) through MainActivity: pickers 4801/4802, process to and
 * from .lmenc, and the calls around them. Each encryption derives the key twice (encrypt, then the
 * verifying decrypt) with 600000 PBKDF2 iterations, so the tests use few, small files.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCryptoTest {
    private static final String CHANNEL = "demovendor/file_crypto";
    private static final String EVENTS = "demovendor/file_crypto/events";
    /**
     * 13 characters, inside the 8 to 256 range that process enforces.
     */
    private static final String PASSWORD = "correct horse";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;

    private File file(String path, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Parent folders are made first, so paths such as in/a.txt or enc2/damaged.lmenc work on a
        // fresh root.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private File dir(String path) {
        File dir = new File(folder.getRoot(), path);
        dir.mkdirs();
        return dir;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> pickFiles(String mode, File... files) {
        // The mode travels with the pick and decides which checks the picked files get.
        AppDriver.Reply reply = app.send(CHANNEL, "pickFiles", Map.of("mode", mode));
        app.pick(files);
        return (Map<String, Object>) app.await(reply);
    }

    /** The ids of the added files; Source.toMap keeps its id under the blank key "". */
    @SuppressWarnings("unchecked")
    private static List<String> ids(Map<String, Object> picked) {
        List<String> ids = new ArrayList<>();
        // Only added entries are read; errors are left out, and the ids keep the order of the
        // added list.
        for (Object added : (List<Object>) picked.get("added")) {
            ids.add((String) ((Map<String, Object>) added).get(""));
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private String pickDirectory(File dir) {
        AppDriver.Reply reply = app.send(CHANNEL, "pickDirectory", null);
        app.pick(dir);
        // Only the uri is kept, as process takes the output folder by that string.
        return (String) ((Map<String, Object>) app.await(reply)).get("uri");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> process(String mode, List<String> ids, String password, String directory, String taskId, Boolean hidden) {
        // Map.of rejects null values, so hidden is added only when given; a null argument leaves
        // the handler's default.
        Map<String, Object> args = new HashMap<>(Map.of("mode", mode, "ids", new ArrayList<>(ids), "password", password, "directory", directory, "taskId", taskId));
        if (hidden != null) {
            args.put("hidden", hidden);
        }
        return (Map<String, Object>) app.call(CHANNEL, "process", args);
    }

    private FlutterException processError(String mode, List<String> ids, String password, String directory) {
        try {
            // Uses the task id bad and hidden false; a normal reply means the request was wrongly
            // accepted, so an AssertionError follows.
            process(mode, ids, password, directory, "bad", false);
        } catch (FlutterException e) {
            return e;
        }
        throw new AssertionError("process should have failed");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> reply, String key) {
        return (List<Map<String, Object>>) reply.get(key);
    }

    @Test
    public void encryptsPickedFilesIntoTheFolderWithProgress() throws Exception {
        app = new AppDriver(folder.getRoot(), null);
        File a = file("in/a.txt", "hello crypto\n".getBytes(StandardCharsets.UTF_8));
        File b = file("in/报告.md", "中文内容".getBytes(StandardCharsets.UTF_8));
        File out = dir("out");
        app.listen(EVENTS);

        // Both files are new, so both are added and errors is empty.
        Map<String, Object> picked = pickFiles("encrypt", a, b);
        assertEquals(List.of(), picked.get("errors"));
        List<String> ids = ids(picked);
        assertEquals(2, ids.size());
        // hidden false keeps readable output names, the source name plus .lmenc.
        Map<String, Object> reply = process("encrypt", ids, PASSWORD, pickDirectory(out), "e1", false);

        assertEquals("e1", reply.get("id"));
        assertEquals(List.of(), reply.get("errors"));
        assertEquals(false, reply.get("cancelled"));
        List<Map<String, Object>> files = list(reply, "files");
        assertEquals(ids.get(0), files.get(0).get("sourceId"));
        assertEquals("a.txt.lmenc", files.get(0).get("name"));
        assertEquals("报告.md.lmenc", files.get(1).get("name"));
        for (File saved : new File[] {new File(out, "a.txt.lmenc"), new File(out, "报告.md.lmenc")}) {
            byte[] bytes = Files.readAllBytes(saved.toPath());
            // Each output starts with the 8-byte ASCII LMENC001, then a big-endian int,
            // ByteBuffer's default order, holding 600000, the iteration count.
            assertArrayEquals("LMENC001".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(bytes, 8));
            assertEquals(600000, ByteBuffer.wrap(bytes, 8, 4).getInt());
            // ISO-8859-1 maps each byte to one char, so the search sees the raw file bytes and
            // would find any plaintext left in them.
            assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("hello"));
        }
        // Each file goes through the stages in order, and its last event is the finished save.
        for (int index = 0; index < 2; index++) {
            List<String> stages = new ArrayList<>();
            Map<?, ?> last = null;
            for (Object event : app.events(EVENTS)) {
                Map<?, ?> map = (Map<?, ?>) event;
                if (map.get("index").equals(index)) {
                    assertEquals("e1", map.get("taskId"));
                    assertEquals(2, map.get("count"));
                    // Repeated events of one stage collapse into a single entry, so the list shows
                    // the order of stages, not the number of events.
                    if (stages.isEmpty() || !stages.get(stages.size() - 1).equals(map.get("stage"))) {
                        stages.add((String) map.get("stage"));
                    }
                    last = map;
                }
            }
            assertEquals(List.of("deriving", "encrypting", "verifying", "saving"), stages);
            // done equal to total on the last event shows that the save ran to the end.
            assertEquals(last.get("total"), last.get("done"));
        }
    }

    @Test
    public void decryptsBackToTheStoredNameAndBytesAndRejectsAWrongPasswordOrDamage() throws Exception {
        app = new AppDriver(folder.getRoot(), null);
        byte[] content = new byte[5000];
        // Seed 7 makes the 5000 bytes the same on every run.
        new Random(7).nextBytes(content);
        File source = file("in/photo.bin", content);
        File encrypted = dir("enc");
        File decrypted = dir("dec");
        // hidden defaults to true: the output gets a random name, the stored name comes back.
        Map<String, Object> reply = process("encrypt", ids(pickFiles("encrypt", source)), PASSWORD, pickDirectory(encrypted), "e1", null);
        String hiddenName = (String) list(reply, "files").get(0).get("name");
        assertTrue(hiddenName, hiddenName.matches("[0-9a-f-]{36}\\.lmenc"));
        File lmenc = new File(encrypted, hiddenName);
        byte[] damagedBytes = Files.readAllBytes(lmenc.toPath());
        // Flipping one bit 20 bytes from the end damages the content while the header still passes
        // the decrypt pick.
        damagedBytes[damagedBytes.length - 20] ^= 1;
        File damaged = file("enc2/damaged.lmenc", damagedBytes);

        // Both files are added; the damage shows only when processing.
        List<String> ids = ids(pickFiles("decrypt", lmenc, damaged));
        String target = pickDirectory(decrypted);
        // Decrypting takes a short password; a wrong one fails that file and writes nothing.
        reply = process("decrypt", List.of(ids.get(0)), "wrong", target, "d0", null);
        assertEquals(List.of(), reply.get("files"));
        assertEquals("密码不匹配或加密文件已损坏，未生成可用解密结果", list(reply, "errors").get(0).get("message"));
        // A wrong password is reported in the reply's errors instead of being thrown, and the
        // folder stays empty.
        assertEquals(0, decrypted.list().length);

        reply = process("decrypt", ids, PASSWORD, target, "d1", null);
        assertEquals("photo.bin", list(reply, "files").get(0).get("name"));
        assertArrayEquals(content, Files.readAllBytes(new File(decrypted, "photo.bin").toPath()));
        Map<String, Object> error = list(reply, "errors").get(0);
        // One bad file fails alone: the good one is written, and the damaged one is reported with
        // its id and a 1-based label.
        assertEquals(ids.get(1), error.get("sourceId"));
        assertEquals("第 2 个文件", error.get("label"));
        assertEquals("密码不匹配或加密文件已损坏，未生成可用解密结果", error.get("message"));
        assertEquals(List.of("photo.bin"), Arrays.asList(decrypted.list()));
    }

    @Test
    public void pickingChecksDuplicatesAndTheLmencHeader() throws Exception {
        app = new AppDriver(folder.getRoot(), null);
        File a = file("in/a.txt", "a".getBytes(StandardCharsets.UTF_8));
        File notOurs = file("in/other.lmenc", "not an encrypted file at all, but long enough for a header".getBytes(StandardCharsets.UTF_8));
        // A right magic, then 1000 at offset 8 where the real files hold 600000, padded with zeros
        // to 60 bytes.
        ByteBuffer header = ByteBuffer.allocate(60).put("LMENC001".getBytes(StandardCharsets.US_ASCII)).putInt(1000);
        File otherCount = file("in/count.lmenc", header.array());

        assertEquals(1, ids(pickFiles("encrypt", a)).size());
        // Picking the same file again for the same mode adds nothing and reports it as already
        // added.
        Map<String, Object> again = pickFiles("encrypt", a);
        assertEquals(List.of(), again.get("added"));
        assertTrue(((List<?>) again.get("errors")).get(0).toString().endsWith("此文件已添加"));

        // Decrypt picks read the header: a wrong magic and a right magic with other parameters get
        // different errors, in the order they were picked.
        Map<String, Object> picked = pickFiles("decrypt", notOurs, otherCount);
        assertEquals(List.of(), picked.get("added"));
        List<?> errors = (List<?>) picked.get("errors");
        assertTrue(errors.get(0).toString().endsWith("不支持此加密文件格式或版本，请使用本 App 生成的 .lmenc 文件"));
        assertTrue(errors.get(1).toString().endsWith("加密文件参数不受支持或已损坏"));

        // A cancelled picker answers null and frees the handler for the next call.
        AppDriver.Reply cancelled = app.send(CHANNEL, "pickFiles", Map.of("mode", "encrypt"));
        app.cancelPicker();
        assertNull(app.await(cancelled));
        // getBusy reads the handler's flag directly from the activity, not through the channel.
        assertFalse(app.activity.getFileCryptoHandler().getBusy().get());
    }

    @Test
    public void processRefusesBadRequestsBeforeAnyWork() throws Exception {
        app = new AppDriver(folder.getRoot(), null);
        String id = ids(pickFiles("encrypt", file("in/a.txt", "a".getBytes(StandardCharsets.UTF_8)))).get(0);
        String target = pickDirectory(dir("out"));

        // 1234567 has 7 characters, one short of the minimum of 8.
        FlutterException e = processError("encrypt", List.of(id), "1234567", target);
        assertEquals("crypto_failed", e.code);
        assertEquals("加密密码至少 8 位，最多 256 个字符", e.getMessage());
        // The same id twice is refused with the same message as an unknown mode.
        assertEquals("请选择有效文件和处理模式", processError("encrypt", List.of(id, id), PASSWORD, target).getMessage());
        assertEquals("请选择有效文件和处理模式", processError("archive", List.of(id), PASSWORD, target).getMessage());
        // An id picked to encrypt is not one to decrypt.
        assertEquals("所选文件已失效，请重新选择", processError("decrypt", List.of(id), PASSWORD, target).getMessage());
        // A tree uri whose folder does not exist is refused as an invalid target.
        assertEquals("文件或目录已失效，请重新选择", processError("encrypt", List.of(id), PASSWORD,
                "content://com.android.externalstorage.documents/tree/gone/document/gone").getMessage());
        // None of the refusals wrote anything, so out stays empty.
        assertEquals(0, new File(folder.getRoot(), "out").list().length);
    }

    @Test
    public void busyAndMaintenanceRefuseNewWork() {
        app = new AppDriver(folder.getRoot(), null);
        // An open directory picker keeps the handler busy, so even clear is refused until the
        // picker is cancelled.
        AppDriver.Reply picker = app.send(CHANNEL, "pickDirectory", null);
        try {
            app.call(CHANNEL, "clear", null);
            fail();
        } catch (FlutterException e) {
            assertEquals("busy", e.code);
        }
        app.cancelPicker();
        assertNull(app.await(picker));

        // The static flag is shared by every test, so the finally resets it.
        CacheFlags.cleaning.set(true);
        try {
            app.call(CHANNEL, "pickFiles", Map.of("mode", "encrypt"));
            fail();
        } catch (FlutterException e) {
            assertEquals("maintenance_busy", e.code);
        } finally {
            CacheFlags.cleaning.set(false);
        }
    }

    @Test
    public void removeClearAndReleaseForgetPickedFiles() throws Exception {
        app = new AppDriver(folder.getRoot(), null);
        File a = file("in/a.txt", "a".getBytes(StandardCharsets.UTF_8));
        File b = file("in/b.txt", "b".getBytes(StandardCharsets.UTF_8));
        List<String> ids = ids(pickFiles("encrypt", a, b));

        // remove reads its id under the blank key "".
        assertEquals(Map.of(), app.call(CHANNEL, "remove", Map.of("", ids.get(0))));
        // After remove, a counts as new again while b is still a duplicate: one added, one error.
        Map<String, Object> again = pickFiles("encrypt", a, b);
        assertEquals(1, ids(again).size());
        assertEquals(1, ((List<?>) again.get("errors")).size());

        // clear forgets every pick, so both files are added again.
        assertNull(app.call(CHANNEL, "clear", null));
        assertEquals(2, ids(pickFiles("encrypt", a, b)).size());

        // release drops the ids too, so process no longer knows b's earlier id, and a new pick
        // adds both files.
        assertNull(app.call(CHANNEL, "release", null));
        String target = pickDirectory(dir("out"));
        assertEquals("所选文件已失效，请重新选择", processError("encrypt", List.of(ids.get(1)), PASSWORD, target).getMessage());
        assertEquals(2, ids(pickFiles("encrypt", a, b)).size());
    }

    @Test
    public void deleteOriginalsDeletesOnlySourcesWhoseOutputAndSourceStillMatch() throws Exception {
        app = new AppDriver(folder.getRoot(), null);
        File a = file("in/a.txt", "a".getBytes(StandardCharsets.UTF_8));
        File b = file("in/b.txt", "b".getBytes(StandardCharsets.UTF_8));
        File c = file("in/c.txt", "c".getBytes(StandardCharsets.UTF_8));
        File out = dir("out");
        List<String> ids = ids(pickFiles("encrypt", a, b, c));
        assertEquals(3, list(process("encrypt", ids, PASSWORD, pickDirectory(out), "e1", false), "files").size());
        // b's source changes after it was encrypted.
        Files.write(b.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        // c's output has its last byte flipped after it was encrypted.
        try (RandomAccessFile output = new RandomAccessFile(new File(out, "c.txt.lmenc"), "rw")) {
            output.seek(output.length() - 1);
            int last = output.read();
            output.seek(output.length() - 1);
            output.write(last ^ 1);
        }

        // deleteOriginals reads its ids under the blank key "".
        List<String> asked = new ArrayList<>(ids);
        // An id that was never picked.
        asked.add("unknown");
        @SuppressWarnings("unchecked")
        Map<String, Object> reply = (Map<String, Object>) app.call(CHANNEL, "deleteOriginals", Map.of("", asked));
        // Only a, whose source and output both still match, is deleted; retained entries follow
        // the asked order b, c, unknown.
        assertEquals(List.of(ids.get(0)), reply.get("deleted"));
        List<?> retained = (List<?>) reply.get("retained");
        assertTrue(retained.get(0).toString().endsWith("原文件已变化，未删除"));
        assertTrue(retained.get(1).toString().endsWith("加密结果已变化，原文件保留"));
        assertTrue(retained.get(2).toString().endsWith("没有可验证的加密结果，原文件保留"));
        assertFalse(a.exists());
        assertTrue(b.exists() && c.exists());
        // deleteOriginals leaves the outputs in place: all three .lmenc files remain.
        assertEquals(3, out.list().length);
    }

    @Test
    public void cancelStopsTheRunningTaskAndSavesNothing() throws Exception {
        app = new AppDriver(folder.getRoot(), null);
        File out = dir("out");
        List<String> ids = ids(pickFiles("encrypt", file("in/a.txt", "a".getBytes(StandardCharsets.UTF_8)),
                file("in/b.txt", "b".getBytes(StandardCharsets.UTF_8))));
        String target = pickDirectory(out);
        app.listen(EVENTS);
        // send rather than call, so the test can cancel while the job runs.
        AppDriver.Reply running = app.send(CHANNEL, "process",
                Map.of("mode", "encrypt", "ids", ids, "password", PASSWORD, "directory", target, "taskId", "t1", "hidden", false));
        // Waiting for the first deriving event makes sure the job has started before the cancel
        // arrives.
        app.awaitEvent(EVENTS, event -> "deriving".equals(((Map<?, ?>) event).get("stage")));
        assertNull(app.call(CHANNEL, "cancel", Map.of("taskId", "t1")));
        try {
            app.await(running);
            fail();
        } catch (FlutterException e) {
            assertEquals("cancelled", e.code);
            assertEquals("操作已取消", e.getMessage());
        }
        // Nothing is saved, not even the first of the two files.
        assertEquals(0, out.list().length);
    }

    @Test
    public void openViewsAReadableFileAndReportsAMissingOne() throws Exception {
        app = new AppDriver(folder.getRoot(), null);
        file("in/a.txt", "a".getBytes(StandardCharsets.UTF_8));
        String uri = "content://com.android.externalstorage.documents/document/in%2Fa.txt";

        assertEquals(true, app.call(CHANNEL, "open", Map.of("uri", uri)));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(uri), view.getData());
        assertEquals("text/plain", view.getType());
        try {
            app.call(CHANNEL, "open", Map.of("uri", "content://com.android.externalstorage.documents/document/in%2Fgone.txt"));
            fail();
        } catch (FlutterException e) {
            // A uri naming no file is refused with missing_file instead of answering false.
            assertEquals("missing_file", e.code);
        }
    }

    @Test
    public void secureSetsAndClearsOnlyItsOwnFlag() {
        app = new AppDriver(folder.getRoot(), null);
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        app.call(CHANNEL, "secure", Map.of("enabled", true));
        assertTrue((app.activity.getWindow().getAttributes().flags & secure) != 0);
        // release also clears the flag that secure set.
        app.call(CHANNEL, "release", null);
        assertEquals(0, app.activity.getWindow().getAttributes().flags & secure);

        // A flag set elsewhere stays when secure is turned off.
        app.activity.getWindow().addFlags(secure);
        app.call(CHANNEL, "secure", Map.of("enabled", true));
        app.call(CHANNEL, "secure", Map.of("enabled", false));
        assertTrue((app.activity.getWindow().getAttributes().flags & secure) != 0);
    }
}
