/*
 * Drives the app's text-encoding channel end to end under Robolectric through AppDriver. Test
 * files are written into a temporary folder and handed to the picker, and the returned maps (id,
 * uri, inspection) are passed back into inspect, open, convert, deleteOriginal, cancel and release
 * calls. Conversions save into the "out" subfolder, so outputFolder must be picked before any
 * convert. outputs() then reads that folder back to show what was saved. Cancel and release tests
 * hold the plugin's executor with a latch so the task is still pending when the request arrives.
 * CacheFlags.cleaning is static state shared by every test.
 */
package com.telvator.lmatgf;

import static com.telvator.lmatgf.AppDriver.holdWorker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.encoding.ConversionPlugin;
import app.maintenance.CacheFlags;
import io.flutter.plugin.common.FlutterException;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text encoding conversion (telvator/encoding), through MainActivity and its channels. */
@RunWith(RobolectricTestRunner.class)
public class EncodingConversionTest {
    private static final String CHANNEL = "telvator/encoding";
    private static final String EVENTS = "telvator/encoding/events";
    /**
     * Mixes CRLF and LF endings with CJK, accented Latin and the euro sign, so the same text can
     * be written in UTF-8, UTF-16 and GB18030 and is reported as mixed line endings; every
     * character is in the BMP, so length() equals the character count the channel reports.
     */
    private static final String TEXT = "你好，世界！Hello 编码\r\n第二行 ünïcode €\n第三行\n";

    /**
     * Gives each test a fresh root; every AppDriver and every written file lives under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The flag is static, so resetting it after every test keeps a test that switches maintenance
     * on from blocking pickFile in later tests, even when its assertions fail.
     */
    @After
    public void endMaintenance() {
        CacheFlags.cleaning.set(false);
    }

    /**
     * Writes the raw bytes as given, replacing any earlier file of that name, and returns the file
     * ready to be picked.
     */
    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private File textFile(String name, String charset) throws Exception {
        // Only UTF-16LE files get the FF FE byte order mark, which is why the first test expects
        // "bom" to be true for u16.txt alone.
        byte[] bom = charset.equals("UTF-16LE") ? new byte[] {(byte) 0xFF, (byte) 0xFE} : new byte[0];
        byte[] body = TEXT.getBytes(charset);
        // For UTF-16LE the array is 2 BOM bytes plus 2 bytes per character; for the other charsets
        // it is the body alone.
        byte[] all = new byte[bom.length + body.length];
        System.arraycopy(bom, 0, all, 0, bom.length);
        System.arraycopy(body, 0, all, bom.length, body.length);
        return write(name, all);
    }

    /**
     * The send must come first so a picker request is pending when pick supplies the file; await
     * then blocks until the channel answers with the picked file's map or throws its
     * FlutterException.
     */
    private static Object pick(AppDriver app, String method, File chosen) {
        AppDriver.Reply reply = app.send(CHANNEL, method, null);
        app.pick(chosen);
        return app.await(reply);
    }

    private Map<?, ?> outputFolder(AppDriver app) {
        // The folder is created before it is picked so the picker has a real directory to return;
        // the reply carries its name, mimeType and the uri later passed as "directory".
        File out = new File(folder.getRoot(), "out");
        out.mkdirs();
        return (Map<?, ?>) pick(app, "pickDirectory", out);
    }

    /**
     * The taskId becomes the key for progress events, cancel and later deleteOriginal calls, where
     * it is sent as resultId.
     */
    private static Map<String, Object> convertArgs(Map<?, ?> source, Map<?, ?> directory, String taskId, String from, String to) {
        Map<String, Object> args = new HashMap<>();
        args.put("id", source.get("id"));
        args.put("taskId", taskId);
        args.put("source", from);
        args.put("target", to);
        args.put("directory", directory.get("uri"));
        return args;
    }

