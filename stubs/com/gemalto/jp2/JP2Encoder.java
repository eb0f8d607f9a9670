// Stand-in for jp2-android's com.gemalto.jp2.JP2Encoder (OpenJPEG through JNI; not on Maven Central).
// No native encoder is here, so encode throws.
package com.gemalto.jp2;

import android.graphics.Bitmap;

public class JP2Encoder {
    public JP2Encoder(Bitmap bmp) {}

    /**
     * The library returns the encoded bytes, or null when encoding fails.
     */
    public byte[] encode() {
        throw new UnsupportedOperationException("No JPEG 2000 encoder here.");
    }
}
