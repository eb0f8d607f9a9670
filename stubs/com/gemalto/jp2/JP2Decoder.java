// Stand-in for jp2-android's com.gemalto.jp2.JP2Decoder (OpenJPEG through JNI; not on Maven Central).
// No native decoder is here, so decode throws.
package com.gemalto.jp2;

import android.graphics.Bitmap;
import java.io.InputStream;

public class JP2Decoder {
    public JP2Decoder(InputStream in) {}

    /**
     * The library returns the decoded Bitmap, or null when decoding fails.
     */
    public Bitmap decode() {
        throw new UnsupportedOperationException("No JPEG 2000 decoder here.");
    }
}
