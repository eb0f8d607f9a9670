/*
 * Drives the telvator/pdf_merge method channel and its events channel end to end through
 * AppDriver. PDFs are picked from a temporary in folder and copied into the cache's pdf-merge
 * directory, where each one is known by an id. An out folder is picked as the target, and merge
 * writes the pages of the given ids, in the order given, into one new file there. Test PDFs tag
 * each page by its width, so widths() of a result proves page order. holdWorker blocks
 * PdfMergeHandler.executor to keep a merge pending, and the gate field lets @After release it if a
 * test stops early.
 */
package com.telvator.lmatgf;

import static com.telvator.lmatgf.AppDriver.args;
import static com.telvator.lmatgf.AppDriver.holdWorker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.solrimex.PdfMergeHandler;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;
import io.flutter.plugin.common.FlutterException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PDF merge (telvator/pdf_merge): picking PDFs and a folder, open, remove, merge with progress, cancel, release. */
@RunWith(RobolectricTestRunner.class)
public class PdfMergeTest {
    private static final String CHANNEL = "telvator/pdf_merge";
    private static final String EVENTS = "telvator/pdf_merge/events";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;
    private File in;
    private File out;
    /**
     * Latch from holdWorker, kept in a field only so openGate can release a worker that is still
     * blocked when an assertion fails mid-test.
     */
    private CountDownLatch gate;

    /**
     * Every test gets fresh in and out folders and a fresh activity rooted at the temporary
     * folder, so no cache or picker state carries over between tests.
     */
    @Before
    public void start() throws Exception {
        in = folder.newFolder("in");
        out = folder.newFolder("out");
        app = new AppDriver(folder.getRoot(), null);
    }

    @After
    public void openGate() {
        if (gate != null) {
            gate.countDown();
        }
    }

    @Test
    public void pickSeveralPdfsAndAFolderThenOpenAndRemoveOne() throws Exception {
        File a = pdf("a.pdf", 101, 102);
        File b = pdf("b.pdf", 201);
        // The name ends in .pdf but the content is plain text, so this file is refused by parsing
        // rather than by its name.
        File notPdf = new File(in, "notes.pdf");
        Files.write(notPdf.toPath(), "just text".getBytes(StandardCharsets.UTF_8));

        // Files are picked in the order a, notes, b; the refused file is dropped, so added keeps a
        // then b, and rejected pairs the file name with the reason.
        Map<?, ?> picked = pick(a, notPdf, b);
        List<?> added = (List<?>) picked.get("added");
        assertEquals(2, added.size());
        assertEquals("a.pdf", entry(added, 0).get("name"));
        assertEquals(2, entry(added, 0).get("pages"));
        assertEquals("b.pdf", entry(added, 1).get("name"));
        assertEquals(Arrays.asList("notes.pdf：PDF 读取或合并失败，请检查文件是否完整及可用空间"), picked.get("rejected"));
        assertEquals(0, picked.get("duplicates"));
        // Only the two accepted files are copied into the cache.
        assertEquals(2, cached().length);

        Map<?, ?> directory = pickDirectory();
        assertEquals("out", directory.get("name"));
        assertEquals("vnd.android.document/directory", directory.get("mimeType"));

        // open answers true and starts an ACTION_VIEW intent with the PDF MIME type for the
        // document's own URI, not for the cached copy.
        assertEquals(true, app.call(CHANNEL, "open", args("uri", entry(added, 0).get("uri"))));
        Intent viewer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(entry(added, 0).get("uri"), viewer.getData().toString());
        // A document that is gone answers "unavailable" (its message is blank in the code).
        assertEquals("unavailable", app.callError(CHANNEL, "open", args("uri", "content://com.android.externalstorage.documents/document/in%2Fgone.pdf")).code);

        // remove answers null and deletes b's cached copy; a later merge that still names b's id
        // fails as an invalid selection instead of merging a alone.
        assertNull(app.call(CHANNEL, "remove", args("id", entry(added, 1).get("id"))));
        assertEquals(1, cached().length);
        FlutterException removed = app.callError(CHANNEL, "merge", mergeArgs(Arrays.asList(entry(added, 0).get("id"), entry(added, 1).get("id")), directory, "r", "t"));
        assertEquals("所选文件已失效，请重新选择", removed.getMessage());
    }

