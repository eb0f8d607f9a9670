/*
 * Drives the file-conversion method channel end to end under Robolectric. Each test picks a source
 * file and the output folder through AppDriver, calls convert with the picked token and the folder
 * uri, and then reads the written files back with ImageIO or PDFBox. Picks and long jobs run as
 * send, then pick or wait, then await, so a pending picker must be answered or cancelled before
 * the handler takes the next call. Sources are written into the temporary folder in, outputs land
 * in out, and progress is read from the events channel that start listens to.
 */
package com.telvator.lmatgf;

import static com.telvator.lmatgf.AppDriver.holdWorker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import app.convert.FileConversionPlugin;
import app.maintenance.CacheFlags;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import io.flutter.plugin.common.FlutterException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * File conversion (acme/file_conversion): picking files and a folder, convert with progress events
 * and the files saved in the folder, cancel, release, openFile.
 *
 * <p>android.graphics.pdf runs on the PDFBox stand-ins in com.android.pdf (robolectric.properties):
 * PDFs are read with their real page count and page sizes, and PDFs written hold blank pages of the
 * right size and number. The default (legacy) graphics mode draws no text and no Canvas colour, and
 * decodes no WebP pixels, so these tests check formats, sizes, names and copied pixels, not drawn
 * text.
 */
@RunWith(RobolectricTestRunner.class)
public class FileConversionTest {
    /**
     * All calls go to CHANNEL; EVENTS is the stream the progress maps arrive on, read back through
     * progress().
     */
    private static final String CHANNEL = "acme/file_conversion";
    private static final String EVENTS = "acme/file_conversion/events";
    // A 1x1 lossless WebP.
    private static final String WEBP = "UklGRhoAAABXRUJQVlA4TA0AAAAvAAAAEAcQERGIiP4HAA==";

    /**
     * A new temporary root for each test holds in, out and the driver's own files, so outputs of
     * one test cannot rename or crowd those of another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;
    /**
     * in holds the generated sources; out is the only folder pickDirectory answers with, so every
     * output lands there and tests can count its entries.
     */
    private File in;
    private File out;

    @Before
    public void start() throws Exception {
        in = folder.newFolder("in");
        out = folder.newFolder("out");
        app = new AppDriver(folder.getRoot(), null);
        // Listening here, before any convert, lets progress() see each job's events from the first
        // one on.
        app.listen(EVENTS);
    }

    // Jobs.

    @Test
    public void pickFileReadsEachKind() throws Exception {
        // The offered formats leave out the source's own kind: a JPEG gets pdf and png, and a PNG
        // gets pdf and jpg.
        Map<?, ?> jpg = pickFile(image("photo.jpg", "jpg", 160, 90, Color.BLUE));
        assertEquals("photo.jpg", jpg.get("name"));
        assertEquals("jpg", jpg.get("kind"));
        assertEquals(1, jpg.get("pages"));
        assertEquals(Arrays.asList("pdf", "png"), jpg.get("formats"));
        // The token stands for the picked file in later convert calls, so an empty one would leave
        // convert nothing to find.
        assertFalse(((String) jpg.get("token")).isEmpty());
        assertEquals(Arrays.asList("pdf", "jpg"), pickFile(image("shot.png", "png", 120, 80, Color.RED)).get("formats"));
        // For the WebP constant only the reported kind is checked.
        assertEquals("webp", pickFile(bytes("pic.webp", Base64.getDecoder().decode(WEBP))).get("kind"));
        assertEquals(Arrays.asList("pdf", "jpg", "png"), pickFile(text("note.txt", "hello", StandardCharsets.UTF_8)).get("formats"));
        // Markdown adds txt as a target, which plain text lacks, and the reply gives the targets
        // in the fixed order pdf, jpg, txt, png.
        assertEquals(Arrays.asList("pdf", "jpg", "txt", "png"), pickFile(text("readme.md", "# hi", StandardCharsets.UTF_8)).get("formats"));
        // pdf() writes a real 3-page document, so pages is the document's count, and a PDF offers
        // only image targets.
        Map<?, ?> pdf = pickFile(pdf("doc.pdf", 3));
        assertEquals("pdf", pdf.get("kind"));
        assertEquals(3, pdf.get("pages"));
        assertEquals(Arrays.asList("jpg", "png"), pdf.get("formats"));

        // A cancelled picker answers null and frees the handler for the next pick.
        AppDriver.Reply cancelled = app.send(CHANNEL, "pickFile", null);
        // cancelPicker ends the pending pick with no file chosen.
        app.cancelPicker();
        assertNull(app.await(cancelled));
        // Reuses the note.txt written above to show the handler takes a new pick after the
        // cancelled one.
        assertEquals("txt", pickFile(new File(in, "note.txt")).get("kind"));
    }

