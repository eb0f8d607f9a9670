/*
 * Maps PDF filter names to shared decoder objects through one static instance. The full and the
 * abbreviated name of a filter map to the same object; JPXDecode is registered only under its full
 * name. getFilter looks up a name and reports an unknown one with an IOException that its
 * signature does not declare.
 */
package app.image.filter;

import com.tom_roush.pdfbox.cos.COSName;

import java.io.IOException;
import java.util.HashMap;

public final class FilterRegistry {
    public static final FilterRegistry INSTANCE = new FilterRegistry();
    public final HashMap filters = new HashMap();

    public FilterRegistry() {
        // Each filter object is built once and shared by its names, so every lookup returns the
        // same instance.
        CodecFilter flate = new CodecFilter(5);
        CodecFilter dct = new CodecFilter(4);
        CodecFilter ccittFax = new CodecFilter(2);
        CodecFilter lzw = new CodecFilter(6);
        CodecFilter asciiHex = new CodecFilter(0);
        CodecFilter ascii85 = new CodecFilter(1);
        CodecFilter runLength = new CodecFilter(7);
        CodecFilter crypt = new CodecFilter(3);
        Jp2Filter jp2Filter = new Jp2Filter();
        this.filters.put(COSName.FLATE_DECODE, flate);
        this.filters.put(COSName.FLATE_DECODE_ABBREVIATION, flate);
        this.filters.put(COSName.DCT_DECODE, dct);
        this.filters.put(COSName.DCT_DECODE_ABBREVIATION, dct);
        this.filters.put(COSName.CCITTFAX_DECODE, ccittFax);
        this.filters.put(COSName.CCITTFAX_DECODE_ABBREVIATION, ccittFax);
        this.filters.put(COSName.LZW_DECODE, lzw);
        this.filters.put(COSName.LZW_DECODE_ABBREVIATION, lzw);
        this.filters.put(COSName.ASCII_HEX_DECODE, asciiHex);
        this.filters.put(COSName.ASCII_HEX_DECODE_ABBREVIATION, asciiHex);
        this.filters.put(COSName.ASCII85_DECODE, ascii85);
        this.filters.put(COSName.ASCII85_DECODE_ABBREVIATION, ascii85);
        this.filters.put(COSName.RUN_LENGTH_DECODE, runLength);
        this.filters.put(COSName.RUN_LENGTH_DECODE_ABBREVIATION, runLength);
        this.filters.put(COSName.CRYPT, crypt);
        this.filters.put(COSName.JPX_DECODE, jp2Filter);
    }

    public final ImageFilter getFilter(COSName name) {
        ImageFilter filter = (ImageFilter) this.filters.get(name);
        if (filter != null) {
            return filter;
        }
        // Unknown names, null included, end here. Callers receive a checked IOException even
        // though getFilter declares none.
        throw sneakyThrow(new IOException("Invalid filter: " + name));
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is forced. The
        // return type lets callers write throw sneakyThrow(...), which ends the path for the
        // compiler.
        throw (T) thrown;
    }
}
