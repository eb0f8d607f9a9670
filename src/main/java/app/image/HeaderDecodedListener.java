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
    public final void onHeaderDecoded(ImageDecoder source,
                                      ImageDecoder.ImageInfo info,
                                      ImageDecoder.Source src) {
        // Output is converted to sRGB whatever the source colour space.
        source.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        ApiCompat.useSoftwareAllocator(source);
        ImageHolder holder = (ImageHolder) delegate.value;
        // Without a holder the size is not reported.
        if (holder != null) {
            Size size = info.getSize();
            // Reports the size from the header, before any pixels are decoded.
            FlutterJNI.nativeImageHeaderCallback(holder.nativeHandle, size.getWidth(), size.getHeight());
        }
    }
}