    @Test
    public void pickDirectoryReportsTheWritableFolder() {
        // The directory reply carries a name, a directory flag and a tree uri; convertArgs later
        // passes that uri as the destination.
        Map<?, ?> directory = pickDirectory();
        assertEquals("out", directory.get("name"));
        assertEquals(true, directory.get("directory"));
        assertTrue(((String) directory.get("uri")).contains("/tree/"));
    }

    @Test
    public void imageConvertsToAnotherTypeInTheFolderWithProgress() throws Exception {
        Map<?, ?> directory = pickDirectory();
        Map<?, ?> picked = pickFile(image("photo.jpg", "jpg", 160, 90, Color.BLUE));

        // The reply holds taskId, sourceName, warning, directoryUri, files and a total size, each
        // checked below.
        Map<?, ?> reply = (Map<?, ?>) app.call(CHANNEL, "convert", convertArgs(picked, directory, "png", "t1"));

        // A single output goes straight into out, under the source's base name with the new
        // extension.
        File saved = new File(out, "photo.png");
        BufferedImage png = ImageIO.read(saved);
        assertEquals(160, png.getWidth());
        assertEquals(90, png.getHeight());
        // The JPEG's blue, give or take its loss.
        Color pixel = new Color(png.getRGB(80, 45));
        // The thresholds 240 and 16 leave room for JPEG rounding; (80, 45) is the centre of the
        // 160x90 image.
        assertTrue(pixel.toString(), pixel.getBlue() > 240 && pixel.getRed() < 16 && pixel.getGreen() < 16);
        assertEquals("t1", reply.get("taskId"));
        assertEquals("photo.jpg", reply.get("sourceName"));
        // An empty string, not null, is the warning when nothing was dropped.
        assertEquals("", reply.get("warning"));
        assertEquals(directory.get("uri"), reply.get("directoryUri"));
        Map<?, ?> file = (Map<?, ?>) ((List<?>) reply.get("files")).get(0);
        assertEquals("photo.png", file.get("name"));
        assertEquals("image/png", file.get("mimeType"));
        // With one output, the file entry's size and the reply's total size both equal the saved
        // file's length.
        assertEquals(saved.length(), ((Number) file.get("size")).longValue());
        assertEquals(saved.length(), ((Number) reply.get("size")).longValue());
        // Phases run preparing, converting, saving; preparing reports 0/0, and the other two count
        // the single output from 0 up to 1.
        assertEquals(Arrays.asList("preparing 0/0", "converting 0/1", "converting 1/1", "saving 0/1", "saving 1/1"), progress("t1"));
    }

