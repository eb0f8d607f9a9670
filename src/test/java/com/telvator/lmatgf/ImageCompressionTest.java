/*
 * Drives the image compression plugin end to end through an AppDriver that stands in for the Dart
 * side: each test builds input images in a temporary "in" folder, answers the app's pickers with
 * them, then sends method-channel calls and checks the replies, the written files in "out" and the
 * progress events. The helpers hand-craft byte-level inputs, namely a one-colour lossless WebP, an
 * EXIF-turned JPEG, an APNG and an animated WebP, so that the app's format and animation checks
 * can be reached without real encoders. A fake media-store provider lets deleteOriginals meet
 * photos it may not delete itself. Every test gets a fresh folder and driver, and pickers must be
 * answered only after the call that opens them has been sent.
 */
package com.telvator.lmatgf;

import static com.telvator.lmatgf.AppDriver.args;
import static com.telvator.lmatgf.AppDriver.holdWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import app.task.ImageCompressionPlugin;
import io.flutter.plugin.common.FlutterException;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Image compression (examplevendor/image_compression), through MainActivity and its channel. Runs in
 * Robolectric's default graphics mode, where JPEG and PNG are really encoded and decoded (ImageIO)
 * but WebP is not: there the WebP checks hold to what the app reports and writes, not to real WebP
 * pixels (the native graphics mode that would decode WebP has no Linux Arm build).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCompressionTest {
    /**
     * Method channel that every call in these tests goes through; events arrive on a separate
     * stream channel whose name is derived from it.
     */
    private static final String CHANNEL = "examplevendor/image_compression";
    private static final String EVENTS = CHANNEL + "/events";

    /**
     * Gives each test fresh "in" and "out" folders under a new root, so that file counts in "out"
     * start at zero.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Folder that holds the generated source images handed to the pickers.
     */
    private File in;
    /**
     * Output folder that is handed to the directory picker and that every compress call writes
     * into.
     */
    private File out;
    private AppDriver app;

    /**
     * Listening on the event channel before any call is made is what lets events() see progress
     * for every task a test runs.
     */
    @Before
    public void start() throws Exception {
        in = folder.newFolder("in");
        out = folder.newFolder("out");
        app = new AppDriver(folder.getRoot(), null);
        app.listen(EVENTS);
    }

    // ---- input files

    private File image(String name, int width, int height) throws Exception {
        // The extension picks both the ImageIO writer and the pixel type: PNGs get ARGB so that
        // the translucent gradient end keeps an alpha channel, while JPEGs get RGB because the
        // JPEG writer takes no alpha.
        File file = new File(in, name);
        String format = name.endsWith(".png") ? "png" : "jpg";
        BufferedImage image = new BufferedImage(width, height, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.RED, width, height, new Color(0, 0, 255, 160)));
        g.fillRect(0, 0, width, height);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        // ImageIO really encodes the file, so sizes and decoding later in the tests work on
        // genuine JPEG and PNG data.
        ImageIO.write(image, format, file);
        return file;
    }

    /** A lossless WebP of one colour: VP8L with five one-symbol prefix codes, so no pixel bits. */
    private File webp(String name, int width, int height) throws Exception {
        // Header fields in VP8L bit order as {value, bit width}: signature byte, width-1 and
        // height-1 in 14 bits each, alpha flag, 3-bit version, then three 0 bits for no transform,
        // no colour cache and no meta prefix codes.
        long[][] fields = {{0x2f, 8}, {width - 1, 14}, {height - 1, 14}, {0, 1}, {0, 3}, {0, 1}, {0, 1}, {0, 1}};
        List<long[]> all = new ArrayList<>(Arrays.asList(fields));
        // Each of the five prefix codes is written as a simple code (1), holding one symbol (0),
        // stored in 8 bits (1), followed by that symbol; a code with one symbol spends zero bits
        // per pixel, so no image data follows.
        for (int symbol : new int[] {120, 30, 200, 255, 0}) {
            all.addAll(Arrays.asList(new long[] {1, 1}, new long[] {0, 1}, new long[] {1, 1}, new long[] {symbol, 8}));
        }
        BigInteger bits = BigInteger.ZERO;
        int count = 0;
        for (long[] field : all) {
            // Fields are packed least significant bit first into one growing integer; masking
            // keeps width-1 and height-1 within their 14 bits.
            bits = bits.or(BigInteger.valueOf(field[0] & ((1L << field[1]) - 1)).shiftLeft(count));
            count += (int) field[1];
        }
        // Rounds up to whole bytes: the fields add up to 43 header bits plus 5 × 11 code bits, 98
        // in all, which gives 13 bytes.
        byte[] data = new byte[(count + 7) / 8];
        for (int i = 0; i < data.length; i++) {
            // byteValue keeps the low 8 bits of each shifted value, which yields the packed bits
            // in little-endian byte order.
            data[i] = bits.shiftRight(8 * i).byteValue();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("RIFF".getBytes());
        // The RIFF size counts "WEBP", the 8-byte chunk header, the data and the pad byte; for 13
        // data bytes that is 4 + 8 + 13 + 1 = 26.
        writeLe(bytes, 4 + 8 + data.length + (data.length & 1));
        bytes.write("WEBPVP8L".getBytes());
        writeLe(bytes, data.length);
        bytes.write(data);
        // RIFF chunks must have an even length, so an odd data length gets one zero byte that the
        // chunk size does not count.
        if ((data.length & 1) != 0) {
            bytes.write(0);
        }
        File file = new File(in, name);
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /**
     * Writes a 32-bit value little-endian, as RIFF requires; ByteArrayOutputStream.write(int)
     * keeps only the low 8 bits of each shifted value.
     */
    private static void writeLe(ByteArrayOutputStream bytes, int value) {
        for (int i = 0; i < 4; i++) {
            bytes.write(value >>> (8 * i));
        }
    }

    /** A JPEG whose EXIF orientation says how to turn it. */
    private File turnedJpeg(String name, int width, int height, int orientation) throws Exception {
        File file = image(name, width, height);
        // The plain JPEG from image() is read back so that an APP1 segment can be spliced in right
        // after its 2-byte start marker.
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // A big-endian TIFF block: "MM", 42, the first IFD at offset 8, one entry for tag 0x0112
        // of type SHORT and count 1 with the orientation in its value field, then a zero next-IFD
        // offset.
        byte[] tiff = {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        // The APP1 length counts its own 2 bytes, the 6-byte "Exif\0\0" header and the 26-byte
        // TIFF block, 34 in all.
        int length = 2 + 6 + tiff.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(jpeg, 0, 2);
        bytes.write(new byte[] {(byte) 0xff, (byte) 0xe1, (byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0});
        bytes.write(tiff);
        // The rest of the original JPEG follows unchanged, so pixel data and size stay those of
        // image().
        bytes.write(jpeg, 2, jpeg.length - 2);
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /** A PNG with an acTL chunk after IHDR: an animated PNG. */
    private File apng(String name) throws Exception {
        File file = image(name, 60, 40);
        // Byte 33 is where the 8-byte signature and the 25-byte IHDR chunk end, and acTL has to
        // sit between IHDR and the image data.
        byte[] png = Files.readAllBytes(file.toPath());
        // acTL type plus 8 data bytes: two frames and zero plays. The CRC is taken over type and
        // data, as PNG chunks require.
        byte[] chunk = {'a', 'c', 'T', 'L', 0, 0, 0, 2, 0, 0, 0, 0};
        CRC32 crc = new CRC32();
        crc.update(chunk);
        long value = crc.getValue();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(png, 0, 33);
        // Chunk length 8 counts only the data bytes, not the type or the CRC.
        bytes.write(new byte[] {0, 0, 0, 8});
        bytes.write(chunk);
        bytes.write(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
        bytes.write(png, 33, png.length - 33);
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /** A WebP whose VP8X chunk has the animation flag. */
    private File animatedWebp(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("RIFF".getBytes());
        // The RIFF size is "WEBP" plus an 18-byte VP8X chunk (8-byte header and 10 data bytes); no
        // image chunk follows, so only the header flag can mark the file as animated.
        writeLe(bytes, 4 + 18);
        bytes.write("WEBPVP8X".getBytes());
        writeLe(bytes, 10);
        // Flags byte 2 sets the animation bit; the two 24-bit fields that follow store canvas
        // width-1 and height-1 as 9, giving 10 × 10.
        bytes.write(new byte[] {2, 0, 0, 0, 9, 0, 0, 9, 0, 0});
        File file = new File(in, name);
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    // ---- the Dart side

    @SuppressWarnings("unchecked")
    private Map<String, Object> pickImages(File... files) {
        // The call is sent before the picker is answered because the plugin opens the picker while
        // handling it; await then returns the import result with its "added" and "rejected" lists.
        AppDriver.Reply reply = app.send(CHANNEL, "pickImages", null);
        app.pick(files);
        return (Map<String, Object>) app.await(reply);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return (List<Map<String, Object>>) value;
    }

    private List<String> pickIds(File... files) {
        List<String> ids = new ArrayList<>();
        // Keeps only the ids of images that were added, in pick order, so rejected files never
        // appear in the returned list.
        for (Map<String, Object> added : list(pickImages(files).get("added"))) {
            ids.add((String) added.get("id"));
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private String pickFolder() {
        // Answering the directory picker with "out" makes the returned tree URI the destination
        // for later compress calls.
        AppDriver.Reply reply = app.send(CHANNEL, "pickDirectory", null);
        app.pick(out);
        return (String) ((Map<String, Object>) app.await(reply)).get("uri");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Map<String, Object> arguments) {
        return (Map<String, Object>) app.call(CHANNEL, method, arguments);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> events(AppDriver app, String taskId) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object event : app.events(EVENTS)) {
            if (event instanceof Map && taskId.equals(((Map<?, ?>) event).get("taskId"))) {
                found.add((Map<String, Object>) event);
            }
        }
        return found;
    }

    private static int[] decodedSize(File file) {
        // inJustDecodeBounds reads only the header dimensions without decoding pixels, so the
        // check compares reported sizes with what the written file declares.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        return new int[] {bounds.outWidth, bounds.outHeight};
    }

    /** The system's media store as far as deleteOriginals reaches it: photos only the user may let the app delete. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Folder whose files stand for the media rows; the last path segment of each content URI
         * names a file in it.
         */
        File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers every query with one row holding the display name and byte size of the file
            // named by the URI, whatever the projection or selection.
            File file = new File(dir, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read only, so the app can read the photo but cannot change it through this
            // provider.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Direct deletes always fail, which forces the app into the system delete prompt
            // instead of removing the file itself.
            throw new SecurityException("owned by another app");
        }

        /** MediaStore.createDeleteRequest: the system's delete prompt. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any provider call answers with an immutable PendingIntent under "result"; the app is
            // expected to launch it as the delete prompt, and tests watch for it as an
            // intent-sender request.
            Bundle reply = new Bundle();
            reply.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                    new Intent("android.provider.action.DELETE_MEDIA"), PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Photos from the media store (content://media/...), picked through the photo picker. */
    private List<String> pickMedia(File media, String... names) {
        MediaStoreProvider provider = new MediaStoreProvider();
        provider.dir = media;
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        ContentProviderController.of(provider).create(info);
        AppDriver.Reply reply = app.send(CHANNEL, "pickImages", null);
        // The result can only be delivered after the plugin has started the picker activity, so
        // the looper runs until that start is recorded.
        app.idleUntil(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null, "the picker");
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        ClipData clip = null;
        // One ClipData item per name, so the picker answers with several URIs at once, as a
        // multi-select photo picker does; with no names the clip stays null.
        for (String name : names) {
            ClipData.Item item = new ClipData.Item(Uri.parse("content://media/external/images/media/" + name));
            if (clip == null) {
                clip = new ClipData(null, new String[] {"image/*"}, item);
            } else {
                clip.addItem(item);
            }
        }
        Intent answer = new Intent();
        answer.setClipData(clip);
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        @SuppressWarnings("unchecked")
        Map<String, Object> picked = (Map<String, Object>) app.await(reply);
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> added : list(picked.get("added"))) {
            ids.add((String) added.get("id"));
        }
        return ids;
    }

    // ---- one test a job

    @Test
    public void pickImagesTakesJpgPngAndWebpAndRejectsANonImageThenPickDirectoryGivesTheFolder() throws Exception {
        File photo = image("photo.jpg", 640, 480);
        // A .jpg name over text content checks that format comes from the contents and not the
        // extension.
        File notes = new File(in, "notes.jpg");
        Files.write(notes.toPath(), "shopping list, not a picture".getBytes());

        // Only the three real images are added, in pick order; the text file lands in "rejected"
        // with a message naming it.
        Map<String, Object> picked = pickImages(photo, image("drawing.png", 300, 500), webp("sticker.webp", 400, 200), notes);

        List<Map<String, Object>> added = list(picked.get("added"));
        assertEquals(3, added.size());
        assertEquals(Arrays.asList("photo.jpg", "drawing.png", "sticker.webp"),
                Arrays.asList(added.get(0).get("name"), added.get(1).get("name"), added.get(2).get("name")));
        assertEquals(Arrays.asList("jpg", "png", "webp"),
                Arrays.asList(added.get(0).get("format"), added.get(1).get("format"), added.get(2).get("format")));
        assertEquals(Arrays.asList(640, 480, 300, 500), Arrays.asList(added.get(0).get("width"), added.get(0).get("height"),
                added.get(1).get("width"), added.get(1).get("height")));
        // The "path" is a cached copy of the original; equal lengths show it holds the whole file.
        assertEquals(photo.length(), new File((String) added.get(0).get("path")).length());
        assertEquals(Collections.singletonList("notes.jpg：请选择 JPG、PNG 或静态 WebP 图片"), picked.get("rejected"));

        AppDriver.Reply reply = app.send(CHANNEL, "pickDirectory", null);
        app.pick(out);
        @SuppressWarnings("unchecked")
        Map<String, Object> directory = (Map<String, Object>) app.await(reply);
        // The directory comes back as a document tree URI ending in the chosen folder's own
        // document, not as a plain file path.
        assertEquals("content://com.android.externalstorage.documents/tree/out/document/out", directory.get("uri"));
        assertEquals("vnd.android.document/directory", directory.get("mimeType"));
    }

    @Test
    public void estimateThenCompressToEachFormatAtTwoQualitiesWithinTheLongestEdge() throws Exception {
        List<String> ids = pickIds(image("photo.jpg", 640, 480), image("drawing.png", 300, 500), webp("sticker.webp", 400, 200));
        String directory = pickFolder();

        // Estimating with a 200-pixel longest edge scales 640×480 to 200×150 and 300×500 to
        // 120×200, keeping aspect ratio, and writes nothing to "out".
        Map<String, Object> estimate = call("estimate", args("ids", ids, "format", "jpg", "quality", 90, "edge", 200, "taskId", "e"));
        List<Map<String, Object>> estimated = list(estimate.get("files"));
        assertEquals(Arrays.asList(200, 150, 120, 200), Arrays.asList(estimated.get(0).get("width"), estimated.get(0).get("height"),
                estimated.get(1).get("width"), estimated.get(1).get("height")));
        assertEquals(0, out.list().length);
        List<Map<String, Object>> estimateEvents = events(app, "e");
        assertEquals("compressing", estimateEvents.get(estimateEvents.size() - 1).get("phase"));
        // The last progress event of the estimate has reached all three images.
        assertEquals(3, estimateEvents.get(estimateEvents.size() - 1).get("done"));

        Map<String, Long> jpgSizes = new HashMap<>();
        // Six compress runs, three formats at quality 90 and 30, each over the same three images
        // into the same folder.
        for (String format : new String[] {"jpg", "png", "webp"}) {
            for (int quality : new int[] {90, 30}) {
                String taskId = format + quality;
                Map<String, Object> done = call("compress",
                        args("ids", ids, "format", format, "quality", quality, "edge", 200, "directory", directory, "taskId", taskId));
                assertEquals(Collections.emptyList(), done.get("failures"));
                List<Map<String, Object>> files = list(done.get("files"));
                assertEquals(3, files.size());
                for (Map<String, Object> file : files) {
                    File written = new File(out, (String) file.get("name"));
                    assertEquals(format, file.get("format"));
                    // The reported size must match the file that was actually written, and the
                    // decoded bounds must match the reported width and height.
                    assertEquals(written.length(), ((Number) file.get("size")).longValue());
                    int[] size = decodedSize(written);
                    assertEquals(Arrays.asList(file.get("width"), file.get("height")), Arrays.asList(size[0], size[1]));
                    assertTrue(Math.max(size[0], size[1]) <= 200);
                }
                assertEquals(Arrays.asList(200, 150, 120, 200), Arrays.asList(files.get(0).get("width"), files.get(0).get("height"),
                        files.get(1).get("width"), files.get(1).get("height")));
                // Output names take the source name plus a "_压缩" suffix, so later runs with the
                // same name need a counter.
                assertTrue((String) files.get(0).get("name"), ((String) files.get(0).get("name")).startsWith("photo_压缩"));
                if (format.equals("jpg")) {
                    jpgSizes.put(taskId, ((Number) files.get(0).get("size")).longValue());
                }
                List<Map<String, Object>> progress = events(app, taskId);
                // Each image yields exactly one "saving" event per task, so three per run.
                assertEquals(3, progress.stream().filter(e -> e.get("phase").equals("saving")).count());
                Map<String, Object> last = progress.get(progress.size() - 1);
                // The final event carries done equal to total and the last image's name, so a UI
                // can show completion from it alone.
                assertEquals(Arrays.asList("compressing", 3, 3, "sticker.webp"),
                        Arrays.asList(last.get("phase"), last.get("done"), last.get("total"), last.get("name")));
            }
        }
        // Only JPEG sizes are compared, as a lower quality really shrinks real JPEG output; WebP
        // is not truly encoded here.
        assertTrue(jpgSizes.toString(), jpgSizes.get("jpg30") < jpgSizes.get("jpg90"));
        // Six runs times three images give 18 files; same-named outputs get " (1)" and onward
        // instead of overwriting.
        assertEquals(18, out.list().length);
        assertTrue(new File(out, "photo_压缩 (1).jpg").exists());
    }

    @Test
    public void removeDropsTheImageAndItsCachedCopy() throws Exception {
        Map<String, Object> picked = pickImages(image("photo.jpg", 64, 48), image("drawing.png", 30, 50));
        List<Map<String, Object>> added = list(picked.get("added"));
        String removed = (String) added.get(0).get("id");

        // remove answers null on success, and afterwards the id no longer resolves while the other
        // image still does.
        assertNull(app.call(CHANNEL, "remove", args("id", removed)));

        // Removing an image also deletes its cached copy.
        assertFalse(new File((String) added.get(0).get("path")).exists());
        assertEquals("所选图片已失效，请重新选择", app.callError(CHANNEL, "estimate", args("ids", Collections.singletonList(removed))).getMessage());
        assertEquals(1, list(call("estimate", args("ids", Collections.singletonList(added.get(1).get("id")))).get("files")).size());
    }

    @Test
    public void openShowsTheSavedImageAndReportsAMissingOne() throws Exception {
        List<String> ids = pickIds(image("photo.jpg", 64, 48));
        Map<String, Object> done = call("compress", args("ids", ids, "format", "png", "directory", pickFolder(), "taskId", "t"));
        String uri = (String) list(done.get("files")).get(0).get("uri");

        // open answers true and starts a viewer with the saved document URI and its MIME type.
        assertEquals(true, app.call(CHANNEL, "open", args("uri", uri)));
        Intent shown = null;
        // Earlier pickers also started activities, so the loop drains them all and keeps the last
        // ACTION_VIEW intent.
        for (Intent next; (next = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
            shown = Intent.ACTION_VIEW.equals(next.getAction()) ? next : shown;
        }
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals(Uri.parse(uri), shown.getData());
        assertEquals("image/png", shown.getType());

        // Deleting the output makes the same URI point at nothing, so a second open must fail.
        assertTrue(new File(out, "photo_压缩.png").delete());
        // The message of missing_file is a blank "" in the code.
        assertEquals("missing_file", app.callError(CHANNEL, "open", args("uri", uri)).code);
    }

    @Test
    public void deleteOriginalsDeletesTheOriginalsOfSavedOutputsOnly() throws Exception {
        File photo = image("photo.jpg", 64, 48);
        File drawing = image("drawing.png", 30, 50);
        File sticker = webp("sticker.webp", 40, 20);
        List<String> ids = pickIds(photo, drawing, sticker);
        // Only the first two images are compressed, so the WebP has no saved output.
        call("compress", args("ids", new ArrayList<>(ids.subList(0, 2)), "format", "jpg", "directory", pickFolder(), "taskId", "t"));

        Map<String, Object> result = call("deleteOriginals", args("ids", ids));

        // Only originals with a saved output are deleted; the WebP is neither deleted nor listed
        // as retained, and the outputs in "out" stay.
        assertEquals(new ArrayList<>(ids.subList(0, 2)), result.get("deleted"));
        assertEquals(Collections.emptyList(), result.get("retained"));
        assertFalse(photo.exists());
        assertFalse(drawing.exists());
        assertTrue(sticker.exists());
        assertEquals(2, out.list().length);
        // Deleting an original also drops it from the held images, so its id no longer resolves.
        assertEquals("所选图片已失效，请重新选择", app.callError(CHANNEL, "estimate", args("ids", new ArrayList<>(ids.subList(0, 1)))).getMessage());
    }

    @Test
    public void deleteOriginalsAsksTheSystemThrough4603ForMediaTheAppDoesNotOwn() throws Exception {
        File media = folder.newFolder("media");
        image("1001", 64, 48).renameTo(new File(media, "1001"));
        image("1002", 48, 64).renameTo(new File(media, "1002"));
        List<String> ids = pickMedia(media, "1001", "1002");
        call("compress", args("ids", ids, "format", "webp", "directory", pickFolder(), "taskId", "t"));
        ShadowActivity activity = shadowOf(app.activity);

        // Sent without waiting, because the reply comes only after the user answers each system
        // delete prompt.
        AppDriver.Reply reply = app.send(CHANNEL, "deleteOriginals", args("ids", ids));
        app.idleUntil(() -> activity.getLastIntentSenderRequest() != null, "the delete prompt");
        ShadowActivity.IntentSenderRequest first = activity.getLastIntentSenderRequest();
        // The app launches one delete prompt per photo with request code 4603 and waits for its
        // result before going on.
        assertEquals(4603, first.requestCode);
        // The user allows it: the system deletes the photo.
        assertTrue(new File(media, "1001").delete());
        // The file is removed by the test before the result comes in, standing for the system
        // carrying out the allowed delete.
        activity.callOnActivityResult(4603, Activity.RESULT_OK, null);
        // The next prompt counts as opened once a different intent-sender request is recorded.
        app.idleUntil(() -> activity.getLastIntentSenderRequest() != first, "the second delete prompt");
        // The user refuses the second one.
        activity.callOnActivityResult(4603, Activity.RESULT_CANCELED, null);

        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) app.await(reply);
        assertEquals(new ArrayList<>(ids.subList(0, 1)), result.get("deleted"));
        assertEquals(Collections.singletonList("1002：已取消删除授权，原图保留"), result.get("retained"));
        // A refused prompt keeps the photo and lists it as retained with the media id as its name.
        assertTrue(new File(media, "1002").exists());
    }

    @Test
    public void cancelStopsOnlyTheTaskItNames() throws Exception {
        List<String> ids = pickIds(image("photo.jpg", 64, 48));
        String directory = pickFolder();
        // The first pass cancels a task with another id and must leave "t" running; the second
        // names "t" itself.
        for (String named : new String[] {"other", "t"}) {
            // Holding the worker keeps compress queued, so cancel always arrives before the task
            // starts.
            CountDownLatch latch = holdWorker(ImageCompressionPlugin.Companion.getExecutor());
            AppDriver.Reply reply;
            try {
                reply = app.send(CHANNEL, "compress", args("ids", ids, "format", "jpg", "directory", directory, "taskId", "t"));
                assertNull(app.call(CHANNEL, "cancel", args("taskId", named)));
            } finally {
                // Releasing in finally keeps a failed assertion from leaving the executor blocked
                // for later tests.
                latch.countDown();
            }
            if (named.equals("other")) {
                assertEquals(1, ((List<?>) ((Map<?, ?>) app.await(reply)).get("files")).size());
            } else {
                try {
                    app.await(reply);
                    // Reaching here means the cancelled task still replied with a result.
                    throw new AssertionError("not cancelled");
                } catch (FlutterException e) {
                    assertEquals("cancelled", e.code);
                    assertEquals("操作已取消", e.getMessage());
                }
            }
        }
        // Only the uncancelled pass wrote a file, so a cancelled task writes nothing to "out".
        assertEquals(1, out.list().length);
    }

    @Test
    public void releaseForgetsEveryImage() throws Exception {
        Map<String, Object> picked = pickImages(image("photo.jpg", 64, 48));
        Map<String, Object> added = list(picked.get("added")).get(0);

        // release answers null and drops all held images and their cached copies, so old ids fail
        // with compression_failed.
        assertNull(app.call(CHANNEL, "release", null));

        FlutterException refused = app.callError(CHANNEL, "estimate", args("ids", Collections.singletonList(added.get("id"))));
        assertEquals("compression_failed", refused.code);
        assertEquals("所选图片已失效，请重新选择", refused.getMessage());
        assertFalse(new File((String) added.get("path")).exists());
    }

    // ---- rules, branches and error paths

    @Test
    public void pickingRejectsAnimationsRepeatsAndTooManyAndTheFolderMustBeAFolder() throws Exception {
        File photo = image("photo.jpg", 16, 12);
        // Animated PNG and animated WebP are refused by their acTL chunk and VP8X flag, while the
        // still JPEG is added.
        Map<String, Object> picked = pickImages(photo, apng("moving.png"), animatedWebp("moving.webp"));
        assertEquals(1, list(picked.get("added")).size());
        assertEquals(Arrays.asList("moving.png：暂不支持 APNG 动画，请选择静态图片", "moving.webp：暂不支持动画 WebP，请选择静态图片"),
                picked.get("rejected"));

        // The same document again is not added twice.
        assertEquals(Collections.singletonList("所选图片：已添加此图片"), pickImages(photo).get("rejected"));

        // At most 20 items a pick, and 20 images held.
        File[] many = new File[21];
        for (int i = 0; i < many.length; i++) {
            many[i] = image("small" + i + ".jpg", 8, 8);
        }
        // Twenty-one items exceed the per-pick limit, and the whole pick fails rather than taking
        // the first twenty.
        AppDriver.Reply reply = app.send(CHANNEL, "pickImages", null);
        app.pick(many);
        try {
            app.await(reply);
            throw new AssertionError("21 items were taken");
        } catch (FlutterException e) {
            assertEquals("import_failed", e.code);
            assertEquals("每次最多选择 20 张图片", e.getMessage());
        }
        // Twenty items fit one pick, but one image is already held, so 19 are added before the
        // 20-image total is reached and the last is rejected.
        Map<String, Object> full = pickImages(Arrays.copyOf(many, 20));
        assertEquals(19, list(full.get("added")).size());
        assertEquals(Collections.singletonList("所选图片：最多添加 20 张图片"), full.get("rejected"));

        // A cancelled picker answers null and leaves the plugin free.
        reply = app.send(CHANNEL, "pickDirectory", null);
        // Cancelling the picker answers null instead of an error, and the next pickDirectory call
        // still works.
        app.cancelPicker();
        assertNull(app.await(reply));

        // A file is no output folder.
        reply = app.send(CHANNEL, "pickDirectory", null);
        // A file picked as the output folder is refused with import_failed.
        app.pick(photo);
        try {
            app.await(reply);
            throw new AssertionError("a file was taken as the folder");
        } catch (FlutterException e) {
            assertEquals("import_failed", e.code);
            assertEquals("请选择可写的输出文件夹", e.getMessage());
        }
    }

    @Test
    public void exifOrientationTurnsTheImageBeforeTheLongestEdgeApplies() throws Exception {
        // Orientation 6 calls for a quarter turn, so the reported size already swaps to 480 × 640.
        Map<String, Object> added = list(pickImages(turnedJpeg("turned.jpg", 640, 480, 6)).get("added")).get(0);
        assertEquals(Arrays.asList(480, 640), Arrays.asList(added.get("width"), added.get("height")));

        // The edge applies after turning, so 480 × 640 within 320 becomes 240 × 320 and the
        // written PNG really has that shape.
        Map<String, Object> done = call("compress", args("ids", Collections.singletonList(added.get("id")), "format", "png",
                "edge", 320, "directory", pickFolder(), "taskId", "t"));

        Map<String, Object> file = list(done.get("files")).get(0);
        assertEquals(Arrays.asList(240, 320), Arrays.asList(file.get("width"), file.get("height")));
        int[] size = decodedSize(new File(out, (String) file.get("name")));
        assertEquals(Arrays.asList(240, 320), Arrays.asList(size[0], size[1]));
    }

    @Test
    public void badSettingsFailEachImageAndBadSelectionsFailTheCall() throws Exception {
        List<String> ids = pickIds(image("photo.jpg", 64, 48));

        // A longest edge above the image's size keeps the size.
        Map<String, Object> kept = list(call("estimate", args("ids", ids, "edge", 5000)).get("files")).get(0);
        assertEquals(Arrays.asList(64, 48), Arrays.asList(kept.get("width"), kept.get("height")));

        // Rows of format, quality, edge and expected message: qualities 0 and 101 and edge -1 are
        // out of range, and gif is no output format.
        Object[][] settings = {{"jpg", 0, 0, "图片压缩参数无效"}, {"jpg", 101, 0, "图片压缩参数无效"},
            {"jpg", 80, -1, "图片压缩参数无效"}, {"gif", 80, 0, "不支持此输出格式"}};
        for (Object[] setting : settings) {
            Map<String, Object> result = call("estimate", args("ids", ids, "format", setting[0], "quality", setting[1], "edge", setting[2]));
            // Bad settings fail each image inside a normal reply, with no output and one failure
            // per image.
            assertEquals(Collections.emptyList(), result.get("files"));
            assertEquals(setting[3], list(result.get("failures")).get(0).get("message"));
        }

        // A repeated id or an empty list fails the whole call instead of single images.
        FlutterException twice = app.callError(CHANNEL, "estimate", args("ids", Arrays.asList(ids.get(0), ids.get(0))));
        assertEquals("compression_failed", twice.code);
        assertEquals("请先选择有效图片", twice.getMessage());
        assertEquals("请先选择有效图片", app.callError(CHANNEL, "estimate", args("ids", Collections.emptyList())).getMessage());

        // A document inside a tree rather than the tree folder is refused as the output folder
        // before anything is written.
        String aFile = "content://com.android.externalstorage.documents/tree/in/document/in%2Fphoto.jpg";
        assertEquals("请选择可写的输出文件夹", app.callError(CHANNEL, "compress", args("ids", ids, "directory", aFile)).getMessage());
        assertEquals(0, out.list().length);
    }

    @Test
    public void deleteOriginalsKeepsOriginalsWhoseFileOrOutputChanged() throws Exception {
        File photo = image("photo.jpg", 64, 48);
        File drawing = image("drawing.png", 30, 50);
        List<String> ids = pickIds(photo, drawing);
        Map<String, Object> done = call("compress", args("ids", ids, "format", "jpg", "directory", pickFolder(), "taskId", "t"));
        // Appending one byte changes the original after compressing, and overwriting the second
        // output changes its result; both are then kept.
        Files.write(photo.toPath(), new byte[] {1}, StandardOpenOption.APPEND);
        Files.write(new File(out, (String) list(done.get("files")).get(1).get("name")).toPath(), new byte[] {1, 2, 3});

        Map<String, Object> result = call("deleteOriginals", args("ids", ids));

        assertEquals(Collections.emptyList(), result.get("deleted"));
        // Each kept original gets its own reason: a changed source or a changed output.
        assertEquals(Arrays.asList("photo.jpg：原图已发生变化，未删除", "drawing.png：压缩结果已变化，原图保留"), result.get("retained"));
        assertTrue(photo.exists());
        assertTrue(drawing.exists());
    }

    @Test
    public void aDeletePromptThatCannotOpenKeepsTheOriginalAndGoesOn() throws Exception {
        File media = folder.newFolder("media");
        image("1001", 64, 48).renameTo(new File(media, "1001"));
        image("1002", 48, 64).renameTo(new File(media, "1002"));
        List<String> ids = pickMedia(media, "1001", "1002");
        call("compress", args("ids", ids, "format", "jpg", "directory", pickFolder(), "taskId", "t"));
        // Makes launching any intent sender throw, so no delete prompt can open.
        shadowOf(app.activity).setThrowIntentSenderException(true);

        Map<String, Object> result = call("deleteOriginals", args("ids", ids));

        // Each failed prompt keeps its photo, and the loop goes on to the next one instead of
        // stopping.
        assertEquals(Collections.emptyList(), result.get("deleted"));
        assertEquals(Arrays.asList("1001：没有删除权限，原图保留", "1002：没有删除权限，原图保留"), result.get("retained"));
        assertTrue(new File(media, "1001").exists());
    }

    @Test
    public void callsThatNeedTheWorkerWaitUntilItIsFree() throws Exception {
        List<String> ids = pickIds(image("photo.jpg", 64, 48));
        // While the worker is held, the estimate stays running and the plugin counts as busy.
        CountDownLatch latch = holdWorker(ImageCompressionPlugin.Companion.getExecutor());
        AppDriver.Reply reply;
        try {
            reply = app.send(CHANNEL, "estimate", args("ids", ids, "taskId", "t"));
            // Calls that need the worker are refused at once with code busy rather than queued.
            assertEquals("busy", app.callError(CHANNEL, "pickImages", null).code);
            assertEquals("busy", app.callError(CHANNEL, "compress", args("ids", ids)).code);
            assertEquals("busy", app.callError(CHANNEL, "remove", args("id", ids.get(0))).code);
            assertEquals("busy", app.callError(CHANNEL, "deleteOriginals", args("ids", ids)).code);
        } finally {
            latch.countDown();
        }
        // After the worker is freed, the held estimate finishes and remove no longer reports busy.
        assertEquals(1, ((List<?>) ((Map<?, ?>) app.await(reply)).get("files")).size());
        assertNull(app.call(CHANNEL, "remove", args("id", ids.get(0))));
    }

    @Test
    public void aLateListenerGetsTheLastProgressEvent() throws Exception {
        List<String> ids = pickIds(image("photo.jpg", 64, 48));
        call("estimate", args("ids", ids, "taskId", "t"));
        // Cancelling the stream stops delivery; listening again shows what the plugin replays to a
        // new listener.
        app.call(EVENTS, "cancel", null);

        app.listen(EVENTS);

        List<Map<String, Object>> replayed = events(app, "t");
        // Only the last event of the task is replayed, not its whole history.
        assertEquals(1, replayed.size());
        assertEquals(Arrays.asList("compressing", 1, 1), Arrays.asList(replayed.get(0).get("phase"), replayed.get(0).get("done"),
                replayed.get(0).get("total")));
    }
}
