/*
 * Each static method forwards its argument to one Android framework call and keeps no state. The
 * calls cover audio volume, recents task descriptions, decoder allocation and animated-image
 * repeat counts.
 */
package app.media;

import android.app.ActivityManager;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.media.AudioManager;

/** Thin wrappers around platform calls. */
public abstract class ApiCompat {
    public static int minStreamVolume(AudioManager audio) {
        return audio.getStreamMinVolume(AudioManager.STREAM_MUSIC);
    }

    public static ActivityManager.TaskDescription newTaskDescription(int argb, String label) {
        // The middle argument is the icon resource id, passed as 0; argb becomes the primary
        // color.
        return new ActivityManager.TaskDescription(label, 0, argb);
    }

    public static void useSoftwareAllocator(ImageDecoder decoder) {
        // HeaderDecodedListener calls this so that decoded pixels are held in ordinary memory
        // rather than in hardware buffers.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    public static void playOnce(AnimatedImageDrawable drawable) {
        // A repeat count of 0 plays the animation once, with no repeats.
        drawable.setRepeatCount(0);
    }

    public static void loopForever(AnimatedImageDrawable drawable) {
        drawable.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
    }
}