    @Test
    public void textConvertsToPageImages() throws Exception {
        Map<?, ?> directory = pickDirectory();
        // Mixed CJK and ASCII text with a trailing newline still fits on one page.
        Map<?, ?> picked = pickFile(text("note.txt", "Hello 你好\nsecond line\n", StandardCharsets.UTF_8));

        app.call(CHANNEL, "convert", convertArgs(picked, directory, "jpg", "t1"));
        // Each convert here gets its own pick of the same file, with a fresh token.
        picked = pickFile(new File(in, "note.txt"));
        app.call(CHANNEL, "convert", convertArgs(picked, directory, "png", "t2"));

        // A4 at twice the PDF point size.
        for (String name : new String[] {"note.jpg", "note.png"}) {
            BufferedImage page = ImageIO.read(new File(out, name));
            // Worked numbers: 595 x 2 = 1190 and 842 x 2 = 1684, the A4 point size that the PDF
            // tests read back.
            assertEquals(1190, page.getWidth());
            assertEquals(1684, page.getHeight());
        }
        // FF D8 is the JPEG start-of-image marker, so the jpg output really is a JPEG and not a
        // PNG under a .jpg name.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(Files.readAllBytes(new File(out, "note.jpg").toPath()), 2));
        assertTrue(progress("t2").contains("converting 1/1"));
    }

