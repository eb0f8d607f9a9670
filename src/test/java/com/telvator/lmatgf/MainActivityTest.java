/*
 * Builds the main activity with AppDriver under Robolectric and checks two things about it. First,
 * the window title returns to the app name after it is changed, once the main looper has run its
 * queued work. Second, the Flutter engine always has JniPlugin registered, but has
 * UmengCommonSdkPlugin only when the stored consent flag was true when the activity was created.
 */
package com.telvator.lmatgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin;
import com.github.dart_lang.jni.JniPlugin;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void titleIsTheAppNameAndComesBackAfterAChange() {
        AppDriver app = new AppDriver(folder.getRoot(), null);
        assertEquals("示例工具箱", app.activity.getTitle().toString());

        app.activity.setTitle("other");
        // The main looper is paused under Robolectric, so any work posted to it only runs when the
        // test idles it forward; the second title check relies on 1.5 s of posted work having run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("示例工具箱", app.activity.getTitle().toString());
    }

    @Test
    public void consentPluginsAttachOnlyWithStoredConsent() {
        AppDriver without = new AppDriver(folder.getRoot(), null);
        assertTrue(without.activity.getFlutterEngine().getPlugins().has(JniPlugin.class));
        assertFalse(without.activity.getFlutterEngine().getPlugins().has(UmengCommonSdkPlugin.class));

        // commit writes the flag synchronously, so it is already stored when the second AppDriver
        // creates a new activity that reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("flutter.privacy_consent_agreed", true).commit();
        AppDriver with = new AppDriver(folder.getRoot(), null);
        assertTrue(with.activity.getFlutterEngine().getPlugins().has(UmengCommonSdkPlugin.class));
    }
}