    @Test
    public void mergeWritesEveryPageInOrderWithProgress() throws Exception {
        // Listening before the merge starts records every progress event from the beginning.
        app.listen(EVENTS);
        List<?> added = (List<?>) pick(pdf("a.pdf", 101, 102), pdf("b.pdf", 201, 202, 203), pdf("c.pdf", 301)).get("added");
        Map<?, ?> directory = pickDirectory();

        // ids(added, 2, 0, 1) puts c first, then a, then b; the spaces around the name test that
        // it is trimmed.
        Map<?, ?> merged = (Map<?, ?>) merge(ids(added, 2, 0, 1), directory, " report ", "t1");

        // The trimmed name gets the .pdf suffix added.
        assertEquals("report.pdf", merged.get("name"));
        assertEquals(6, merged.get("pages"));
        assertEquals(3, merged.get("sourceCount"));
        File result = new File(out, "report.pdf");
        assertEquals(result.length(), ((Number) merged.get("size")).longValue());
        // c's 301 comes first, then a's 101 and 102, then b's 201 to 203, so the merge follows the
        // order of the ids and not the pick order.
        assertArrayEquals(new int[] {301, 101, 102, 201, 202, 203}, widths(result));
        // A successful merge keeps all three cached sources, so they can be merged again.
        assertEquals(3, cached().length);

        List<String> phases = new ArrayList<>();
        List<Object> merging = new ArrayList<>();
        Map<?, ?> last = null;
        for (Object event : app.events(EVENTS)) {
            last = (Map<?, ?>) event;
            assertEquals("t1", last.get("taskId"));
            // Each phase is recorded once, at its first appearance, so the list shows the order of
            // the phases.
            if (!phases.contains(last.get("phase"))) {
                phases.add((String) last.get("phase"));
            }
            if ("merging".equals(last.get("phase"))) {
                merging.add(last.get("done"));
            }
        }
        assertEquals(Arrays.asList("preparing", "merging", "writing", "validating", "saving"), phases);
        // During merging, done is the running page count after each source: 1 after c, 1 + 2 = 3
        // after a, and 3 + 3 = 6 after b.
        assertEquals(Arrays.asList(1, 3, 6), merging);
        // The last event, from saving, counts bytes: done and total both equal the length of the
        // written file.
        assertEquals(result.length(), ((Number) last.get("done")).longValue());
        assertEquals(result.length(), ((Number) last.get("total")).longValue());
    }