    @Test
    public void markdownConvertsToTextAndPageImages() throws Exception {
        Map<?, ?> directory = pickDirectory();
        // The source holds a heading mark, emphasis and an image link; the txt output must reduce
        // all three to plain text.
        Map<?, ?> picked = pickFile(text("readme.md", "# Title\n\nSome *text* and ![a cat](cat.png).\n", StandardCharsets.UTF_8));

        Map<?, ?> reply = (Map<?, ?>) app.call(CHANNEL, "convert", convertArgs(picked, directory, "txt", "t1"));
        picked = pickFile(new File(in, "readme.md"));
        app.call(CHANNEL, "convert", convertArgs(picked, directory, "png", "t2"));

        // The heading mark and the asterisks are gone, leaving Title, a blank line and the start
        // of the plain sentence.
        String converted = new String(Files.readAllBytes(new File(out, "readme.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(converted, converted.startsWith("Title\n\nSome text and "));
        // The image keeps its description only, and the reply says so.
        assertTrue(converted, converted.contains("a cat"));
        assertFalse(converted, converted.contains("!["));
        // The warning comes back in the reply of the txt job, because the source held an image
        // link.
        assertEquals("Markdown 图片仅保留说明文字，不加载附件或网络图片。", reply.get("warning"));
        // Markdown also renders to an A4 page image, 1190 pixels wide as for plain text.
        assertEquals(1190, ImageIO.read(new File(out, "readme.png")).getWidth());
    }

    @Test
    public void pdfPagesInTheRangeConvertToImages() throws Exception {
        Map<?, ?> directory = pickDirectory();
        Map<?, ?> picked = pickFile(pdf("doc.pdf", 4));
        Map<String, Object> args = convertArgs(picked, directory, "jpg", "t1");
        // Pages are 1-based and the range is inclusive, so 2..3 gives exactly two outputs.
        args.put("firstPage", 2);
        args.put("lastPage", 3);

        Map<?, ?> reply = (Map<?, ?>) app.call(CHANNEL, "convert", args);

        // Page i is 100 + i points wide, rendered at twice its size.
        List<?> files = (List<?>) reply.get("files");
        assertEquals(2, files.size());
        // Page outputs are named base_page_NNN with three digits, and they keep the document's
        // page number, 002 and not 001.
        assertEquals("doc_page_002.jpg", ((Map<?, ?>) files.get(0)).get("name"));
        // With several outputs, a subfolder named after the source with the suffix _转换 takes them
        // instead of out itself.
        File pages = new File(out, "doc_转换");
        // Worked widths: page 2 is 102 points, x2 = 204; page 3 is 103 points, x2 = 206; the
        // 200-point height gives 400.
        assertEquals(204, ImageIO.read(new File(pages, "doc_page_002.jpg")).getWidth());
        assertEquals(206, ImageIO.read(new File(pages, "doc_page_003.jpg")).getWidth());
        assertEquals(400, ImageIO.read(new File(pages, "doc_page_003.jpg")).getHeight());
        // Progress counts the pages done within the range, 1/2 and 2/2, not their page numbers.
        assertTrue(progress("t1").containsAll(Arrays.asList("converting 1/2", "converting 2/2")));
    }

    @Test
    public void imageConvertsToAOnePagePdf() throws Exception {
        Map<?, ?> directory = pickDirectory();
        Map<?, ?> picked = pickFile(image("photo.jpg", "jpg", 160, 90, Color.BLUE));

        Map<?, ?> reply = (Map<?, ?>) app.call(CHANNEL, "convert", convertArgs(picked, directory, "pdf", "t1"));

        assertEquals("application/pdf", ((Map<?, ?>) ((List<?>) reply.get("files")).get(0)).get("mimeType"));
        // The single page is A4 in points, 595x842, not the 160x90 size of the image.
        assertEquals(Arrays.asList("595x842"), pageSizes(new File(out, "photo.pdf")));
    }

    @Test
    public void textConvertsToAPdfPagePerLayoutSlice() throws Exception {
        Map<?, ?> directory = pickDirectory();
        // 300 short lines overflow one A4 page, so the text is split into several layout slices.
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            lines.append("line ").append(i).append('\n');
        }
        Map<?, ?> picked = pickFile(text("long.txt", lines.toString(), StandardCharsets.UTF_8));
        app.call(CHANNEL, "convert", convertArgs(picked, directory, "png", "t1"));
        // The png job writes one image per slice into long_转换; counting them gives the slice count
        // that the PDF must match.
        int slices = new File(out, "long_转换").list().length;
        picked = pickFile(new File(in, "long.txt"));

        app.call(CHANNEL, "convert", convertArgs(picked, directory, "pdf", "t2"));

        // The PDF has the pages the page images have, each A4.
        List<String> sizes = pageSizes(new File(out, "long.pdf"));
        assertTrue(slices > 1);
        // nCopies builds the expected list, one A4 entry per slice.
        assertEquals(Collections.nCopies(slices, "595x842"), sizes);
        assertTrue(progress("t2").contains("converting " + slices + "/" + slices));
    }

    @Test
    public void pdfPageRangeOutsideTheDocumentIsRefused() throws Exception {
        Map<?, ?> directory = pickDirectory();
        Map<String, Object> args = convertArgs(pickFile(pdf("doc.pdf", 3)), directory, "png", "t1");

        // {2,4} runs past the 3 pages, {0,1} starts below page 1 and {3,2} ends before it starts;
        // all three get the same code and message.
        for (int[] range : new int[][] {{2, 4}, {0, 1}, {3, 2}}) {
            args.put("firstPage", range[0]);
            args.put("lastPage", range[1]);
            FlutterException error = app.callError(CHANNEL, "convert", args);
            assertEquals("conversion_failed", error.code);
            assertEquals("页码范围不正确，请重新选择", error.getMessage());
        }
        // Every refusal comes before any writing, so out stays empty.
        assertEquals(0, out.list().length);
    }

    @Test
    public void cancelStopsItsOwnTaskOnly() throws Exception {
        Map<?, ?> directory = pickDirectory();
        Map<?, ?> picked = pickFile(image("shot.png", "png", 120, 80, Color.RED));
        // holdWorker gives a latch for the plugin's shared worker; until it is counted down, t1
        // stays pending, so the busy and cancel checks below run while it is queued or running.
        CountDownLatch gate = holdWorker(FileConversionPlugin.Companion.getWorker());
        try {
            // send rather than call, so the test does not block on the held job.
            AppDriver.Reply first = app.send(CHANNEL, "convert", convertArgs(picked, directory, "jpg", "t1"));
            // While a job is queued or running, another one is refused.
            try {
                app.call(CHANNEL, "convert", convertArgs(picked, directory, "jpg", "t2"));
                fail("a second job ran");
            } catch (FlutterException e) {
                assertEquals("busy", e.code);
            }
            // Cancelling an id that matches no job answers null and leaves t1 alone.
            assertNull(app.call(CHANNEL, "cancel", Map.of("taskId", "other")));
            gate.countDown();
            assertNotNull(app.await(first));
            // t1 was untouched by the cancel of other, so its output exists.
            assertTrue(new File(out, "shot.jpg").isFile());

            // A new gate holds the worker again, so t3 is still pending when it is cancelled.
            gate = holdWorker(FileConversionPlugin.Companion.getWorker());
            AppDriver.Reply second = app.send(CHANNEL, "convert", convertArgs(picked, directory, "jpg", "t3"));
            assertNull(app.call(CHANNEL, "cancel", Map.of("taskId", "t3")));
            // Once released, t3 ends with the cancelled error instead of a reply.
            gate.countDown();
            try {
                app.await(second);
                fail("the cancelled job ran");
            } catch (FlutterException e) {
                assertEquals("cancelled", e.code);
                assertEquals("转换已取消", e.getMessage());
            }
            // Only t1's file is in out: the cancelled t3 wrote nothing, not even a shot (1).jpg.
            assertEquals(Arrays.asList("shot.jpg"), Arrays.asList(out.list()));
        } finally {
            // Counted down again in finally, so a failed assertion still releases the worker;
            // countDown on a latch already at zero does nothing.
            gate.countDown();
        }
    }

    @Test
    public void releaseDropsThePickedFile() throws Exception {
        Map<?, ?> directory = pickDirectory();
        Map<?, ?> picked = pickFile(image("shot.png", "png", 120, 80, Color.RED));

        assertNull(app.call(CHANNEL, "release", null));

        // The token picked before release no longer resolves, so convert fails before writing
        // anything.
        FlutterException error = app.callError(CHANNEL, "convert", convertArgs(picked, directory, "jpg", "t1"));
        assertEquals("conversion_failed", error.code);
        assertEquals("源文件已失效，请重新选择文件", error.getMessage());
        assertEquals(0, out.list().length);
    }

    @Test
    public void openFileStartsAViewerOrAnswersFalse() {
        // photo.png is never written in this test, so the true answer comes without the file being
        // there.
        String uri = "content://com.android.externalstorage.documents/document/out%2Fphoto.png";
        assertEquals(true, app.call(CHANNEL, "openFile", Map.of("uri", uri, "mimeType", "image/png")));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(uri), view.getData());
        assertEquals("image/png", view.getType());
        // The viewer gets read access to the uri through the intent flag.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // checkActivities(true) makes Robolectric throw when no activity resolves the intent, and
        // the plugin answers that case with false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(false, app.call(CHANNEL, "openFile", Map.of("uri", uri, "mimeType", "image/png")));
    }

    // Rules the jobs rest on.

    @Test
    public void outputNamesAvoidExistingFilesAndSeveralPagesGetAFolder() throws Exception {
        Map<?, ?> directory = pickDirectory();
        Map<?, ?> picked = pickFile(image("shot.png", "png", 120, 80, Color.RED));
        // Converting the same source twice to the same target keeps the first output and gives the
        // second the suffix (1) before the extension.
        app.call(CHANNEL, "convert", convertArgs(picked, directory, "jpg", "t1"));
        app.call(CHANNEL, "convert", convertArgs(picked, directory, "jpg", "t2"));
        assertTrue(new File(out, "shot.jpg").isFile());
        assertTrue(new File(out, "shot (1).jpg").isFile());

        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            lines.append("line ").append(i).append('\n');
        }
        picked = pickFile(text("long.txt", lines.toString(), StandardCharsets.UTF_8));
        Map<?, ?> reply = (Map<?, ?>) app.call(CHANNEL, "convert", convertArgs(picked, directory, "png", "t3"));
        // A multi-page result gets the subfolder long_转换, which holds exactly the files listed in
        // the reply.
        File pages = new File(out, "long_转换");
        List<?> files = (List<?>) reply.get("files");
        assertTrue(files.size() > 1);
        assertEquals(files.size(), pages.list().length);
        assertEquals("long_page_001.png", ((Map<?, ?>) files.get(0)).get("name"));
        assertTrue(new File(pages, "long_page_002.png").isFile());
        // Uri.encode escapes the slash as %2F and the CJK suffix as percent bytes, so directoryUri
        // ends with the encoded subfolder path.
        assertTrue(((String) reply.get("directoryUri")).endsWith(Uri.encode("out/long_转换")));
    }

