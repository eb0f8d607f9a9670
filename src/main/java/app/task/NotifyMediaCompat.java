/*
 * Each static method forwards its arguments to a single framework or JDK call and keeps no state.
 * Callers choose a seek mode by picking the method rather than by passing a MediaPlayer constant.
 */
package app.task;

import android.app.NotificationChannel;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaPlayer;

import java.util.Locale;

// Thin wrappers around notification, media and locale calls.
public abstract class NotifyMediaCompat {
    public static void bypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static void seekToNextSync(MediaPlayer player, long positionMs) {
        // SEEK_NEXT_SYNC lands on the sync frame at or after positionMs, so playback may resume
        // later than requested.
        player.seekTo(positionMs, MediaPlayer.SEEK_NEXT_SYNC);
    }

    public static void seekToClosestSync(MediaPlayer player, long positionMs) {
        // SEEK_CLOSEST_SYNC picks whichever sync frame lies nearest, before or after positionMs.
        player.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST_SYNC);
    }

    public static NotificationChannel createInstallChannel(String channelId) {
        // The id comes from the caller while the user-visible name is fixed; IMPORTANCE_HIGH lets
        // these notifications make sound and show as heads-up.
        return new NotificationChannel(
                channelId,
                "csj_install",
                android.app.NotificationManager.IMPORTANCE_HIGH
        );
    }

    public static Locale.LanguageRange languageRange(String range) {
        // The string must follow language-range syntax, such as en-US or *; an ill-formed range
        // throws IllegalArgumentException.
        return new Locale.LanguageRange(range);
    }

    public static void noOp() {}

    public static void showBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        // The setting affects later BitmapFactory decodes that are given these same options.
        options.inPreferredColorSpace = colorSpace;
    }

    public static void seekToPreviousSync(MediaPlayer player, long positionMs) {
        // SEEK_PREVIOUS_SYNC lands on the sync frame at or before positionMs, so playback may
        // resume earlier than requested.
        player.seekTo(positionMs, MediaPlayer.SEEK_PREVIOUS_SYNC);
    }
}