    @Test
    public void cancelStopsTheCurrentMergeAndReleaseDropsTheSources() throws Exception {
        List<?> added = (List<?>) pick(pdf("a.pdf", 101), pdf("b.pdf", 201)).get("added");
        Map<?, ?> directory = pickDirectory();

        // Blocks the merge executor so the t1 merge stays pending while the next calls run on the
        // main thread.
        gate = holdWorker(PdfMergeHandler.executor);
        // send does not wait for the reply, so this reply is awaited only after the gate opens.
        AppDriver.Reply reply = app.send(CHANNEL, "merge", mergeArgs(ids(added, 0, 1), directory, "x", "t1"));
        // A second merge while t1 is pending is refused with busy, whatever its ids or name.
        assertEquals("busy", app.callError(CHANNEL, "merge", mergeArgs(ids(added, 1, 0), directory, "y", "t2")).code);
        // cancel answers null at once; it takes effect when the gate opens and the held worker
        // runs.
        assertNull(app.call(CHANNEL, "cancel", args("taskId", "t1")));
        gate.countDown();
        FlutterException cancelled = app.awaitError(reply);
        assertEquals("cancelled", cancelled.code);
        assertEquals("合并已取消", cancelled.getMessage());
        // The cancelled merge leaves nothing in the target folder.
        assertEquals(0, out.list().length);

        // release drops every cached source and removes the pdf-merge folder itself, so the old
        // ids now fail as merge_failed.
        assertNull(app.call(CHANNEL, "release", null));
        FlutterException released = app.callError(CHANNEL, "merge", mergeArgs(ids(added, 0, 1), directory, "x", "t3"));
        assertEquals("merge_failed", released.code);
        assertEquals("所选文件已失效，请重新选择", released.getMessage());
        assertFalse(new File(app.activity.getCacheDir(), "pdf-merge").exists());

        // The same files picked again in the order b, a get new ids, and the merge in that order
        // gives the widths 201, 101.
        List<?> again = (List<?>) pick(new File(in, "b.pdf"), new File(in, "a.pdf")).get("added");
        gate = holdWorker(PdfMergeHandler.executor);
        AppDriver.Reply next = app.send(CHANNEL, "merge", mergeArgs(ids(again, 0, 1), directory, "x", "t4"));
        // A cancel for another task leaves this one running.
        assertNull(app.call(CHANNEL, "cancel", args("taskId", "t1")));
        gate.countDown();
        assertEquals("x.pdf", ((Map<?, ?>) app.await(next)).get("name"));
        assertArrayEquals(new int[] {201, 101}, widths(new File(out, "x.pdf")));
    }

    @Test
    public void pickRejectsPdfsThatCannotBeMergedAndCountsRepeats() throws Exception {
        File plain = pdf("plain.pdf", 100);
        File locked = pdf("locked.pdf", 100);
        // Encrypted in place with an owner password, an empty user password and a 128-bit key, so
        // the file still opens without a password but is encrypted.
        try (PDDocument document = PDDocument.load(locked)) {
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "", new AccessPermission());
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
            document.save(locked);
        }
        File form = withField("form.pdf", false);
        File signed = withField("signed.pdf", true);
        File empty = pdf("empty.pdf");
        // Two 300-page files: each is within the 500-page limit alone, but together they make 600.
        int[] many = new int[300];
        Arrays.fill(many, 100);
        File big1 = pdf("big1.pdf", many);
        File big2 = pdf("big2.pdf", many);

        // plain is picked once on its own first, so the second pick counts it as a repeat.
        assertEquals(1, ((List<?>) pick(plain).get("added")).size());
        Map<?, ?> picked = pick(plain, locked, form, signed, empty, big1, big2);

