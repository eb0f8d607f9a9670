// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformPlugin: the Activity's side of
// flutter/platform. Flutter keeps its PlatformChannel.PlatformMessageHandler in an inner class; here the
// plugin is that handler itself, and the fields and methods that the tree's channel handler
// (app.bridge.CallbackRouter kind 28) reads or calls are public. Only the called members.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import java.util.List;

public class PlatformPlugin implements PlatformChannel.PlatformMessageHandler {
    public static final int DEFAULT_SYSTEM_UI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    public final Activity activity;
    public final PlatformChannel platformChannel;
    public final PlatformPluginDelegate platformPluginDelegate;
    public int mEnabledOverlays = DEFAULT_SYSTEM_UI;

    public PlatformPlugin(Activity activity, PlatformChannel platformChannel, PlatformPluginDelegate delegate) {
        this.activity = activity;
        this.platformChannel = platformChannel;
        this.platformPluginDelegate = delegate;
        platformChannel.platformMessageHandler = this;
    }

    /** What the host does on the framework's back navigation requests. */
    public interface PlatformPluginDelegate {
        /** Returns true when the host popped by itself; false lets the plugin finish the activity. */
        boolean popSystemNavigator();

        default void setFrameworkHandlesBack(boolean frameworkHandlesBack) {}
    }

    @Override
    public void vibrateHapticFeedback(PlatformChannel.HapticFeedbackType feedbackType) {
        View view = activity.getWindow().getDecorView();
        switch (feedbackType) {
            // STANDARD gives VIRTUAL_KEY feedback here; Flutter's plugin uses LONG_PRESS for it.
            case STANDARD:
            case LIGHT_IMPACT:
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                break;
            case MEDIUM_IMPACT:
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                break;
            case HEAVY_IMPACT:
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                break;
            case SELECTION_CLICK:
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                break;
        }
    }

    /** Shows only the listed overlays: the status bar for TOP_OVERLAYS, the navigation bar for BOTTOM_OVERLAYS. */
    @Override
    public void showSystemOverlays(List<PlatformChannel.SystemUiOverlay> overlays) {
        int enabledOverlays = DEFAULT_SYSTEM_UI | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        for (PlatformChannel.SystemUiOverlay overlay : overlays) {
            if (overlay == PlatformChannel.SystemUiOverlay.TOP_OVERLAYS) {
                enabledOverlays &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            } else {
                enabledOverlays &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
        mEnabledOverlays = enabledOverlays;
        updateSystemUiOverlays();
    }

    /** The clipboard's first item as text; null when the clipboard is empty. */
    @Override
    public CharSequence getClipboardData(PlatformChannel.ClipboardContentFormat format) {
        // The format is ignored here; Flutter's plugin returns null unless the format is null or
        // plain text.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        return clip.getItemAt(0).coerceToText(activity);
    }

    public void updateSystemUiOverlays() {
        // Flutter's plugin then reapplies the last overlay style it was given; this stub keeps
        // none.
        activity.getWindow().getDecorView().setSystemUiVisibility(mEnabledOverlays);
    }

    public void setSystemChromeSystemUIOverlayStyle(PlatformChannel.SystemChromeStyle systemChromeStyle) {
        // Only the two bar colors are set here; Flutter's plugin also sets icon brightness,
        // divider color and contrast, and keeps the style.
        Window window = activity.getWindow();
        if (systemChromeStyle.statusBarColor != null) {
            window.setStatusBarColor(systemChromeStyle.statusBarColor);
        }
        if (systemChromeStyle.systemNavigationBarColor != null) {
            window.setNavigationBarColor(systemChromeStyle.systemNavigationBarColor);
        }
    }
}
