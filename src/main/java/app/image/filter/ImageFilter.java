/*
 * The contract for the stream filters that CodecFilter fills in. Decoding reads encoded bytes from
 * in, writes plain bytes to out and returns the resulting parameters; encoding runs the other way
 * and takes no index.
 */
package app.image.filter;

import com.tom_roush.pdfbox.cos.COSDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A PDF stream filter; params is the stream's dictionary and index the filter's place in it. */
public abstract class ImageFilter {
    public abstract FilterParams decode(InputStream in, OutputStream out, COSDictionary params, int index) throws IOException;

    public abstract FilterParams decodeTo(InputStream in, OutputStream out, COSDictionary params, int index) throws IOException;

    public abstract void encode(InputStream in, OutputStream out, COSDictionary params) throws IOException;
}