        // The repeated plain is counted only in duplicates and appears in neither added nor
        // rejected.
        assertEquals(1, picked.get("duplicates"));
        assertEquals(1, ((List<?>) picked.get("added")).size());
        // Only big1 is added: it brings the page total to 300, and big2 would bring it to 600, so
        // big2 is refused with the total-pages message.
        assertEquals("big1.pdf", entry((List<?>) picked.get("added"), 0).get("name"));
        assertEquals(Arrays.asList(
                "locked.pdf：首版暂不支持加密 PDF，请先导出无密码版本",
                "form.pdf：暂不支持交互表单 PDF，请先导出普通页面版本",
                "signed.pdf：带数字签名的 PDF 请先导出普通副本，合并无法保留原签名有效性",
                "empty.pdf：PDF 页数必须在 1 至 500 页之间",
                "big2.pdf：合并总页数不能超过 500 页"), picked.get("rejected"));
        // Two cached copies, plain from the first pick and big1; refused and repeated files are
        // not copied.
        assertEquals(2, cached().length);
    }

    @Test
    public void pickOfMoreThanTwentyFilesFailsAndACancelledPickerAnswersNull() throws Exception {
        // Twenty-one files, one more than the 20-file limit named in the message.
        File[] files = new File[21];
        for (int i = 0; i < files.length; i++) {
            files[i] = pdf("p" + i + ".pdf", 100);
        }
        AppDriver.Reply reply = app.send(CHANNEL, "pickPdfs", null);
        app.pick(files);
        FlutterException tooMany = app.awaitError(reply);
        assertEquals("selection_failed", tooMany.code);
        assertEquals("每次最多选择 20 个 PDF", tooMany.getMessage());
        // The whole selection fails, so not even the first 20 files are cached.
        assertEquals(0, cached().length);

        // A cancelled directory picker answers null rather than an error, and the next pick still
        // works, so the cancel left no pending picker state.
        AppDriver.Reply cancelled = app.send(CHANNEL, "pickDirectory", null);
        app.cancelPicker();
        assertNull(app.await(cancelled));
        assertEquals(1, ((List<?>) pick(files[0]).get("added")).size());
    }

    @Test
    public void mergeChecksItsArgumentsTheFolderAndTheSourcesAndNeverOverwrites() throws Exception {
        List<?> added = (List<?>) pick(pdf("a.pdf", 101), pdf("b.pdf", 201, 202)).get("added");
        Map<?, ?> directory = pickDirectory();

        // One id, or the same id twice, both count as fewer than two different PDFs.
        assertEquals("请至少选择两个不同的 PDF", app.callError(CHANNEL, "merge", mergeArgs(ids(added, 0), directory, "r", "t")).getMessage());
        assertEquals("请至少选择两个不同的 PDF", app.callError(CHANNEL, "merge", mergeArgs(ids(added, 0, 0), directory, "r", "t")).getMessage());
        // An id that was never picked fails as an invalid selection.
        assertEquals("所选文件已失效，请重新选择", app.callError(CHANNEL, "merge", mergeArgs(Arrays.asList(entry(added, 0).get("id"), "gone"), directory, "r", "t")).getMessage());
        // A name containing a slash, or one that is only the .pdf suffix, is refused with the name
        // message.
        assertEquals("请输入有效文件名称，含后缀最多 100 个字符", app.callError(CHANNEL, "merge", mergeArgs(ids(added, 0, 1), directory, "a/b", "t")).getMessage());
        assertEquals("请输入有效文件名称，含后缀最多 100 个字符", app.callError(CHANNEL, "merge", mergeArgs(ids(added, 0, 1), directory, ".pdf", "t")).getMessage());
        // A document URI rather than a picked tree URI is refused as a non-writable output folder.
        Map<String, Object> file = args("uri", "content://com.android.externalstorage.documents/tree/in/document/in%2Fa.pdf");
        assertEquals("请选择可写的输出目录", app.callError(CHANNEL, "merge", mergeArgs(ids(added, 0, 1), file, "r", "t")).getMessage());
        // None of these refusals writes anything to the target folder.
        assertEquals(0, out.list().length);

        assertEquals("r.pdf", ((Map<?, ?>) merge(ids(added, 0, 1), directory, "r", "t")).get("name"));
        // A second merge to the same name gets r (1).pdf instead of overwriting r.pdf.
        assertEquals("r (1).pdf", ((Map<?, ?>) merge(ids(added, 1, 0), directory, "r", "t")).get("name"));
        assertArrayEquals(new int[] {201, 202, 101}, widths(new File(out, "r (1).pdf")));

        // A cached source whose page count changed since it was picked is not merged.
        for (File copy : cached()) {
            // b's cached copy is found by byte length, which differs from a's here, and is
            // overwritten with a, so b's id now has one page instead of the two it was picked
            // with.
            if (copy.length() == new File(in, "b.pdf").length()) {
                Files.copy(new File(in, "a.pdf").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        FlutterException changed = app.callError(CHANNEL, "merge", mergeArgs(ids(added, 0, 1), directory, "s", "t"));
        assertEquals("merge_failed", changed.code);
        assertEquals("源文件页数发生变化，请重新导入", changed.getMessage());
        // The failed merge adds no file; only r.pdf and r (1).pdf remain.
        assertEquals(2, out.list().length);
    }

    @Test
    public void aListenerThatAttachesLaterGetsTheLastProgressEvent() throws Exception {
        List<?> added = (List<?>) pick(pdf("a.pdf", 101), pdf("b.pdf", 201)).get("added");
        Map<?, ?> merged = (Map<?, ?>) merge(ids(added, 0, 1), pickDirectory(), "r", "t9");

        // Listening only after the merge has ended still delivers one event, the final saving
        // event, whose done equals the size the merge reported.
        app.listen(EVENTS);
        Map<?, ?> event = (Map<?, ?>) app.awaitEvent(EVENTS, e -> true);
        assertEquals("t9", event.get("taskId"));
        assertEquals("saving", event.get("phase"));
        assertEquals(merged.get("size"), event.get("done"));
    }

    /**
     * The picker answers asynchronously: send opens it, pick hands the chosen files to the open
     * picker, and await returns the channel result.
     */
    private Map<?, ?> pick(File... files) {
        AppDriver.Reply reply = app.send(CHANNEL, "pickPdfs", null);
        app.pick(files);
        return (Map<?, ?>) app.await(reply);
    }

    /**
     * Always chooses the out folder; the result map holds its uri, name and MIME type.
     */
    private Map<?, ?> pickDirectory() {
        AppDriver.Reply reply = app.send(CHANNEL, "pickDirectory", null);
        app.pick(out);
        return (Map<?, ?>) app.await(reply);
    }

    private Object merge(List<?> ids, Map<?, ?> directory, String name, String taskId) {
        return app.call(CHANNEL, "merge", mergeArgs(ids, directory, name, taskId));
    }

    /**
     * Builds the merge arguments: ids in merge order, the picked directory's uri, the output name,
     * and the task id that progress events and cancel refer to.
     */
    private static Map<String, Object> mergeArgs(List<?> ids, Map<?, ?> directory, String name, String taskId) {
        Map<String, Object> args = args("ids", ids);
        args.put("directory", directory.get("uri"));
        args.put("name", name);
        args.put("taskId", taskId);
        return args;
    }

    private static Map<?, ?> entry(List<?> added, int index) {
        return (Map<?, ?>) added.get(index);
    }

    /**
     * Maps indexes into the added list to ids in the order given, so ids(added, 2, 0) merges the
     * third entry first.
     */
    private static List<Object> ids(List<?> added, int... order) {
        List<Object> ids = new ArrayList<>();
        for (int index : order) {
            ids.add(entry(added, index).get("id"));
        }
        return ids;
    }

    /**
     * Returns an empty array when the cache folder is missing, as it is after release.
     */
    private File[] cached() {
        File[] files = new File(app.activity.getCacheDir(), "pdf-merge").listFiles();
        return files == null ? new File[0] : files;
    }

    /** A PDF with one page per width (height 500), so the pages can be told apart. */
    private File pdf(String name, int... widths) throws Exception {
        File file = new File(in, name);
        try (PDDocument document = new PDDocument()) {
            for (int width : widths) {
                document.addPage(new PDPage(new PDRectangle(width, 500)));
            }
            // An empty widths list saves a PDF with no pages, which is used for the page-count
            // refusal.
            document.save(file);
        }
        return file;
    }

    /**
     * Builds a one-page PDF with an AcroForm that holds either a named text field or a signature
     * field whose value is a signature dictionary, for the form and signed refusal cases.
     */
    private File withField(String name, boolean signature) throws Exception {
        File file = new File(in, name);
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            PDAcroForm form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            if (signature) {
                PDSignatureField field = new PDSignatureField(form);
                field.getCOSObject().setItem(COSName.V, new PDSignature());
                form.getFields().add(field);
            } else {
                PDTextField field = new PDTextField(form);
                field.setPartialName("name");
                form.getFields().add(field);
            }
            document.save(file);
        }
        return file;
    }

    /**
     * Reads each page's media box width back as an int, which tells which source page it was,
     * since pdf() gives each page its own width.
     */
    private static int[] widths(File file) throws Exception {
        try (PDDocument document = PDDocument.load(file)) {
            int[] widths = new int[document.getNumberOfPages()];
            for (int i = 0; i < widths.length; i++) {
                widths[i] = (int) document.getPage(i).getMediaBox().getWidth();
            }
            return widths;
        }
    }
}