    @Test
    public void textIsReadAsUtf8Utf16OrGb18030AndOtherBytesAreRefused() throws Exception {
        Map<?, ?> directory = pickDirectory();
        // GB18030 bytes with no BOM are recognised and written back out as UTF-8.
        Map<?, ?> picked = pickFile(text("gb.md", "中文 GB18030", Charset.forName("GB18030")));
        app.call(CHANNEL, "convert", convertArgs(picked, directory, "txt", "t1"));
        assertEquals("中文 GB18030", new String(Files.readAllBytes(new File(out, "gb.txt").toPath()), StandardCharsets.UTF_8).trim());

        byte[] utf16 = "\uFEFF字".getBytes(StandardCharsets.UTF_16LE);
        picked = pickFile(bytes("le.md", utf16));
        app.call(CHANNEL, "convert", convertArgs(picked, directory, "txt", "t2"));
        assertEquals("字", new String(Files.readAllBytes(new File(out, "le.txt").toPath()), StandardCharsets.UTF_8).trim());

        // These three bytes are not valid UTF-8, and the job is refused as text of unknown
        // encoding before any output is made.
        picked = pickFile(bytes("bad.txt", new byte[] {(byte) 0x80, (byte) 0x80, 'A'}));
        FlutterException error = app.callError(CHANNEL, "convert", convertArgs(picked, directory, "png", "t3"));
        assertEquals("conversion_failed", error.code);
        assertEquals("无法识别文本编码，请使用 UTF-8、UTF-16 或 GB18030 文本", error.getMessage());
    }

