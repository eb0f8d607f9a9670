/*
 * Configures each ImageDecoder once its header is read, before pixels are decoded. Output is
 * forced to sRGB and to software-allocated pixels, and, when the shared holder is set, the image's
 * width and height are sent to the native side with the holder's native handle.
 */
package app.image;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.util.Size;

import app.media.ApiCompat;

import imaging.ImageHolder;

import io.flutter.embedding.engine.FlutterJNI;

import shared.Delegate;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    public final Delegate delegate;

    public HeaderDecodedListener(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder decoder,
                                      ImageDecoder.ImageInfo info,
                                      ImageDecoder.Source source) {
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        ApiCompat.useSoftwareAllocator(decoder);
        // The holder is read when the callback runs, so whatever value the delegate holds at that
        // moment decides; null skips the native report but leaves the decoder settings in place.
        ImageHolder holder = (ImageHolder) delegate.value;
        if (holder != null) {
            Size size = info.getSize();
            FlutterJNI.nativeImageHeaderCallback(holder.nativeHandle, size.getWidth(), size.getHeight());
        }
    }
}
