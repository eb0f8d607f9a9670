/*
 * Exercises the app's extraction channel: archives are built in "in" with java.util.zip, zip4j,
 * Commons Compress or hand-made RAR bytes, then picked or passed by document uri and extracted
 * into the tree uri of "out". The @Before method creates both folders and starts listening before
 * any call, so statuses() and conflicts() see every event of every job. Each test checks three
 * things: the reply map or FlutterException, the recorded event stream, and what remains in out
 * and in the cache's extraction folder. The conflict tests first build a container folder through
 * a setup job, so that later jobs on an archive of the same name meet the same container and its
 * older files.
 */
package com.telvator.lmatgf;

import static com.telvator.lmatgf.AppDriver.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.DocumentsContract;
import com.android.externalstorage.ExternalStorageProvider;
import io.flutter.plugin.common.FlutterException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Extraction (telvator/extraction): picking an archive or a folder, listing a folder, extracting
 * with progress, name clashes, cancel and password mistakes. Every file write of a job fails while
 * ArchiveExtractor opens its output with a blank mode, so the jobs that complete here are the ones
 * that write no file: folders only, or every file skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractionTest {
    private static final String CHANNEL = "telvator/extraction";
    private static final String EVENTS = "telvator/extraction/events";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Recreated for each test by start, together with the in and out folders below the temporary
     * root.
     */
    private AppDriver app;
    private File in;
    private File out;

    @Before
    public void start() throws Exception {
        in = folder.newFolder("in");
        out = folder.newFolder("out");
        app = new AppDriver(folder.getRoot(), null);
        // The events list keeps growing across every job of a test, so later helpers filter it by
        // task id or count from an earlier size.
        app.listen(EVENTS);
    }

    @Test
    public void pickArchiveReportsTheArchiveAndWhetherItNeedsAPassword() throws Exception {
        File plain = zip("plain.zip", "a.txt", "hello");
        // The reply holds the archive's document uri, name, byte size as a long, a false directory
        // flag and whether the archive needs a password.
        Map<?, ?> info = pickArchive(plain);
        assertEquals(app.documentUri(plain).toString(), info.get("uri"));
        assertEquals("plain.zip", info.get("name"));
        assertEquals(plain.length(), info.get("size"));
        assertEquals(false, info.get("directory"));
        assertEquals(false, info.get("encrypted"));

        assertEquals(true, pickArchive(lockedZip("locked.zip")).get("encrypted"));

        // A dismissed picker answers null.
        AppDriver.Reply cancelled = app.send(CHANNEL, "pickArchive", null);
        app.cancelPicker();
        assertNull(app.await(cancelled));
    }

    @Test
    public void theProbeLooksInsideSevenZipRarAndGzipAndRefusesOtherFiles() throws Exception {
        File sevenZ = new File(in, "locked.7z");
        // The 7z archive is written with a password, and the probe must report it as encrypted.
        try (SevenZOutputFile archive = new SevenZOutputFile(sevenZ, "secret".toCharArray())) {
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName("a.txt");
            archive.putArchiveEntry(entry);
            archive.write("hello".getBytes(StandardCharsets.UTF_8));
            archive.closeArchiveEntry();
        }
        assertEquals(true, pickArchive(sevenZ).get("encrypted"));
        // The two RAR files differ only in the header flag rar() sets, and the probe must tell
        // them apart.
        assertEquals(false, pickArchive(rar("plain.rar", false)).get("encrypted"));
        assertEquals(true, pickArchive(rar("flagged.rar", true)).get("encrypted"));
        assertEquals(false, pickArchive(tarGz("folders.tar.gz", false)).get("encrypted"));

        // A text file is refused with inspection_failed instead of being reported as an archive.
        File text = write(in, "notes.txt", "not an archive");
        AppDriver.Reply reply = app.send(CHANNEL, "pickArchive", null);
        app.pick(text);
        FlutterException error = app.awaitError(reply);
        assertEquals("inspection_failed", error.code);
        assertEquals("不支持此文件，请选择 ZIP、RAR、7Z 或 TAR.GZ 压缩包", error.getMessage());
    }

    @Test
    public void pickDirectoryReportsTheRootOfTheChosenTree() throws Exception {
        AppDriver.Reply reply = app.send(CHANNEL, "pickDirectory", null);
        app.pick(out);
        Map<?, ?> info = (Map<?, ?>) app.await(reply);
        // The uri is the document at the root of the chosen tree, in the same form treeUri builds,
        // and the flags must allow creating children.
        assertEquals(treeUri(out), info.get("uri"));
        assertEquals("out", info.get("name"));
        assertEquals(true, info.get("directory"));
        assertTrue((((Number) info.get("flags")).longValue() & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0);
    }

    @Test
    public void listDirectoryGivesEachChildOrDirectoryUnavailable() throws Exception {
        write(out, "x.txt", "12345");
        new File(out, "sub").mkdir();

        // The listing holds the folder and the five-byte file in the asserted order, with each
        // child's name, directory flag and size.
        List<?> children = (List<?>) app.call(CHANNEL, "listDirectory", args("uri", treeUri(out)));
        assertEquals(2, children.size());
        Map<?, ?> sub = (Map<?, ?>) children.get(0);
        Map<?, ?> text = (Map<?, ?>) children.get(1);
        assertEquals("sub", sub.get("name"));
        assertEquals(true, sub.get("directory"));
        assertEquals("x.txt", text.get("name"));
        assertEquals(5L, text.get("size"));
        assertEquals(false, text.get("directory"));

        // A path under out that does not exist is reported as directory_unavailable.
        FlutterException error = app.awaitError(app.send(CHANNEL, "listDirectory", args("uri", goneFolder())));
        assertEquals("directory_unavailable", error.code);
    }

    @Test
    public void extractReportsProgressAndCompletesForAZipAndATarGzOfFolders() throws Exception {
        // Only folder entries, so the job completes without writing a file; both folders are
        // counted and nothing is skipped.
        File zip = zip("folders.zip", "x/", null, "z/", null);
        Map<?, ?> result = (Map<?, ?>) app.await(extract("t1", zip, "rename", null));
        assertEquals("folders.zip", result.get("sourceName"));
        assertEquals(2, ((Number) result.get("count")).intValue());
        assertEquals(0, ((Number) result.get("skipped")).intValue());
        // The job puts the entries inside a new container folder under out, whose name comes from
        // the result.
        File container = new File(out, (String) result.get("name"));
        assertTrue(new File(container, "x").isDirectory());
        assertTrue(new File(container, "z").isDirectory());
        // statuses collapses repeats, so this is the order of phases, not the number of progress
        // events.
        assertEquals(Arrays.asList("preparing", "extracting", "saving", "completed"), statuses("t1"));
        Map<?, ?> completed = (Map<?, ?>) app.events(EVENTS).get(app.events(EVENTS).size() - 1);
        // The completed event carries the same result map the reply returned.
        assertEquals(result, completed.get("result"));

        // A listener that comes later gets the last event.
        app.listen(EVENTS);
        assertEquals(completed, app.events(EVENTS).get(0));

        // A tar.gz of the same two folders goes through the same path and makes its own container.
        Map<?, ?> tar = (Map<?, ?>) app.await(extract("t2", tarGz("folders.tar.gz", false), "rename", null));
        assertEquals(2, ((Number) tar.get("count")).intValue());
        assertTrue(new File(new File(out, (String) tar.get("name")), "x").isDirectory());
    }

    @Test
    public void aFailedSaveTakesBackEveryFolderAndFileItMade() throws Exception {
        // With file entries the save fails, and the check below shows the docs folder made earlier
        // is removed too.
        File zip = zip("files.zip", "docs/", null, "docs/a.txt", "alpha", "top.txt", "top");
        FlutterException error = app.awaitError(extract("t1", zip, "rename", null));
        assertEquals("extraction_failed", error.code);
        // residual false, an empty out and an empty cache extraction folder together show the job
        // took back everything it made.
        assertEquals(Map.of("residual", false), error.details);
        assertTrue(statuses("t1").contains("saving"));
        assertEquals(0, out.list().length);
        assertEquals(0, new File(app.activity.getCacheDir(), "extraction").list().length);
    }

    @Test
    public void aMissingOrWrongPasswordIsReportedAndWritesNothing() throws Exception {
        File locked = lockedZip("locked.zip");
        // Without a password the job stops with password_required; with a wrong one it stops with
        // wrong_password, and neither leaves anything in out.
        FlutterException missing = app.awaitError(extract("t1", locked, "rename", null));
        assertEquals("password_required", missing.code);
        assertEquals("此压缩包需要密码，本次未生成解压文件，请输入密码后重试。", missing.getMessage());

        FlutterException wrong = app.awaitError(extract("t2", locked, "rename", "wrong"));
        assertEquals("wrong_password", wrong.code);
        assertEquals("压缩包密码校验未通过，本次解压失败，未生成结果文件。请确认密码后重试。", wrong.getMessage());
        assertEquals(0, out.list().length);
    }

    @Test
    public void unsafePathsAndLinksAreRefused() throws Exception {
        // An entry name containing a colon is refused as a path, and a symbolic link entry is
        // refused as a link; out stays empty.
        FlutterException colon = app.awaitError(extract("t1", zip("colon.zip", "a:b.txt", "x"), "rename", null));
        assertEquals("extraction_failed", colon.code);
        assertEquals("压缩包包含不安全的文件路径", colon.getMessage());

        FlutterException link = app.awaitError(extract("t2", tarGz("link.tar.gz", true), "rename", null));
        assertEquals("不支持压缩包中的链接或特殊文件", link.getMessage());
        assertEquals(0, out.list().length);
    }

    @Test
    public void skipLeavesClashingFilesAloneAndOtherChoicesKeepThemWhenTheWriteFails() throws Exception {
        File container = clashingContainer();
        File data = clashingArchive();

        // Every clashing file is skipped (3); the d folder already exists in the container and is
        // counted rather than skipped (1).
        Map<?, ?> skipped = (Map<?, ?>) app.await(extract("t1", data, "skip", null));
        assertEquals(3, ((Number) skipped.get("skipped")).intValue());
        assertEquals(1, ((Number) skipped.get("count")).intValue());
        assertOldFilesOnly(container, "a.txt", "b.txt", "c.txt", "d");

        // Overwrite and rename both reach the failing write, and an unknown policy is refused; in
        // every case the old files are left as they were.
        assertEquals("extraction_failed", app.awaitError(extract("t2", data, "overwrite", null)).code);
        assertEquals("extraction_failed", app.awaitError(extract("t3", data, "rename", null)).code);
        FlutterException bogus = app.awaitError(extract("t4", data, "bogus", null));
        assertEquals("无效的同名文件处理选项", bogus.getMessage());
        assertOldFilesOnly(container, "a.txt", "b.txt", "c.txt", "d");
    }

    @Test
    public void askWaitsForTheMatchingAnswerAndApplyAllAnswersTheRest() throws Exception {
        File container = clashingContainer();
        File data = clashingArchive();

        // With no policy, the job stops at each clash and sends a conflict event, waiting for
        // resolveConflict.
        AppDriver.Reply reply = extract("t1", data, null, null);
        Map<?, ?> first = awaitConflict("a.txt");
        // While a job waits on a conflict, a second extract and a new pick are both refused as
        // busy.
        assertEquals("busy", app.awaitError(extract("t2", data, "skip", null)).code);
        assertEquals("busy", app.awaitError(app.send(CHANNEL, "pickArchive", null)).code);
        // A cancel for another task and an answer with a stale conflict id leave the job waiting;
        // only the matching id moves it on to b.txt.
        app.call(CHANNEL, "cancel", args("taskId", "other"));
        app.call(CHANNEL, "resolveConflict", args("taskId", "t1", "conflictId", "stale", "choice", "cancel"));
        app.call(CHANNEL, "resolveConflict", args("taskId", "t1", "conflictId", first.get("conflictId"), "choice", "skip"));
        Map<?, ?> second = awaitConflict("b.txt");
        assertFalse(second.get("conflictId").equals(first.get("conflictId")));
        // applyAll answers the remaining clash as well, so c.txt is skipped without a third
        // conflict event.
        app.call(CHANNEL, "resolveConflict", args("taskId", "t1", "conflictId", second.get("conflictId"), "choice", "skip", "applyAll", true));

        Map<?, ?> result = (Map<?, ?>) app.await(reply);
        assertEquals(3, ((Number) result.get("skipped")).intValue());
        assertEquals(2, conflicts().size());
        assertOldFilesOnly(container, "a.txt", "b.txt", "c.txt", "d");
    }

    @Test
    public void cancelMidwayOrAnsweringCancelTakesBackWhatTheJobMade() throws Exception {
        File container = clashingContainer();
        // Removing d lets the test see that the job makes it again before the first conflict, and
        // takes it back on cancel.
        new File(container, "d").delete();
        File data = clashingArchive();

        AppDriver.Reply cancelled = extract("t1", data, "ask", null);
        awaitConflict("a.txt");
        assertTrue(new File(container, "d").isDirectory());
        app.call(CHANNEL, "cancel", args("taskId", "t1"));
        FlutterException error = app.awaitError(cancelled);
        assertEquals("cancelled", error.code);
        assertEquals("解压已取消", error.getMessage());
        assertEquals(Map.of("residual", false), error.details);
        assertOldFilesOnly(container, "a.txt", "b.txt", "c.txt");

        // Conflict events from the first job stay in the list, so the second job's conflict is
        // found at this index.
        int seen = conflicts().size();
        AppDriver.Reply answered = extract("t2", data, "ask", null);
        app.idleUntil(() -> conflicts().size() > seen, "a conflict");
        Map<?, ?> conflict = conflicts().get(seen);
        // Answering a conflict with "cancel" ends the job the same way a cancel call does.
        app.call(CHANNEL, "resolveConflict", args("taskId", "t2", "conflictId", conflict.get("conflictId"), "choice", "cancel"));
        assertEquals("cancelled", app.awaitError(answered).code);
        assertOldFilesOnly(container, "a.txt", "b.txt", "c.txt");

        // After a cancel, a folder that cannot be read still gets its error.
        assertEquals("directory_unavailable", app.awaitError(app.send(CHANNEL, "listDirectory", args("uri", goneFolder()))).code);
    }

    // ---- helpers ----

    /** The folder a job makes for "data.zip" in out, found by extracting a folder-only archive of that name, with old a.txt, b.txt and c.txt in it. */
    private File clashingContainer() throws Exception {
        // The archive goes into its own subfolder so it can share the name data.zip with
        // clashingArchive's file without replacing it.
        File first = new File(in, "first");
        first.mkdir();
        File folders = new File(first, "data.zip");
        writeZip(folders, "d/", null);
        // The skip policy and a folder-only archive let this setup job complete; its container
        // name is read from the result.
        Map<?, ?> made = (Map<?, ?>) app.await(extract("setup", folders, "skip", null));
        File container = new File(out, (String) made.get("name"));
        for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
            write(container, name, "old " + name);
        }
        return container;
    }

    private File clashingArchive() throws Exception {
        // One folder entry plus three files whose names match the old files in the container.
        return zip("data.zip", "d/", null, "a.txt", "new a", "b.txt", "new b", "c.txt", "new c");
    }

    /**
     * Checks the exact sorted names, that each .txt still holds its old text, and that out has no
     * second container such as a renamed copy.
     */
    private void assertOldFilesOnly(File container, String... names) throws Exception {
        List<String> found = new ArrayList<>(Arrays.asList(container.list()));
        Collections.sort(found);
        assertEquals(Arrays.asList(names), found);
        for (String name : names) {
            if (name.endsWith(".txt")) {
                assertEquals("old " + name, new String(Files.readAllBytes(new File(container, name).toPath()), StandardCharsets.UTF_8));
            }
        }
        assertEquals(1, out.list().length);
    }

    private Map<?, ?> awaitConflict(String name) {
        // Waits for a conflict event naming that entry and returns it, including its conflictId.
        return (Map<?, ?>) app.awaitEvent(EVENTS, e -> e instanceof Map && "conflict".equals(((Map<?, ?>) e).get("status"))
                && name.equals(((Map<?, ?>) e).get("name")));
    }

    private List<Map<?, ?>> conflicts() {
        // Collects every conflict event recorded so far, in arrival order and across all jobs.
        List<Map<?, ?>> found = new ArrayList<>();
        for (Object event : app.events(EVENTS)) {
            if (event instanceof Map && "conflict".equals(((Map<?, ?>) event).get("status"))) {
                found.add((Map<?, ?>) event);
            }
        }
        return found;
    }

    private List<String> statuses(String taskId) {
        List<String> seen = new ArrayList<>();
        for (Object event : app.events(EVENTS)) {
            Map<?, ?> map = (Map<?, ?>) event;
            String status = (String) map.get("status");
            // Keeps this task's statuses, adding one only when it differs from the last kept, e.g.
            // extracting, extracting, saving gives [extracting, saving].
            if (taskId.equals(map.get("taskId")) && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(status))) {
                seen.add(status);
            }
        }
        return seen;
    }

    /**
     * policy and password are added only when non-null, so passing null tests the channel's
     * default; the destination is always the tree root of out.
     */
    private AppDriver.Reply extract(String taskId, File archive, String policy, String password) {
        Map<String, Object> arguments = args("taskId", taskId, "source", app.documentUri(archive).toString(), "destination", treeUri(out));
        if (policy != null) {
            arguments.put("policy", policy);
        }
        if (password != null) {
            arguments.put("password", password);
        }
        return app.send(CHANNEL, "extract", arguments);
    }

    private Map<?, ?> pickArchive(File archive) {
        AppDriver.Reply reply = app.send(CHANNEL, "pickArchive", null);
        app.pick(archive);
        return (Map<?, ?>) app.await(reply);
    }

    private String goneFolder() {
        // The encoded slash points the document id at a child "gone" of out, which is never
        // created.
        return treeUri(out).replace("document/out", "document/out%2Fgone");
    }

    private String treeUri(File directory) {
        // The tree and the document inside it use the same id, so the uri names the root of that
        // tree.
        String id = app.storage.getDocIdForFile(directory);
        return DocumentsContract.buildDocumentUriUsingTree(
                DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, id), id).toString();
    }

    private static File write(File directory, String name, String text) throws Exception {
        File file = new File(directory, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A zip in "in" of name/content pairs; a null content makes a folder entry. */
    private File zip(String name, String... entries) throws Exception {
        File file = new File(in, name);
        writeZip(file, entries);
        return file;
    }

    private static void writeZip(File file, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries are read in name/content pairs, so the array length must be even; names
            // ending in "/" are treated by ZipEntry as directories.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null) {
                    zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
    }

    private File lockedZip(String name) throws Exception {
        File file = new File(in, name);
        ZipParameters parameters = new ZipParameters();
        // One entry encrypted with AES under the password "secret".
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        parameters.setFileNameInZip("secret.txt");
        try (ZipFile zip = new ZipFile(file, "secret".toCharArray())) {
            zip.addStream(new ByteArrayInputStream("hidden".getBytes(StandardCharsets.UTF_8)), parameters);
        }
        return file;
    }

    /** A tar.gz of the folders x and z, or of one symbolic link. */
    private File tarGz(String name, boolean link) throws Exception {
        File file = new File(in, name);
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(file)))) {
            if (link) {
                // The link entry has no content and points to an absolute path; the folder entries
                // end in "/", which TarArchiveEntry treats as directories.
                TarArchiveEntry entry = new TarArchiveEntry("link", TarConstants.LF_SYMLINK);
                entry.setLinkName("/etc/passwd");
                tar.putArchiveEntry(entry);
                tar.closeArchiveEntry();
            } else {
                for (String folderName : new String[] {"x/", "z/"}) {
                    tar.putArchiveEntry(new TarArchiveEntry(folderName));
                    tar.closeArchiveEntry();
                }
            }
        }
        return file;
    }

    /** A RAR 4 archive holding one stored file; "flagged" sets the file header's encrypted flag. */
    private File rar(String name, boolean flagged) throws Exception {
        byte[] data = "hello rar\n".getBytes(StandardCharsets.UTF_8);
        byte[] fileName = "hello.txt".getBytes(StandardCharsets.UTF_8);
        CRC32 dataCrc = new CRC32();
        dataCrc.update(data);
        // The body size is 25 fixed bytes plus the name, matching the fields written in order:
        // 4+4+1+4+4+1+1+2+4; the data is stored uncompressed right after this block.
        ByteBuffer body = ByteBuffer.allocate(25 + fileName.length).order(ByteOrder.LITTLE_ENDIAN);
        body.putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) dataCrc.getValue()).putInt(0x5a000000)
                .put((byte) 20).put((byte) 0x30).putShort((short) fileName.length).putInt(0x20).put(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        bytes.write(rarBlock(0x73, 0, new byte[6]));
        // Only the flags argument differs between the flagged and plain archives.
        bytes.write(rarBlock(0x74, flagged ? 0x8004 : 0x8000, body.array()));
        bytes.write(data);
        bytes.write(new byte[] {(byte) 0xc4, 0x3d, 0x7b, 0x00, 0x40, 0x07, 0x00});
        File file = new File(in, name);
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    private static byte[] rarBlock(int type, int flags, byte[] body) {
        ByteBuffer header = ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // The size field, 7 plus the body length, covers the 2 CRC bytes and the 5 header bytes,
        // e.g. the 6-byte body above gives 13.
        header.put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
        CRC32 crc = new CRC32();
        crc.update(header.array());
        // The CRC covers type, flags, size and body, and only its low 16 bits are written before
        // them.
        return ByteBuffer.allocate(7 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) crc.getValue()).put(header.array()).array();
    }
}
