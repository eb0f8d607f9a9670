/*
 * Drives the examplevendor/pdf_split channel and its events channel through AppDriver and the
 * activity's SolriMexPlugin. Before each test, the out folder is picked as the target. A picked
 * PDF is copied into the plugin's work directory and becomes the single open document, known by an
 * id that preview and split must name. split takes page ranges and writes one PDF per range into a
 * new subfolder of the target, reporting progress by phase. Test PDFs put each page's number into
 * its width so pagesOf can read back which pages a file holds, and holdWorker on
 * SolriMexPlugin.executor keeps a split pending for the busy and cancel checks.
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
import app.solrimex.SolriMexPlugin;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;
import io.flutter.plugin.common.FlutterException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * PDF split (examplevendor/pdf_split): picking a PDF and a folder, open, preview, split with
 * progress, cancel, release.
 *
 * android.graphics.pdf.PdfRenderer runs on the PDFBox stand-in in com.android.pdf
 * (robolectric.properties), so PDFs are opened by a real 4501 pick. The legacy graphics mode draws
 * no page content: previews are checked for their format and size.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfSplitTest {
    private static final String CHANNEL = "examplevendor/pdf_split";
    private static final String EVENTS = "examplevendor/pdf_split/events";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;
    private SolriMexPlugin plugin;
    private File out;
    /**
     * uri of the picked out folder, sent as the split target; one test replaces it with a document
     * uri to get a refusal.
     */
    private String directory;
    /**
     * id of the most recent pick, set by pick and sent by split and preview.
     */
    private String id;

    /**
     * Picks the target folder before every test, so each split has a writable tree URI to write
     * to.
     */
    @Before
    public void start() throws Exception {
        out = folder.newFolder("out");
        app = new AppDriver(folder.getRoot(), null);
        plugin = app.activity.getPdfSplitPlugin();
        AppDriver.Reply reply = app.send(CHANNEL, "pickDirectory", null);
        app.pick(out);
        directory = (String) ((Map<?, ?>) app.await(reply)).get("uri");
    }

    /** A PDF whose page i is 100 + i points wide, so each page tells its number. */
    private static File pdf(File file, int pages) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                // Page i is 100 + i points wide and 200 high, with pages counted from 1, so a
                // 3-page file has widths 101, 102 and 103.
                document.addPage(new PDPage(new PDRectangle(100 + i, 200)));
            }
            document.save(file);
        }
        return file;
    }

    private static List<Integer> pagesOf(File file) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        try (PDDocument document = PDDocument.load(file)) {
            for (PDPage page : document.getPages()) {
                // Subtracting 100 turns each width back into the number of its source page.
                numbers.add((int) page.getMediaBox().getWidth() - 100);
            }
        }
        return numbers;
    }

    /** Picks a new PDF of that many pages (4501), keeps its id and answers the pick's reply. */
    private Map<?, ?> pick(String name, int pages) throws Exception {
        AppDriver.Reply reply = app.send(CHANNEL, "pickFile", null);
        app.pick(pdf(new File(folder.getRoot(), name), pages));
        Map<?, ?> info = (Map<?, ?>) app.await(reply);
        id = (String) info.get("id");
        return info;
    }

    /** The open PDF after a pick: its copy in cache/pdf-split. */
    private File open(String name, int pages) throws Exception {
        pick(name, pages);
        // getFile gives the plugin's working copy, not the picked file under the folder root.
        return plugin.getCurrentDocument().getFile();
    }

    /**
     * first and last are both inclusive: range(3, 6) yields pages 3 to 6 in the split tests.
     */
    private static Map<String, Object> range(int first, int last) {
        Map<String, Object> range = new HashMap<>();
        range.put("first", first);
        range.put("last", last);
        return range;
    }

    /**
     * Builds split arguments from the current id and directory fields; naming is left out when
     * null, so the default file names are used.
     */
    private Map<String, Object> split(String taskId, List<?> groups, String naming) {
        Map<String, Object> args = new HashMap<>();
        args.put("id", id);
        args.put("groups", groups);
        args.put("directory", directory);
        args.put("taskId", taskId);
        if (naming != null) {
            args.put("naming", naming);
        }
        return args;
    }

    private void assertError(String code, String message, FlutterException e) {
        assertEquals(code, e.code);
        assertEquals(message, e.getMessage());
    }

    @Test
    public void pickedFolderIsWritableAndCancelledPickAnswersNull() {
        // The folder pick gives a tree URI, the kind of URI a split target must be.
        assertTrue(directory.startsWith("content://com.android.externalstorage.documents/tree/"));
        AppDriver.Reply reply = app.send(CHANNEL, "pickFile", null);
        app.cancelPicker();
        assertNull(app.await(reply));
        // The cancelled picker released busy: the next one opens.
        reply = app.send(CHANNEL, "pickDirectory", null);
        app.pick(out);
        Map<?, ?> info = (Map<?, ?>) app.await(reply);
        assertEquals("vnd.android.document/directory", info.get("mimeType"));
    }

    @Test
    public void pickedPdfsThatTheSplitCannotTakeAreRefusedAndNotKept() throws Exception {
        File encrypted = folder.newFile("encrypted.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            // The empty user password means the file opens without a password but stays encrypted,
            // so the refusal comes from the encryption check and not from a failure to open it.
            document.protect(new StandardProtectionPolicy("owner", "", new AccessPermission()));
            document.save(encrypted);
        }
        File form = folder.newFile("form.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            PDAcroForm acroForm = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(acroForm);
            PDTextField field = new PDTextField(acroForm);
            field.setPartialName("name");
            acroForm.getFields().add(field);
            document.save(form);
        }
        File text = folder.newFile("text.pdf");
        Files.write(text.toPath(), "not a PDF".getBytes(StandardCharsets.UTF_8));
        // Each case pairs a picked file with the PDF_FAILED message it must produce.
        String[][] cases = {
            {"encrypted.pdf", "暂不支持加密 PDF，请先导出无密码版本"},
            {"form.pdf", "交互表单 PDF 请先导出普通副本"},
            {"text.pdf", "PDF 读取或拆分失败，请检查文件完整性及可用空间"},
        };
        for (String[] c : cases) {
            AppDriver.Reply reply = app.send(CHANNEL, "pickFile", null);
            app.pick(new File(folder.getRoot(), c[0]));
            try {
                app.await(reply);
                fail(c[0] + " was taken");
            } catch (FlutterException e) {
                assertError("PDF_FAILED", c[1], e);
            }
        }
        // No refused file leaves a copy behind in the work directory.
        assertArrayEquals(new String[0], plugin.getWorkDir().list());
    }

    @Test
    public void pickedPdfIsCopiedAndOpenedWithItsPageCount() throws Exception {
        Map<?, ?> info = pick("doc.pdf", 3);
        assertEquals("doc.pdf", info.get("name"));
        assertEquals(3, info.get("pages"));
        File copy = plugin.getCurrentDocument().getFile();
        // size is the length of the copy, and the copy matches the picked file byte for byte.
        assertEquals(copy.length(), ((Number) info.get("size")).longValue());
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "doc.pdf").toPath()), Files.readAllBytes(copy.toPath()));
        // The work directory holds exactly one file, the copy of the open PDF.
        assertArrayEquals(new String[] {copy.getName()}, plugin.getWorkDir().list());
    }

    @Test
    public void openHandsTheFileToAViewerAndAMissingOneIsUnavailable() throws Exception {
        // The file is made at the folder root, where the document URI below points, so open finds
        // it.
        pdf(new File(folder.getRoot(), "doc.pdf"), 1);
        String uri = "content://com.android.externalstorage.documents/document/doc.pdf";
        assertEquals(true, app.call(CHANNEL, "open", Map.of("uri", uri)));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(uri, view.getData().toString());
        // The message of this error is a blank "" in the code.
        assertError("unavailable", "", app.callError(CHANNEL, "open", Map.of("uri", uri.replace("doc.pdf", "gone.pdf"))));
    }

    @Test
    public void previewRendersThePageAsAPngOfTheAskedWidth() throws Exception {
        open("doc.pdf", 3);
        byte[] png = (byte[]) app.call(CHANNEL, "preview", Map.of("id", id, "page", 2, "width", 300));
        // Page 2 is 102x200 points: min(300 / 102, 480 / 200) = 2.4 gives 244x480.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        // 102 × 2.4 = 244.8, truncated to 244 pixels.
        assertEquals(244, image.getWidth());
        assertEquals(480, image.getHeight());
    }

    @Test
    public void previewRendersOnlyAPageOfTheOpenPdf() throws Exception {
        open("doc.pdf", 3);
        // An id other than the open document's is refused with its own message.
        assertError("preview_failed", "预览文件已更换", app.callError(CHANNEL, "preview", Map.of("id", "other", "page", 1)));
        // Page 4 of a 3-page PDF is out of range.
        assertError("preview_failed", "页码超出范围", app.callError(CHANNEL, "preview", Map.of("id", id, "page", 4)));
        // Pages count from 1, and a call without a page asks for page 0.
        assertError("preview_failed", "页码超出范围", app.callError(CHANNEL, "preview", Map.of("id", id)));
    }

    @Test
    public void splitWritesEachRangeUnderBothNamingsWithProgress() throws Exception {
        open("doc.pdf", 6);
        app.listen(EVENTS);
        // Ranges may overlap: each output holds its own pages.
        List<Object> groups = List.of(range(1, 2), range(3, 6), range(2, 4));
        // With naming null, files are named doc_001, doc_002 and so on, in the order of the
        // ranges.
        Map<?, ?> result = (Map<?, ?>) app.call(CHANNEL, "split", split("t1", groups, null));
        assertEquals("t1", result.get("id"));
        // pages adds up the ranges, overlaps included: 2 + 4 + 3 = 9.
        assertEquals(9, result.get("pages"));
        assertEquals("ranges", result.get("mode"));
        List<?> files = (List<?>) result.get("files");
        assertEquals(3, files.size());
        assertEquals(4, ((Map<?, ?>) files.get(1)).get("pages"));
        // The outputs go into a new subfolder named after the source, doc_拆分.
        File made = new File(out, "doc_拆分");
        assertEquals(List.of(1, 2), pagesOf(new File(made, "doc_001.pdf")));
        assertEquals(List.of(3, 4, 5, 6), pagesOf(new File(made, "doc_002.pdf")));
        assertEquals(List.of(2, 3, 4), pagesOf(new File(made, "doc_003.pdf")));
        // The reported total size is the sum of the sizes of the files.
        long size = 0;
        for (Object file : files) {
            size += (Long) ((Map<?, ?>) file).get("size");
        }
        assertEquals(size, ((Number) result.get("size")).longValue());
        for (String phase : new String[] {"splitting", "validating", "saving"}) {
            // splitting counts pages, 9 in all, while validating and saving count files, 3 in all.
            int total = phase.equals("splitting") ? 9 : 3;
            app.awaitEvent(EVENTS, e -> e instanceof Map && phase.equals(((Map<?, ?>) e).get("phase"))
                    && Integer.valueOf(total).equals(((Map<?, ?>) e).get("done")) && Integer.valueOf(total).equals(((Map<?, ?>) e).get("total")));
        }

        // A second split to the same target makes doc_拆分 (1) instead of reusing the folder; its
        // URI ends with the encoded space.
        result = (Map<?, ?>) app.call(CHANNEL, "split", split("t2", groups, "range"));
        assertTrue(((String) result.get("directoryUri")).endsWith("%20(1)"));
        made = new File(out, "doc_拆分 (1)");
        // Range naming puts pN-M before the file's position number, so sorted by name, p2-4_003
        // comes before p3-6_002.
        assertArrayEquals(new String[] {"doc_p1-2_001.pdf", "doc_p2-4_003.pdf", "doc_p3-6_002.pdf"}, sorted(made.list()));
        assertEquals(List.of(3, 4, 5, 6), pagesOf(new File(made, "doc_p3-6_002.pdf")));
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void rangeMistakesAndABadTargetAreRefusedBeforeAnyFile() throws Exception {
        open("doc.pdf", 6);
        String outside = "拆分范围超出 PDF 页数";
        // A first page after the last, a last page beyond 6, and a missing last page are all
        // refused as outside the PDF.
        assertError("split_failed", outside, app.callError(CHANNEL, "split", split("t1", List.of(range(3, 2)), null)));
        assertError("split_failed", outside, app.callError(CHANNEL, "split", split("t1", List.of(range(5, 7)), null)));
        assertError("split_failed", outside, app.callError(CHANNEL, "split", split("t1", List.of(Map.of("first", 1)), null)));
        // An empty list of ranges is refused with the message about valid ranges and the 500-file
        // limit.
        assertError("split_failed", "请设置有效范围，最多生成 500 个 PDF", app.callError(CHANNEL, "split", split("t1", List.of(), null)));
        // Overlapping ranges count again: 200 times pages 1-6 is 1200 pages.
        List<Object> repeated = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            repeated.add(range(1, 6));
        }
        assertError("split_failed", "累计输出页数不能超过 1000 页，请减少重复范围", app.callError(CHANNEL, "split", split("t1", repeated, null)));
        // Writes doc.pdf at the root, so the document URI below names a real file that is not a
        // folder.
        pdf(new File(folder.getRoot(), "doc.pdf"), 1);
        directory = "content://com.android.externalstorage.documents/document/doc.pdf";
        assertError("split_failed", "请选择可写的输出目录", app.callError(CHANNEL, "split", split("t1", List.of(range(1, 2)), null)));
        // Every refusal happens before anything is written to out.
        assertArrayEquals(new String[0], out.list());
    }

    @Test
    public void aFailureAfterSavingRemovesWhatTheSplitCreated() throws Exception {
        // An 80-character name of 3-byte characters: "_p100-101_002.pdf" makes the second
        // file's name longer than the file system's 255 bytes, after the first file is saved.
        open("文".repeat(80) + ".pdf", 101);
        app.listen(EVENTS);
        FlutterException e = app.callError(CHANNEL, "split", split("t1", List.of(range(1, 2), range(100, 101)), "range"));
        assertError("split_failed", "PDF 读取或拆分失败，请检查文件完整性及可用空间", e);
        // A saving event was sent, so the first file had been written before the failure, yet out
        // is empty afterwards.
        app.awaitEvent(EVENTS, event -> event instanceof Map && "saving".equals(((Map<?, ?>) event).get("phase")));
        assertArrayEquals(new String[0], out.list());
    }

    @Test
    public void cancelStopsOnlyTheCurrentTask() throws Exception {
        open("doc.pdf", 4);
        List<Object> groups = List.of(range(1, 2), range(3, 4));
        CountDownLatch gate = holdWorker(SolriMexPlugin.executor);
        AppDriver.Reply running = app.send(CHANNEL, "split", split("t1", groups, null));
        // A cancel that names another task answers null and lets t1 finish with both files.
        assertNull(app.call(CHANNEL, "cancel", Map.of("taskId", "t0")));
        // While t1 is pending, another split is refused as busy.
        assertError("busy", "请等待当前操作结束", app.callError(CHANNEL, "split", split("t9", groups, null)));
        gate.countDown();
        assertEquals(2, ((List<?>) ((Map<?, ?>) app.await(running)).get("files")).size());

        gate = holdWorker(SolriMexPlugin.executor);
        running = app.send(CHANNEL, "split", split("t2", groups, null));
        // Cancelling t2 while its worker is held makes the split fail as cancelled once the gate
        // opens.
        assertNull(app.call(CHANNEL, "cancel", Map.of("taskId", "t2")));
        gate.countDown();
        try {
            app.await(running);
            fail("the cancelled split finished");
        } catch (FlutterException e) {
            assertError("cancelled", "拆分已取消", e);
        }
        // Only the first split's folder remains; the cancelled split leaves no folder behind.
        assertArrayEquals(new String[] {"doc_拆分"}, out.list());
    }

    @Test
    public void releaseAndMaintenanceEndTheSession() throws Exception {
        File copy = open("doc.pdf", 2);
        // release deletes the working copy, so the open id can no longer be split.
        assertNull(app.call(CHANNEL, "release", null));
        String gone = "源文件已失效，请重新选择 PDF";
        assertError("split_failed", gone, app.callError(CHANNEL, "split", split("t1", List.of(range(1, 2)), null)));
        assertFalse(copy.exists());

        open("doc.pdf", 2);
        // While maintenance runs on the telvator/app_maintenance channel, splits are refused with
        // maintenance_busy; after it ends, the open PDF is gone, so the next split fails because
        // the source is no longer valid.
        app.call("telvator/app_maintenance", "beginMaintenance", null);
        assertError("maintenance_busy", "应用正在清理或恢复设置，请稍后再试", app.callError(CHANNEL, "split", split("t2", List.of(range(1, 2)), null)));
        app.call("telvator/app_maintenance", "endMaintenance", null);
        assertError("split_failed", gone, app.callError(CHANNEL, "split", split("t3", List.of(range(1, 2)), null)));
    }
}