    private String[] outputs() {
        // Sorted so array comparisons do not depend on listing order; it relies on outputFolder
        // having created "out" first, since File.list returns null for a missing folder.
        String[] names = new File(folder.getRoot(), "out").list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void picksTextFilesInThreeEncodingsAndAFolder() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // Each row holds the file name, the charset it is written in and the encoding detection is
        // expected to report.
        String[][] cases = {{"u8.txt", "UTF-8", "UTF-8"}, {"u16.txt", "UTF-16LE", "UTF-16LE"}, {"gb.txt", "GB18030", "GB18030"}};
        for (String[] c : cases) {
            Map<?, ?> picked = (Map<?, ?>) pick(app, "pickFile", textFile(c[0], c[1]));
            assertEquals(c[0], picked.get("name"));
            Map<?, ?> inspection = (Map<?, ?>) picked.get("inspection");
            assertEquals(c[2], inspection.get("encoding"));
            assertEquals(c[0].equals("u16.txt"), inspection.get("bom"));
            assertEquals(TEXT, inspection.get("preview"));
            // The channel reports counts as Long, so the int length is widened; an Integer would
            // never equal the Long.
            assertEquals((long) TEXT.length(), inspection.get("characters"));
            assertEquals("混合换行", inspection.get("lineEnding"));
        }
        Map<?, ?> directory = outputFolder(app);
        assertEquals("out", directory.get("name"));
        assertEquals("vnd.android.document/directory", directory.get("mimeType"));

        // A dismissed picker answers null rather than an error.
        AppDriver.Reply cancelled = app.send(CHANNEL, "pickFile", null);
        app.cancelPicker();
        assertNull(app.await(cancelled));
    }

    @Test
    public void inspectsAsDetectedOrAsToldAndOpensTheFile() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        Map<?, ?> source = (Map<?, ?>) pick(app, "pickFile", textFile("gb.txt", "GB18030"));
        Map<String, Object> args = new HashMap<>();
        args.put("id", source.get("id"));
        // Without an "encoding" argument, inspect repeats detection and returns exactly the
        // inspection the pick returned.
        assertEquals(((Map<?, ?>) source.get("inspection")), app.call(CHANNEL, "inspect", args));
        // Forcing UTF-8 on GB18030 bytes still echoes the requested encoding, but the map carries
        // a decoding error instead of a preview.
        args.put("encoding", "UTF-8");
        Map<?, ?> asUtf8 = (Map<?, ?>) app.call(CHANNEL, "inspect", args);
        assertEquals("UTF-8", asUtf8.get("encoding"));
        assertEquals("文件内容不符合 UTF-8，请检查当前编码", asUtf8.get("error"));

