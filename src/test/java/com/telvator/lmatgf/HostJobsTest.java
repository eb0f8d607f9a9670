/*
 * Exercises the host side of the app under Robolectric: the splash screen's hand-off to
 * MainActivity, the maintenance channel that measures and clears tool and image caches under a
 * shared lock, the control channel's consent, link, clipboard and build-number methods, and the
 * update download from request to installer. Each test builds its own MainActivity through
 * AppDriver over a fresh temporary folder. It invokes channel methods by name and reads either the
 * success value or the error code. The static CacheFlags.cleaning lock outlives any single test,
 * so it is reset after each one. Download completion is simulated by writing the file, setting the
 * status and delivering the completion broadcast by hand.
 */
package com.telvator.lmatgf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import app.maintenance.CacheFlags;
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin;
import io.flutter.plugin.common.FlutterException;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Start-up, maintenance, app control and the update download, through MainActivity and its channels. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
    /**
     * Channel names every driver call is addressed to, kept as constants so all tests target the
     * same two channels.
     */
    private static final String MAINTENANCE = "telvator/app_maintenance";
    private static final String CONTROL = "fanhua/app_control";

    /**
     * A new folder per test is handed to AppDriver, so files written by one test never show up in
     * another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void releaseMaintenanceLock() {
        // The lock is static and survives the activity; a test that fails between beginMaintenance
        // and endMaintenance would leave it set and make every later beginMaintenance answer
        // tasks_busy.
        CacheFlags.cleaning.set(false);
    }

    /**
     * Creates the parent directories first because Files.write does not, then writes size zero
     * bytes so the file's length is exactly size for the byte totals; the file is returned for
     * later existence checks.
     */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    // ---- start-up

    @Test
    public void splashHandsOffToMainActivityWithItsExtras() {
        // The extra lets the test see that the splash forwards its launch intent's extras
        // unchanged to MainActivity.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("from", "notification");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Runs anything the splash posted to the main looper, so the hand-off has happened before
        // started activities are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("notification", started.getStringExtra("from"));
        assertTrue(splash.get().isFinishing());
        // Building MainActivity from the forwarded intent shows that the intent is launchable and
        // that the maintenance bridge exists once setup has run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertNotNull(main.getMaintenanceBridge());
    }

    @Test
    public void splashThatIsAlreadyClosingStartsNothing() {
        // Only create is run, and finish is called before the looper idles, so any pending
        // hand-off must notice the activity is finishing and start nothing.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        splash.get().finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    // ---- maintenance

    @Test
    public void maintenanceMeasuresThenClearsOnlyBetweenBeginAndEnd() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        File cache = app.activity.getCacheDir();
        // Two tool directories (300 + 20 bytes), one image directory (5 bytes) and one unrelated
        // directory (7 bytes) give totals that tell the categories apart.
        File tool = write(new File(cache, "pdf-merge/sub/a.pdf"), 300);
        File tool2 = write(new File(cache, "extraction/b.bin"), 20);
        File image = write(new File(cache, "libCachedImageData/c.jpg"), 5);
        File other = write(new File(cache, "other/keep.txt"), 7);

        // Worked totals: 300 + 20 = 320 tool bytes, 5 image bytes, and the 7 bytes under other/
        // counted in neither.
        assertEquals(Map.of("toolBytes", 320L, "imageBytes", 5L, "errors", 0), app.call(MAINTENANCE, "measureCache", null));
        // Without the lock, clearCache is refused with not_locked and deletes nothing, as the next
        // assertion shows.
        assertEquals("not_locked", app.callError(MAINTENANCE, "clearCache", null).code);
        assertTrue(tool.exists());

        assertEquals(true, app.call(MAINTENANCE, "beginMaintenance", null));
        assertTrue(CacheFlags.cleaning.get());
        // clearCache answers with the same map shape as measureCache, here all zero once the files
        // are gone.
        assertEquals(Map.of("toolBytes", 0L, "imageBytes", 0L, "errors", 0), app.call(MAINTENANCE, "clearCache", null));
        assertFalse(tool.exists() || tool2.exists() || image.exists());
        // Only the known tool and image directories are cleared; other/ survives.
        assertTrue(other.exists());

        // endMaintenance answers null and releases the lock, so clearCache is refused again
        // afterwards.
        assertNull(app.call(MAINTENANCE, "endMaintenance", null));
        assertFalse(CacheFlags.cleaning.get());
        assertEquals("not_locked", app.callError(MAINTENANCE, "clearCache", null).code);
    }

    @Test
    public void beginMaintenanceIsRefusedWhileWorkIsRunningOrAHandlerIsMissing() {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // A busy extraction handler makes beginMaintenance refuse without taking the lock, so the
        // flag stays false.
        app.activity.getExtractionHandler().getBusy().set(true);
        assertEquals("tasks_busy", app.callError(MAINTENANCE, "beginMaintenance", null).code);
        assertFalse(CacheFlags.cleaning.get());
        app.activity.getExtractionHandler().getBusy().set(false);

        // A lock already held also answers tasks_busy, so beginMaintenance cannot be entered
        // twice; the second call after a successful one below shows the same.
        CacheFlags.cleaning.set(true);
        assertEquals("tasks_busy", app.callError(MAINTENANCE, "beginMaintenance", null).code);
        CacheFlags.cleaning.set(false);

        assertEquals(true, app.call(MAINTENANCE, "beginMaintenance", null));
        assertEquals("tasks_busy", app.callError(MAINTENANCE, "beginMaintenance", null).code);
        app.call(MAINTENANCE, "endMaintenance", null);

        // A handler that cannot be checked fails its task: the lock is given back.
        app.activity.setFileCryptoHandler(null);
        // With the crypto handler gone, beginMaintenance fails with a FlutterException carrying a
        // user-facing message instead of an error code.
        try {
            app.call(MAINTENANCE, "beginMaintenance", null);
            fail();
        } catch (FlutterException e) {
            assertEquals("临时文件仍在使用，请稍后再试", e.getMessage());
        }
        // Even on that failure the lock must have been given back, otherwise clearCache would not
        // answer not_locked.
        assertFalse(CacheFlags.cleaning.get());
        assertEquals("not_locked", app.callError(MAINTENANCE, "clearCache", null).code);
    }

    @Test
    public void beginMaintenanceResetsEveryHandlersLeftoverState() {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        MainActivity a = app.activity;
        // Seeds leftover task ids, events and conflict choices in every handler so the assertions
        // below can show that beginMaintenance resets ids to the empty string, events to null and
        // choices to empty.
        a.getExtractionHandler().setTaskId("t");
        a.getExtractionHandler().getConflictChoices().add("skip");
        a.getFileConversionPlugin().setCurrentTaskId("t");
        a.getPdfMergeHandler().setCurrentTaskId("t");
        a.getPdfSplitPlugin().setPendingEvent("e");
        a.getImageCompressionPlugin().setActiveTaskId("t");
        a.getEncodingPlugin().lastEvent = "e";
        a.getFileCryptoHandler().setTaskId("t");

        assertEquals(true, app.call(MAINTENANCE, "beginMaintenance", null));
        assertEquals("", a.getExtractionHandler().getTaskId());
        assertTrue(a.getExtractionHandler().getConflictChoices().isEmpty());
        assertEquals("", a.getFileConversionPlugin().getCurrentTaskId());
        assertEquals("", a.getPdfMergeHandler().getCurrentTaskId());
        assertNull(a.getPdfSplitPlugin().getPendingEvent());
        assertEquals("", a.getImageCompressionPlugin().getActiveTaskId());
        assertNull(a.getEncodingPlugin().lastEvent);
        assertEquals("", a.getFileCryptoHandler().getTaskId());
    }

    @Test
    public void aLinkOutOfTheCacheIsCountedNeitherMeasuredNorDeleted() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // The link's target lies outside the cache and holds 50 bytes, so any counting or deleting
        // of it would show up.
        File outside = write(folder.newFile("outside.bin"), 50);
        File link = new File(app.activity.getCacheDir(), "file-crypto/link.bin");
        link.getParentFile().mkdirs();
        // The link sits in a tool directory; measureCache reports it as one error rather than
        // adding its target's 50 bytes, so toolBytes stays 0.
        Files.createSymbolicLink(link.toPath(), outside.toPath());

        assertEquals(Map.of("toolBytes", 0L, "imageBytes", 0L, "errors", 1), app.call(MAINTENANCE, "measureCache", null));
        app.call(MAINTENANCE, "beginMaintenance", null);
        app.call(MAINTENANCE, "clearCache", null);
        // Clearing removes at most the link itself and never follows it to delete the target.
        assertTrue(outside.exists());
    }

    @Test
    public void aCacheThatCannotBeReadAnswersCacheFailed() {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // The host's part: a cache path the file system refuses (longer than PATH_MAX).
        File unusable = new File(folder.getRoot(), "x".repeat(5000));
        // Overwriting the context's mCacheDir field makes getCacheDir return the unusable path, so
        // measure and clear both answer cache_failed.
        ReflectionHelpers.setField(app.activity.getBaseContext(), "mCacheDir", unusable);
        assertEquals("cache_failed", app.callError(MAINTENANCE, "measureCache", null).code);
        // beginMaintenance is called so that clearCache gets past the lock check and reaches the
        // cache.
        app.call(MAINTENANCE, "beginMaintenance", null);
        assertEquals("cache_failed", app.callError(MAINTENANCE, "clearCache", null).code);
    }

    // ---- app control

    @Test
    public void umengInitialisationNeedsStoredConsent() {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // Without stored consent the call refuses with privacy_not_agreed and the Umeng plugin is
        // not added to the engine.
        assertEquals("privacy_not_agreed", app.callError(CONTROL, "prepareUmengAnalyticsInitialization", null).code);
        assertFalse(app.activity.getFlutterEngine().getPlugins().has(UmengCommonSdkPlugin.class));

        // The Flutter shared_preferences plugin stores Dart values in this file with a "flutter."
        // key prefix, so this is the value the host reads; commit writes synchronously before the
        // next call.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("flutter.privacy_consent_agreed", true).commit();
        assertNull(app.call(CONTROL, "prepareUmengAnalyticsInitialization", null));
        assertTrue(app.activity.getFlutterEngine().getPlugins().has(UmengCommonSdkPlugin.class));
    }

    @Test
    public void buildNumberAndUnknownMethod() {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // The build number comes back as a String, not an int.
        assertEquals("12", app.call(CONTROL, "getAppBuildNumber", null));
        // An unknown method is answered with a null result rather than an error, so send and await
        // are used to read the raw reply.
        AppDriver.Reply reply = app.send(CONTROL, "noSuchMethod", null);
        assertNull(app.await(reply));
    }

    @Test
    public void openExternalUrlStartsAViewerForTheTrimmedUrl() {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // Surrounding spaces are trimmed before the URL is parsed, as the viewer's data shows.
        assertEquals(true, app.call(CONTROL, "openExternalUrl", Map.of("url", "  https://example.com/help  ")));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/help"), view.getData());

        // A URL that is blank after trimming answers false.
        assertEquals(false, app.call(CONTROL, "openExternalUrl", Map.of("url", "   ")));
        // The host's part: no app can show the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(false, app.call(CONTROL, "openExternalUrl", Map.of("url", "https://example.com/help")));
    }

    @Test
    public void copyGeneratedPasswordCopiesAGoodOneAsSensitive() {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        ClipboardManager clipboard = app.activity.getSystemService(ClipboardManager.class);
        assertEquals(true, app.call(CONTROL, "copyGeneratedPassword", Map.of("password", "Xy7$k~Q2")));
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals("Xy7$k~Q2", clip.getItemAt(0).getText().toString());
        assertEquals("密码", clip.getDescription().getLabel().toString());
        // The sensitive flag is set in the clip description's extras, alongside the fixed label
        // checked above.
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));

        // A rejected password answers false and leaves the earlier clip in place.
        assertEquals(false, app.call(CONTROL, "copyGeneratedPassword", Map.of("password", "two words")));
        assertEquals("Xy7$k~Q2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void copyGeneratedPasswordRules() {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // '!' and '~' are the ends of printable ASCII without space, 0x21 to 0x7E; together with
        // the rejected space above this bounds the accepted characters.
        assertEquals(true, app.call(CONTROL, "copyGeneratedPassword", Map.of("password", "!~ab")));
        // Length limits: 64 characters passes and 65 fails here, 4 passes and 3 fails.
        assertEquals(true, app.call(CONTROL, "copyGeneratedPassword", Map.of("password", "a".repeat(64))));
        assertEquals(false, app.call(CONTROL, "copyGeneratedPassword", Map.of("password", "abc")));
        assertEquals(false, app.call(CONTROL, "copyGeneratedPassword", Map.of("password", "a".repeat(65))));
        // DEL (0x7F) and a non-ASCII letter fall outside the accepted range, and a missing
        // password key also answers false.
        assertEquals(false, app.call(CONTROL, "copyGeneratedPassword", Map.of("password", "abcd\u007f")));
        assertEquals(false, app.call(CONTROL, "copyGeneratedPassword", Map.of("password", "pässwort")));
        assertEquals(false, app.call(CONTROL, "copyGeneratedPassword", Collections.emptyMap()));
    }

    // ---- update download

    /** The host's part: the download provider writes the file, records the status and sends DOWNLOAD_COMPLETE. */
    private static void finishDownload(AppDriver app, byte[] content, int status) throws Exception {
        // The request is found by the id the activity stored when it enqueued the download.
        DownloadManager.Request request = shadowOf(app.activity.getSystemService(DownloadManager.class)).getRequest(app.activity.getDownloadId());
        // Null content leaves no file at the destination, for the case of a reported success with
        // nothing written.
        if (content != null) {
            File file = new File(shadowOf(request).getDestination().getPath());
            Files.write(file.toPath(), content);
        }
        shadowOf(request).setStatus(status);
        // The provider runs as another uid: the system delivers only to receivers that take broadcasts from other apps.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, app.activity.getDownloadId());
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && (receiver.flags & Context.RECEIVER_NOT_EXPORTED) == 0) {
                receiver.broadcastReceiver.onReceive(receiver.context, done);
            }
        }
        // Runs whatever the receiver posted, such as toasts and activity starts, before the caller
        // inspects them.
        app.idle();
    }

    /**
     * setPackageArchiveInfo makes the package manager report this package name for the archive at
     * that path, which the activity checks against its own before installing.
     */
    private static void registerArchive(AppDriver app, File apk, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
    }

    @Test
    public void downloadedUpdateOpensTheInstallerThroughTheFileProvider() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // The upper-case scheme and surrounding spaces are accepted; the request shows the scheme
        // lowercased and the spaces trimmed.
        assertEquals(true, app.call(CONTROL, "downloadUpdatePackage", Map.of("url", " HTTPS://example.com/update.apk ")));
        ShadowDownloadManager downloads = shadowOf(app.activity.getSystemService(DownloadManager.class));
        DownloadManager.Request request = downloads.getRequest(app.activity.getDownloadId());
        assertEquals(Uri.parse("https://example.com/update.apk"), shadowOf(request).getUri());
        File apk = app.activity.getDownloadedApkFile();
        // The download is written straight to the activity's own APK file.
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
        assertEquals("更新包已开始下载", ShadowToast.getTextOfLatestToast());

        byte[] content = "an update package".getBytes(StandardCharsets.UTF_8);
        registerArchive(app, apk, app.activity.getPackageName());
        // Allowing installs sends completion down the installer path instead of the settings path.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        finishDownload(app, content, DownloadManager.STATUS_SUCCESSFUL);

        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertNotNull("no installer started", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a content URI from the FileProvider, never the file path, and the
        // read-permission flag lets it open that URI.
        assertEquals("content://com.example.app.update.fileprovider/downloads/" + apk.getName(), install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the provider maps the URI back to exactly
        // the downloaded bytes.
        try (InputStream in = app.activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    public void downloadUpdatePackageTakesOnlyHttpOrHttps() {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        // Only http and https are taken: an ftp scheme, a bare file name and a blank string all
        // answer false.
        assertEquals(false, app.call(CONTROL, "downloadUpdatePackage", Map.of("url", "ftp://example.com/update.apk")));
        assertEquals(false, app.call(CONTROL, "downloadUpdatePackage", Map.of("url", "update.apk")));
        assertEquals(false, app.call(CONTROL, "downloadUpdatePackage", Map.of("url", "  ")));
        // A rejected URL enqueues nothing and registers no completion receiver.
        assertEquals(0, shadowOf(app.activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertNull(app.activity.getDownloadReceiver());
    }

    @Test
    public void completedDownloadIsCheckedBeforeInstalling() throws Exception {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        byte[] content = "package".getBytes(StandardCharsets.UTF_8);

        app.call(CONTROL, "downloadUpdatePackage", Map.of("url", "https://example.com/a.apk"));
        // A failed status shows the failure toast and starts nothing.
        finishDownload(app, content, DownloadManager.STATUS_FAILED);
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());

        app.call(CONTROL, "downloadUpdatePackage", Map.of("url", "https://example.com/b.apk"));
        // A successful status with no file on disk shows the missing-file toast.
        finishDownload(app, null, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("更新包不存在，请重新下载", ShadowToast.getTextOfLatestToast());

        // Another app's package is deleted, not installed.
        app.call(CONTROL, "downloadUpdatePackage", Map.of("url", "https://example.com/c.apk"));
        File other = app.activity.getDownloadedApkFile();
        registerArchive(app, other, "com.example.other");
        finishDownload(app, content, DownloadManager.STATUS_SUCCESSFUL);
        // An archive whose package name differs from the app's is deleted and reported with the
        // failure toast.
        assertFalse(other.exists());
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());

        // Without the unknown-sources permission the user is sent to its setting.
        app.call(CONTROL, "downloadUpdatePackage", Map.of("url", "https://example.com/d.apk"));
        registerArchive(app, app.activity.getDownloadedApkFile(), app.activity.getPackageName());
        // Without permission to request installs, completion opens the unknown-sources setting for
        // this package.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        finishDownload(app, content, DownloadManager.STATUS_SUCCESSFUL);
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.activity.getPackageName(), settings.getDataString());
        // Only the settings screen is started; no installer follows it.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