    @Test
    public void unknownFilesTargetsAndDestinationsAreRefused() throws Exception {
        // An unknown kind is refused at the picker stage, with its own INPUT_FAILED code rather
        // than conversion_failed.
        AppDriver.Reply reply = app.send(CHANNEL, "pickFile", null);
        app.pick(bytes("data.bin", new byte[] {1, 2, 3}));
        try {
            app.await(reply);
            fail("an unknown file was taken");
        } catch (FlutterException e) {
            assertEquals("INPUT_FAILED", e.code);
            assertEquals("不支持的文件类型，请选择 PDF、JPG、PNG、WEBP、TXT 或 Markdown 文件", e.getMessage());
        }

        Map<?, ?> directory = pickDirectory();
        Map<?, ?> picked = pickFile(image("shot.png", "png", 120, 80, Color.RED));
        // png is not among a PNG's targets, so asking for the source's own kind is refused.
        assertEquals("不支持转换为所选格式", app.callError(CHANNEL, "convert", convertArgs(picked, directory, "png", "t1")).getMessage());
        Map<String, Object> args = convertArgs(picked, directory, "jpg", "t2");
        // The source's own uri is passed as the destination, which is not a writable folder.
        args.put("destination", picked.get("uri"));
        assertEquals("请选择可写的输出目录", app.callError(CHANNEL, "convert", args).getMessage());
        assertEquals(0, out.list().length);
    }

