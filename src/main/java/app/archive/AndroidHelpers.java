/*
 * Static one-call wrappers over Android framework APIs, sharing no state. They cover setting up a
 * notification channel, registering broadcast receivers with the exported flag, building a
 * vibration waveform, and adjusting views and configurations. createDownloadChannel returns a
 * channel that disableBadge and silenceChannel can then adjust before the caller hands it to the
 * notification system.
 */
package app.archive;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.VibrationEffect;
import android.view.View;

import app.plugin.DownloadCompleteReceiver;

import com.byazt.jr.BroadcastReceiverProxy;
import com.telvator.lmatgf.MainActivity;

import java.util.concurrent.TimeUnit;

/** Small Android framework wrappers. */
public abstract class AndroidHelpers {
    /**
     * Blocks for at most 3000 of the given unit, for example three seconds with
     * TimeUnit.MILLISECONDS. The boolean from waitFor is not passed back, so the caller cannot
     * tell from this method whether the process ended.
     */
    public static void waitForProcess(Process process, TimeUnit unit) throws InterruptedException {
        process.waitFor(3000L, unit);
    }

    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * Creates a new channel object with a fixed id and name at default importance. Nothing here
     * registers it with NotificationManager.
     */
    public static NotificationChannel createDownloadChannel() {
        return new NotificationChannel("111111", "channel_appdownloader", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Intent registerSystemReceiver(Context context, IntentFilter filter) {
        // With a null receiver, this only returns the current sticky intent.
        return context.registerReceiver(null, filter, Context.RECEIVER_EXPORTED);
    }

    public static Intent registerProxyReceiver(Context context, BroadcastReceiverProxy proxy, IntentFilter filter) {
        return context.registerReceiver(proxy, filter, Context.RECEIVER_EXPORTED);
    }

    public static Intent registerProxyReceiverWithPermission(
            Context context,
            BroadcastReceiverProxy proxy,
            IntentFilter filter,
            String permission,
            Handler handler) {
        // Broadcasts are delivered on the given handler.
        return context.registerReceiver(proxy, filter, permission, handler, Context.RECEIVER_EXPORTED);
    }

    /**
     * A repeat index of -1 makes the waveform play once. createWaveform rejects arrays of unequal
     * length with an IllegalArgumentException.
     */
    public static VibrationEffect createVibration(long[] timings, int[] amplitudes) {
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }

    public static void doNothing() {
    }

    public static void setImportantForAutofill(View view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /**
     * Assigns the whole field, so every bit of the previous color mode value is replaced.
     */
    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    public static void registerDownloadReceiver(MainActivity activity, DownloadCompleteReceiver receiver, IntentFilter filter) {
        // Exported: DOWNLOAD_COMPLETE comes from the download provider, another uid.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