        assertEquals(true, app.call(CHANNEL, "open", Map.of("uri", source.get("uri"))));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        // Started intents are popped in order, so earlier ones such as picker intents are skipped
        // until the VIEW intent appears.
        while (!Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(app.activity).getNextStartedActivity();
        }
        assertEquals(source.get("uri"), view.getData().toString());
        assertEquals("text/plain", view.getType());
        // A document uri that matches no file is answered with the missing_file error code.
        String missing = "content://com.android.externalstorage.documents/document/missing.txt";
        assertEquals("missing_file", app.callError(CHANNEL, "open", Map.of("uri", missing)).code);
    }

    @Test
    public void convertsEachToAnotherCharsetWithProgress() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // Listening starts before any conversion so every progress event of each task is recorded.
        app.listen(EVENTS);
        Map<?, ?> directory = outputFolder(app);
        String[][] cases = {{"u8.txt", "UTF-8", "GB18030"}, {"u16.txt", "UTF-16LE", "UTF-8"}, {"gb.txt", "GB18030", "UTF-16BE"}};
        for (String[] c : cases) {
            Map<?, ?> source = (Map<?, ?>) pick(app, "pickFile", textFile(c[0], c[1]));
            Map<?, ?> saved = (Map<?, ?>) app.call(CHANNEL, "convert", convertArgs(source, directory, c[0], c[1], c[2]));
            // Output names insert "_" plus the target charset before ".txt", e.g. u8.txt converted
            // to GB18030 becomes u8_GB18030.txt.
            String name = c[0].replace(".txt", "_" + c[2] + ".txt");
            assertEquals(name, saved.get("name"));
            assertEquals((long) TEXT.length(), saved.get("characters"));
            byte[] written = Files.readAllBytes(new File(folder.getRoot(), "out/" + name).toPath());
            // Decoding with the target charset must give back TEXT exactly, which also shows that
            // no BOM is written when none is asked for.
            assertEquals(TEXT, new String(written, Charset.forName(c[2])));
            assertEquals((long) written.length, saved.get("size"));

            // Events accumulate over all cases; contains finds this task's zero-count converting
            // event, and the task's last event must be saving with done equal to total equal to
            // the file size.
            List<Object> events = app.events(EVENTS);
            assertTrue(events.contains(Map.of("taskId", c[0], "phase", "converting", "done", 0L, "total", 0L)));
            assertEquals(Map.of("taskId", c[0], "phase", "saving", "done", (long) written.length, "total", (long) written.length),
                    events.get(events.size() - 1));
        }
    }

    @Test
    public void deletesTheOriginalOnlyOnceAfterAConversion() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        Map<?, ?> directory = outputFolder(app);
        File original = textFile("u8.txt", "UTF-8");
        Map<?, ?> source = (Map<?, ?>) pick(app, "pickFile", original);
        // The conversion is recorded under taskId "t1", which deleteOriginal later accepts as
        // resultId.
        app.call(CHANNEL, "convert", convertArgs(source, directory, "t1", "UTF-8", "GB18030"));

        // An id with no recorded conversion is refused with an error message instead of an answer
        // map.
        assertEquals("没有可删除的已转换原文件", app.callError(CHANNEL, "deleteOriginal", Map.of("resultId", "other")).getMessage());
        Map<?, ?> deleted = (Map<?, ?>) app.call(CHANNEL, "deleteOriginal", Map.of("resultId", "t1"));
        assertEquals(Map.of("deleted", true, "message", "原文件已删除，转换结果保留"), deleted);
        assertFalse(original.exists());
        assertArrayEquals(new String[] {"u8_GB18030.txt"}, outputs());
        // The record is used up by a successful delete, so asking again for the same id is
        // refused.
        assertEquals("没有可删除的已转换原文件", app.callError(CHANNEL, "deleteOriginal", Map.of("resultId", "t1")).getMessage());
    }

    @Test
    public void keepsTheOriginalWhenTheOutputOrTheOriginalChanged() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        Map<?, ?> directory = outputFolder(app);
        File original = textFile("u8.txt", "UTF-8");
        Map<?, ?> source = (Map<?, ?>) pick(app, "pickFile", original);
        app.call(CHANNEL, "convert", convertArgs(source, directory, "t1", "UTF-8", "UTF-16BE"));
        File output = new File(folder.getRoot(), "out/u8_UTF-16BE.txt");
        byte[] converted = Files.readAllBytes(output.toPath());

        // Altering the output first makes deleteOriginal keep the original.
        Files.write(output.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertEquals(Map.of("deleted", false, "message", "转换结果已变化，原文件保留"),
                app.call(CHANNEL, "deleteOriginal", Map.of("resultId", "t1")));
        // The output is restored before the original is altered, so the second call gets past the
        // output check and is stopped by the original's change instead.
        Files.write(output.toPath(), converted);
        Files.write(original.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertEquals(Map.of("deleted", false, "message", "原文件已变化，未删除"),
                app.call(CHANNEL, "deleteOriginal", Map.of("resultId", "t1")));
        assertTrue(original.exists());
    }

    @Test
    public void cancelStopsOnlyItsOwnTaskAndSavesNothing() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        Map<?, ?> directory = outputFolder(app);
        Map<?, ?> source = (Map<?, ?>) pick(app, "pickFile", textFile("u8.txt", "UTF-8"));
        // holdWorker blocks the plugin's executor until the latch is counted down, so the convert
        // below stays pending while inspect and cancel are called.
        CountDownLatch gate = holdWorker(ConversionPlugin.Companion.getEXECUTOR());
        AppDriver.Reply reply;
        try {
            reply = app.send(CHANNEL, "convert", convertArgs(source, directory, "t1", "UTF-8", "GB18030"));
            // While a conversion is pending, other work on the same source is refused with the
            // busy code.
            assertEquals("busy", app.callError(CHANNEL, "inspect", Map.of("id", source.get("id"))).code);
            // Cancelling an unknown task id answers null and leaves t1 running.
            assertNull(app.call(CHANNEL, "cancel", Map.of("taskId", "other")));
            assertNull(app.call(CHANNEL, "cancel", Map.of("taskId", "t1")));
        } finally {
            // Released in finally so a failed assertion cannot leave the executor blocked for
            // later tests.
            gate.countDown();
        }
        try {
            app.await(reply);
            fail("the cancelled conversion answered");
        } catch (FlutterException e) {
            assertEquals("cancelled", e.code);
            assertEquals("转换已取消", e.getMessage());
        }
        // A cancelled task leaves nothing in the output folder.
        assertArrayEquals(new String[0], outputs());
        // The source stays for the next conversion.
        app.call(CHANNEL, "convert", convertArgs(source, directory, "t2", "UTF-8", "GB18030"));
        assertArrayEquals(new String[] {"u8_GB18030.txt"}, outputs());
    }

    @Test
    public void releaseStopsTheTaskAndDropsTheSource() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        Map<?, ?> directory = outputFolder(app);
        Map<?, ?> source = (Map<?, ?>) pick(app, "pickFile", textFile("u8.txt", "UTF-8"));
        CountDownLatch gate = holdWorker(ConversionPlugin.Companion.getEXECUTOR());
        AppDriver.Reply reply;
        try {
            reply = app.send(CHANNEL, "convert", convertArgs(source, directory, "t1", "UTF-8", "GB18030"));
            // release cancels the pending conversion as well as dropping the picked sources.
            assertNull(app.call(CHANNEL, "release", null));
        } finally {
            gate.countDown();
        }
        try {
            app.await(reply);
            fail("the released conversion answered");
        } catch (FlutterException e) {
            assertEquals("cancelled", e.code);
        }
        // After release the old source id no longer resolves, so inspect reports that the file
        // must be picked again.
        assertEquals("源文件已失效，请重新选择", app.callError(CHANNEL, "inspect", Map.of("id", source.get("id"))).getMessage());
        assertArrayEquals(new String[0], outputs());
    }

    @Test
    public void aTargetThatCannotHoldTheTextSavesNothing() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        Map<?, ?> directory = outputFolder(app);
        // The emoji cannot be encoded in GBK, so this source has a character the target cannot
        // represent.
        Map<?, ?> source = (Map<?, ?>) pick(app, "pickFile", write("emoji.txt", "笑脸 😀\n".getBytes(StandardCharsets.UTF_8)));
        // The conversion is refused with encoding_failed rather than replacing or dropping the
        // character, and no partial output is kept.
        FlutterException e = app.callError(CHANNEL, "convert", convertArgs(source, directory, "t1", "UTF-8", "GBK"));
        assertEquals("encoding_failed", e.code);
        assertEquals("目标编码 GBK 无法表示部分字符，请改选 UTF-8 或 GB18030；未替换或丢弃字符", e.getMessage());
        assertArrayEquals(new String[0], outputs());
    }

    @Test
    public void convertChecksCharsetsNewlineBomAndFolderBeforeSaving() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        Map<?, ?> directory = outputFolder(app);
        Map<?, ?> source = (Map<?, ?>) pick(app, "pickFile", textFile("gb.txt", "GB18030"));
        // Each call has one bad argument: the wrong source charset, an unsupported charset, an
        // unknown newline value, a BOM for GBK, and a folder uri that no longer resolves; each is
        // rejected and nothing is saved.
        assertEquals("源编码不匹配或存在无效字符，已停止转换，请检查当前编码",
                app.callError(CHANNEL, "convert", convertArgs(source, directory, "t1", "UTF-8", "GB18030")).getMessage());
        assertEquals("不支持所选编码", app.callError(CHANNEL, "convert", convertArgs(source, directory, "t1", "ISO-8859-1", "UTF-8")).getMessage());
        Map<String, Object> args = convertArgs(source, directory, "t1", "GB18030", "UTF-8");
        args.put("newline", "NEL");
        assertEquals("换行设置无效", app.callError(CHANNEL, "convert", args).getMessage());
        args = convertArgs(source, directory, "t1", "GB18030", "GBK");
        args.put("bom", true);
        assertEquals("GBK 和 GB18030 不支持写入 BOM", app.callError(CHANNEL, "convert", args).getMessage());
        args = convertArgs(source, directory, "t1", "GB18030", "UTF-8");
        args.put("directory", "content://com.android.externalstorage.documents/tree/gone/document/gone");
        assertEquals("文件或目录已失效，请重新选择", app.callError(CHANNEL, "convert", args).getMessage());
        assertArrayEquals(new String[0], outputs());
    }

    @Test
    public void newlineAndBomAreWrittenAndNamesStayUnique() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        Map<?, ?> directory = outputFolder(app);
        Map<?, ?> source = (Map<?, ?>) pick(app, "pickFile", textFile("u8.txt", "UTF-8"));
        Map<String, Object> args = convertArgs(source, directory, "t1", "UTF-8", "UTF-16LE");
        args.put("newline", "CRLF");
        args.put("bom", true);
        app.call(CHANNEL, "convert", args);
        // Converting again with the same arguments does not overwrite: the second output gets "
        // (1)" before the extension.
        Map<?, ?> second = (Map<?, ?>) app.call(CHANNEL, "convert", args);
        assertEquals("u8_UTF-16LE (1).txt", second.get("name"));
        byte[] written = Files.readAllBytes(new File(folder.getRoot(), "out/u8_UTF-16LE.txt").toPath());
        assertEquals((byte) 0xFF, written[0]);
        assertEquals((byte) 0xFE, written[1]);
        // CRLF is first folded to LF so that existing CRLF pairs do not become CR CR LF, e.g.
        // "a\r\nb\n" becomes "a\nb\n" and then "a\r\nb\r\n".
        assertEquals(TEXT.replace("\r\n", "\n").replace("\n", "\r\n"),
                new String(written, 2, written.length - 2, StandardCharsets.UTF_16LE));

        // A listener that attaches after the task gets its last event.
        app.listen(EVENTS);
        assertEquals(Map.of("taskId", "t1", "phase", "saving", "done", (long) written.length, "total", (long) written.length),
                app.events(EVENTS).get(0));
    }

    @Test
    public void importRefusesOtherTypesAndUtf32AndFlagsUnreadableText() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        try {
            // A .bin name is refused at import, before any content is inspected.
            pick(app, "pickFile", write("data.bin", "abc".getBytes(StandardCharsets.UTF_8)));
            fail("data.bin imported");
        } catch (FlutterException e) {
            assertEquals("请选择 TXT、CSV、JSON、Markdown 或 LOG 文本文件", e.getMessage());
        }
        try {
            // These bytes begin with the UTF-32LE byte order mark, which import refuses outright.
            pick(app, "pickFile", write("u32.txt", new byte[] {(byte) 0xFF, (byte) 0xFE, 0, 0, 'a', 0, 0, 0}));
            fail("UTF-32 imported");
        } catch (FlutterException e) {
            assertEquals("暂不支持 UTF-32，请使用 UTF-8、UTF-16 或中文编码文本", e.getMessage());
        }
        // Bytes that fit no encoding are still imported, but the inspection carries a null
        // encoding and asks the user to choose one.
        Map<?, ?> junk = (Map<?, ?>) pick(app, "pickFile", write("junk.txt", new byte[] {(byte) 0x81, 0x20, (byte) 0xFF}));
        Map<?, ?> inspection = (Map<?, ?>) junk.get("inspection");
        assertNull(inspection.get("encoding"));
        assertEquals("无法可靠识别，请手动选择当前编码", inspection.get("error"));
    }

    @Test
    public void maintenanceLetsOnlyCancelAndReleaseThrough() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // While cleaning is set, only cancel and release are let through; other methods answer
        // maintenance_busy.
        CacheFlags.cleaning.set(true);
        assertEquals("maintenance_busy", app.callError(CHANNEL, "pickFile", null).code);
        assertNull(app.call(CHANNEL, "cancel", Map.of("taskId", "t1")));
        assertNull(app.call(CHANNEL, "release", null));
        CacheFlags.cleaning.set(false);
        // With cleaning off again, an unknown method answers null instead of an error.
        assertNull(app.call(CHANNEL, "unknown", null));
    }
}
