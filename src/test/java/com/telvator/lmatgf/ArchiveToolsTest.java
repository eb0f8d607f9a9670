package com.telvator.lmatgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import app.maintenance.CacheFlags;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Archive tools (sample/archive_tools): picking files, compressing them through the save picker, cancel, open. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveToolsTest {
    private static final String CHANNEL = "sample/archive_tools";
    private static final String EVENTS = "sample/archive_tools/events";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver app;
    private File in;
    private File out;

    @Before
    public void start() throws Exception {
        in = folder.newFolder("in");
        out = folder.newFolder("out");
        // A null log means the driver prints nothing.
        app = new AppDriver(folder.getRoot(), null);
    }

    @Test
    public void pickFilesListsEachFileOnceAndOneThatCannotBeReadAsUnnamed() throws Exception {
        File a = write("a.txt", "hello");
        File b = write("b.csv", "x,y\n1,2\n");

        AppDriver.Reply reply = app.send(CHANNEL, "pickFiles", null);
        // Four picks, with a repeated and a missing file, give three entries: a once, then b, then
        // the missing file.
        app.pick(a, b, a, new File(in, "gone.txt"));
        List<?> picked = (List<?>) app.await(reply);

        assertEquals(3, picked.size());
        Map<?, ?> first = (Map<?, ?>) picked.get(0);
        assertEquals(app.documentUri(a).toString(), first.get("uri"));
        assertEquals("a.txt", first.get("name"));
        assertEquals(5L, ((Number) first.get("size")).longValue());
        assertEquals("text/plain", first.get("mimeType"));
        assertEquals("b.csv", ((Map<?, ?>) picked.get(1)).get("name"));
        // The storage answers nothing for a missing document: default name, unknown size.
        Map<?, ?> gone = (Map<?, ?>) picked.get(2);
        // The missing document gets the default name, size -1 and the generic binary type.
        assertEquals("未命名文件", gone.get("name"));
        assertEquals(-1L, ((Number) gone.get("size")).longValue());
        assertEquals("application/octet-stream", gone.get("mimeType"));

        reply = app.send(CHANNEL, "pickFiles", null);
        app.cancelPicker();
        // A cancelled pick answers an empty list, not an error.
        assertEquals(List.of(), app.await(reply));
    }

    @Test
    public void compressesToZipAndAesZipAtTwoLevelsWithProgress() throws Exception {
        // Listening starts before any job, so progress events from the first compression are
        // captured.
        app.listen(EVENTS);
        List<File> sources = sources();

        Map<?, ?> fast = compress(sources, "fast.zip", "zip", "fast", null);
        assertEquals("application/zip", fast.get("mimeType"));
        assertEquals("fast.zip", fast.get("name"));
        assertEquals(new File(out, "fast.zip").length(), ((Number) fast.get("size")).longValue());
        assertEquals(expected(sources), readZip(new File(out, "fast.zip"), null, EncryptionMethod.NONE));
        // awaitEvent scans every event so far, so a "completed" event that came before the reply
        // is still found.
        Map<?, ?> completed = (Map<?, ?>) app.awaitEvent(EVENTS, e -> "completed".equals(((Map<?, ?>) e).get("status")));
        assertEquals(1.0, completed.get("progress"));
        assertEquals("fast.zip", completed.get("currentFileName"));
        assertTrue(app.events(EVENTS).stream().anyMatch(e -> "compressing".equals(((Map<?, ?>) e).get("status"))));

        compress(sources, "max.zip", "zip", "maximum", "s3cret!");
        assertEquals(expected(sources), readZip(new File(out, "max.zip"), "s3cret!", EncryptionMethod.AES));
        // The maximum level with AES must still come out smaller than fast, which the compressible
        // 40,000 word text makes likely.
        assertTrue(new File(out, "max.zip").length() < new File(out, "fast.zip").length());
    }

    @Test
    public void compressesTo7zAndTarGzAtTwoLevels() throws Exception {
        List<File> sources = sources();

        Map<?, ?> sevenZ = compress(sources, "fast.7z", "7z", "fast", null);
        assertEquals("application/x-7z-compressed", sevenZ.get("mimeType"));
        assertEquals(expected(sources), read7z(new File(out, "fast.7z"), null));
        compress(sources, "max.7z", "7z", "maximum", "pw7");
        assertEquals(expected(sources), read7z(new File(out, "max.7z"), "pw7"));

        // TAR.GZ has no encryption: the password is dropped.
        Map<?, ?> tar = compress(sources, "fast.tar.gz", "tarGzip", "fast", "ignored");
        assertEquals("application/gzip", tar.get("mimeType"));
        assertEquals(expected(sources), readTarGz(new File(out, "fast.tar.gz")));
        compress(sources, "max.tar.gz", "tarGzip", "maximum", null);
        assertEquals(expected(sources), readTarGz(new File(out, "max.tar.gz")));
        assertTrue(new File(out, "max.tar.gz").length() < new File(out, "fast.tar.gz").length());
    }

    @Test
    public void sameNamesGetNumberedEntryNames() throws Exception {
        File a1 = write("a.txt", "one");
        File a2 = write("sub/a.txt", "two");
        File a2named = write("a (2).txt", "three");
        File env1 = write(".env", "four");
        File env2 = write("sub/.env", "five");
        File blank = write("   ", "six");

        // An empty level string is still accepted.
        compress(List.of(a1, a2, a2named, env1, env2, blank), "names.zip", "zip", "", null);

        Map<String, String> entries = readZip(new File(out, "names.zip"), null, EncryptionMethod.NONE);
        // Traced: sub/a.txt collides with a.txt and becomes "a (2).txt". The file really named "a
        // (2).txt" then collides and gets "a (2) (2).txt". The second .env takes the suffix at the
        // end of its name, and the blank name "   " falls back to the default name.
        assertEquals(List.of("a.txt", "a (2).txt", "a (2) (2).txt", ".env", ".env (2)", "未命名文件"),
                new ArrayList<>(entries.keySet()));
        assertEquals(List.of("one", "two", "three", "four", "five", "six"), new ArrayList<>(entries.values()));
    }

    @Test
    public void outputThatIsOneOfTheSourcesIsRefusedAndLeftAlone() throws Exception {
        File a = write("a.txt", "keep me");
        File b = write("b.txt", "other");

        // The save picker is answered with the Uri of source a itself, named a.txt.
        AppDriver.Reply reply = app.send(CHANNEL, "startCompression", compressionArgs(List.of(a, b), "a.txt", "zip", "", null));
        answerSavePicker(app.documentUri(a));
        assertError("output_matches_input", reply);
        assertEquals("keep me", Files.readString(a.toPath()));

        // The refused request no longer blocks the next one.
        compress(List.of(a, b), "ok.zip", "zip", "", null);
        assertTrue(new File(out, "ok.zip").length() > 0);
    }

    @Test
    public void cancelStopsARunningCompressionAndRemovesTheArchive() throws Exception {
        app.listen(EVENTS);
        File big = new File(in, "big.bin");
        // 24 << 20 is 25,165,824 random bytes at the maximum 7z level, so the job is still running
        // when the cancel arrives. The seed makes the data the same on every run.
        byte[] data = new byte[24 << 20];
        new Random(7).nextBytes(data);
        Files.write(big.toPath(), data);

        AppDriver.Reply reply = app.send(CHANNEL, "startCompression", compressionArgs(List.of(big), "big.7z", "7z", "maximum", null));
        app.pick(out);
        app.awaitEvent(EVENTS, e -> "compressing".equals(((Map<?, ?>) e).get("status")));
        // cancelCompression answers null at once; the pending start call then answers {cancelled:
        // true}.
        assertNull(app.call(CHANNEL, "cancelCompression", null));

        assertEquals(Map.of("cancelled", true), app.await(reply));
        assertFalse(new File(out, "big.7z").exists());

        // The next job starts as not cancelled.
        compress(List.of(write("a.txt", "after")), "after.zip", "zip", "fast", null);
        assertEquals(Map.of("a.txt", "after"), readZip(new File(out, "after.zip"), null, EncryptionMethod.NONE));
    }

    @Test
    public void failedJobsAnswerTheirErrorAndRemoveTheCreatedDocument() throws Exception {
        File a = write("a.txt", "hello");

        // Over 2 GiB in all: refused before anything is read (a sparse file takes no room).
        File huge = new File(in, "huge.bin");
        try (RandomAccessFile file = new RandomAccessFile(huge, "rw")) {
            // (2L << 30) + 1 is 2,147,483,649 bytes, one byte over 2 GiB.
            file.setLength((2L << 30) + 1);
        }
        AppDriver.Reply reply = app.send(CHANNEL, "startCompression", compressionArgs(List.of(a, huge), "huge.zip", "zip", "", null));
        app.pick(out);
        assertError("size_limit_exceeded", reply);
        assertFalse(new File(out, "huge.zip").exists());

        // TAR needs every size first; a folder has none.
        File dir = folder.newFolder("in", "dir");
        reply = app.send(CHANNEL, "startCompression", compressionArgs(List.of(a, dir), "dir.tar.gz", "tarGzip", "", null));
        app.pick(out);
        assertError("unknown_file_size", reply);
        assertFalse(new File(out, "dir.tar.gz").exists());

        // A source deleted after the pick.
        File gone = write("gone.txt", "bye");
        List<String> uris = List.of(app.documentUri(a).toString(), app.documentUri(gone).toString());
        assertTrue(gone.delete());
        // The Uris were built while gone.txt still existed; they replace the empty list, so the
        // job meets a source that is no longer there.
        Map<String, Object> arguments = compressionArgs(List.of(), "gone.7z", "7z", "", null);
        arguments.put("fileUris", uris);
        reply = app.send(CHANNEL, "startCompression", arguments);
        app.pick(out);
        assertError("compression_failed", reply);
        assertFalse(new File(out, "gone.7z").exists());
    }

    @Test
    public void badRequestsAndRequestsWhileOneIsPendingAreRefused() throws Exception {
        File a = write("a.txt", "hello");
        // These two are refused before any picker opens, so nothing needs answering.
        assertError("no_files", app.send(CHANNEL, "startCompression", compressionArgs(List.of(), "x.zip", "zip", "", null)));
        assertError("unsupported_format", app.send(CHANNEL, "startCompression", compressionArgs(List.of(a), "x.rar", "rar", "", null)));

        // This request waits on its save picker, so the next start and pickFiles are refused.
        // Cancelling the picker then answers the pending request.
        AppDriver.Reply pending = app.send(CHANNEL, "startCompression", compressionArgs(List.of(a), "x.zip", "zip", "", null));
        assertError("operation_in_progress", app.send(CHANNEL, "startCompression", compressionArgs(List.of(a), "y.zip", "zip", "", null)));
        assertError("operation_in_progress", app.send(CHANNEL, "pickFiles", null));
        app.cancelPicker();
        assertEquals(Map.of("cancelled", true), app.await(pending));

        // CacheFlags.cleaning is static, so the finally block must reset it or later tests in the
        // same JVM would see it set.
        CacheFlags.cleaning.set(true);
        try {
            assertError("maintenance_busy", app.send(CHANNEL, "pickFiles", null));
            assertNull(app.call(CHANNEL, "cancelCompression", null));
        } finally {
            CacheFlags.cleaning.set(false);
        }

        // Closing the app answers a request still waiting for its save location.
        pending = app.send(CHANNEL, "startCompression", compressionArgs(List.of(a), "x.zip", "zip", "", null));
        app.idleUntil(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null, "save picker");
        // Tearing down the activity while the save picker is still open answers the pending
        // request as cancelled.
        app.controller.pause().stop().destroy();
        assertEquals(Map.of("cancelled", true), app.await(pending));
    }

    @Test
    public void openDocumentStartsAViewerForTheUri() throws Exception {
        Uri document = app.documentUri(write("a.zip", "zip"));
        assertEquals(true, app.call(CHANNEL, "openDocument", Map.of("uri", document.toString(), "mimeType", "application/zip")));
        Intent viewer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(document, viewer.getData());
        assertEquals("application/zip", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertEquals(true, app.call(CHANNEL, "openDocument", Map.of("uri", document.toString())));
        assertEquals("*/*", shadowOf(app.activity).getNextStartedActivity().getType());
        assertEquals(false, app.call(CHANNEL, "openDocument", Map.of("uri", "")));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    // Five files, one compressible text, one random, one picked twice.
    private List<File> sources() throws Exception {
        StringBuilder text = new StringBuilder();
        // The text is generated before the noise from the same seeded Random, so both are the same
        // on every run as long as this order is kept.
        Random random = new Random(3);
        for (int i = 0; i < 40_000; i++) {
            text.append("word").append(random.nextInt(100)).append(' ');
        }
        byte[] noise = new byte[100_000];
        random.nextBytes(noise);
        File bin = new File(in, "b.bin");
        Files.write(bin.toPath(), noise);
        File a = write("a.txt", "hello archive");
        // a is listed twice, so expected() names its second copy "a (2).txt".
        return List.of(a, write("text.txt", text.toString()), bin, a, write("数据.csv", "x,y\n"));
    }

    // Entry name -> content, as the archive should hold them (a repeated name gets " (2)").
    private static Map<String, String> expected(List<File> sources) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        for (File file : sources) {
            String name = file.getName();
            // Handles one repeat only, and the name must contain a dot; without one, lastIndexOf
            // returns -1 and substring throws.
            if (entries.containsKey(name)) {
                int dot = name.lastIndexOf('.');
                name = name.substring(0, dot) + " (2)" + name.substring(dot);
            }
            entries.put(name, text(Files.readAllBytes(file.toPath())));
        }
        return entries;
    }

    private Map<?, ?> compress(List<File> sources, String name, String format, String level, String password) {
        AppDriver.Reply reply = app.send(CHANNEL, "startCompression", compressionArgs(sources, name, format, level, password));
        // The save picker is answered with the out folder, and the archive is then found there
        // under outputName.
        app.pick(out);
        return (Map<?, ?>) app.await(reply);
    }

    private Map<String, Object> compressionArgs(List<File> sources, String name, String format, String level, String password) {
        List<String> uris = new ArrayList<>();
        for (File file : sources) {
            uris.add(app.documentUri(file).toString());
        }
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("fileUris", uris);
        arguments.put("outputName", name);
        arguments.put("archiveFormat", format);
        arguments.put("compressionLevel", level);
        // A null password is stored as a null value, which HashMap allows.
        arguments.put("password", password);
        return arguments;
    }

    private void answerSavePicker(Uri chosen) {
        app.idleUntil(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null, "save picker");
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        // The save picker must use this exact request code.
        assertEquals(4102, request.requestCode);
        // The grant flags mirror what a real picker returns for a chosen document.
        Intent answer = new Intent().setData(chosen)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    private void assertError(String code, AppDriver.Reply reply) {
        assertEquals(code, app.awaitError(reply).code);
    }

    private File write(String path, String content) throws Exception {
        File file = new File(in, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static String text(byte[] bytes) {
        // ISO-8859-1 maps each byte to one char, so even random binary content compares byte for
        // byte.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> readZip(File archive, String password, EncryptionMethod encryption) throws Exception {
        // LinkedHashMap keeps the entries in archive order, which the entry name test compares as
        // a list.
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(archive)) {
            if (password != null) {
                zip.setPassword(password.toCharArray());
            }
            for (FileHeader header : zip.getFileHeaders()) {
                // Every entry must use the given encryption, and AES entries must use 256-bit
                // keys.
                assertEquals(encryption, header.getEncryptionMethod());
                if (encryption == EncryptionMethod.AES) {
                    assertEquals(AesKeyStrength.KEY_STRENGTH_256, header.getAesExtraDataRecord().getAesKeyStrength());
                }
                try (var input = zip.getInputStream(header)) {
                    entries.put(header.getFileName(), text(input.readAllBytes()));
                }
            }
        }
        return entries;
    }

    private static Map<String, String> read7z(File archive, String password) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        SevenZFile.Builder builder = SevenZFile.builder().setFile(archive);
        if (password != null) {
            builder.setPassword(password.toCharArray());
        }
        try (SevenZFile sevenZ = builder.get()) {
            for (SevenZArchiveEntry entry = sevenZ.getNextEntry(); entry != null; entry = sevenZ.getNextEntry()) {
                entries.put(entry.getName(), text(sevenZ.getInputStream(entry).readAllBytes()));
            }
        }
        // A second open without the password must fail when the first entry is read. fail() throws
        // AssertionError, which is not an IOException, so it escapes the catch.
        if (password != null) {
            try (SevenZFile locked = SevenZFile.builder().setFile(archive).get()) {
                locked.getInputStream(locked.getNextEntry()).readAllBytes();
                fail("7z opened without its password");
            } catch (IOException expected) {
                // PasswordRequiredException
            }
        }
        return entries;
    }

    private static Map<String, String> readTarGz(File archive) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(archive)))) {
            for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                // readAllBytes on the tar stream reads only the current entry's data.
                entries.put(entry.getName(), text(tar.readAllBytes()));
            }
        }
        return entries;
    }
}