    @Test
    public void whileTheCacheIsCleanedOnlyCancelAndReleaseAreAnswered() {
        // The flag is static and shared by every test in the JVM, so the finally resets it.
        CacheFlags.cleaning.set(true);
        try {
            try {
                app.call(CHANNEL, "pickFile", null);
                fail("picked while cleaning");
            } catch (FlutterException e) {
                assertEquals("maintenance_busy", e.code);
            }
            // cancel and release still answer null while the cache is being cleaned.
            assertNull(app.call(CHANNEL, "cancel", Map.of("taskId", "t1")));
            assertNull(app.call(CHANNEL, "release", null));
        } finally {
            CacheFlags.cleaning.set(false);
        }
    }

    // Helpers.

    private Map<?, ?> pickFile(File file) {
        // send leaves the pickFile call waiting on the picker; pick answers it with the file, and
        // await returns the reply map.
        AppDriver.Reply reply = app.send(CHANNEL, "pickFile", null);
        app.pick(file);
        return (Map<?, ?>) app.await(reply);
    }

    private Map<?, ?> pickDirectory() {
        // The picker always gets out here, so every convert in these tests writes into it.
        AppDriver.Reply reply = app.send(CHANNEL, "pickDirectory", null);
        app.pick(out);
        return (Map<?, ?>) app.await(reply);
    }

    /**
     * Builds the convert arguments from two earlier replies, the pick's token and the folder's
     * uri; it returns a mutable HashMap so tests can add firstPage and lastPage or replace
     * destination.
     */
    private static Map<String, Object> convertArgs(Map<?, ?> picked, Map<?, ?> directory, String target, String taskId) {
        Map<String, Object> args = new HashMap<>();
        args.put("token", picked.get("token"));
        args.put("destination", directory.get("uri"));
        args.put("target", target);
        args.put("taskId", taskId);
        return args;
    }

    /** The progress events of one task, as "phase completed/total", in order. */
    private List<String> progress(String taskId) {
        List<String> seen = new ArrayList<>();
        for (Object event : app.events(EVENTS)) {
            Map<?, ?> map = (Map<?, ?>) event;
            // Two event shapes are read: ones keyed by taskId with phase, completed and total, and
            // ones keyed by fileName with status, completedPages and totalPages, which match when
            // fileName equals the id.
            if (taskId.equals(map.get("taskId"))) {
                seen.add(map.get("phase") + " " + map.get("completed") + "/" + map.get("total"));
            } else if (taskId.equals(map.get("fileName"))) {
                seen.add(map.get("status") + " " + map.get("completedPages") + "/" + map.get("totalPages"));
            }
        }
        return seen;
    }

    private File image(String name, String format, int width, int height, Color color) throws Exception {
        // A solid fill lets pixel checks after conversion expect one colour at any position.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        File file = new File(in, name);
        // ImageIO picks the writer by the format name; the caller gives a file name whose
        // extension matches.
        ImageIO.write(image, format, file);
        return file;
    }

    /** A PDF whose page i is 100 + i points wide and 200 high, so each page tells its number. */
    private File pdf(String name, int pages) throws Exception {
        File file = new File(in, name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                // Pages are numbered from 1, so page 3, for example, is 103x200.
                document.addPage(new PDPage(new PDRectangle(100 + i, 200)));
            }
            document.save(file);
        }
        return file;
    }

    private static List<String> pageSizes(File pdf) throws Exception {
        List<String> sizes = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf)) {
            for (PDPage page : document.getPages()) {
                // The int casts truncate the media box to whole points, giving entries such as
                // 595x842, in page order.
                sizes.add((int) page.getMediaBox().getWidth() + "x" + (int) page.getMediaBox().getHeight());
            }
        }
        return sizes;
    }

    private File text(String name, String content, Charset charset) throws Exception {
        // The charset alone decides the bytes; no byte order mark is added for UTF-8 or GB18030.
        return bytes(name, content.getBytes(charset));
    }

    private File bytes(String name, byte[] content) throws Exception {
        File file = new File(in, name);
        // Files.write truncates an existing file, so re-creating a name in in replaces its
        // content.
        Files.write(file.toPath(), content);
        return file;
    }
}
