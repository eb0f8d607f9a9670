package app.image.filter;

import com.tom_roush.pdfbox.cos.COSName;

import java.io.IOException;
import java.util.HashMap;

/**
 * Maps filter names to filter instances. A name and its alias point at the same object, so lookups
 * through either share one filter.
 */
public final class FilterRegistry {
    public static final FilterRegistry INSTANCE = new FilterRegistry();
    public final HashMap filters = new HashMap();

    public FilterRegistry() {
        CodecFilter codec5 = new CodecFilter(5);
        CodecFilter codec4 = new CodecFilter(4);
        CodecFilter codec2 = new CodecFilter(2);
        CodecFilter codec6 = new CodecFilter(6);
        CodecFilter codec0 = new CodecFilter(0);
        CodecFilter codec1 = new CodecFilter(1);
        CodecFilter codec7 = new CodecFilter(7);
        CodecFilter codec3 = new CodecFilter(3);
        Jp2Filter jp2Filter = new Jp2Filter();
        this.filters.put(COSName.FLATE_DECODE, codec5);
        this.filters.put(COSName.FLATE_DECODE_ABBREVIATION, codec5);
        this.filters.put(COSName.DCT_DECODE, codec4);
        this.filters.put(COSName.DCT_DECODE_ABBREVIATION, codec4);
        this.filters.put(COSName.CCITTFAX_DECODE, codec2);
        this.filters.put(COSName.CCITTFAX_DECODE_ABBREVIATION, codec2);
        this.filters.put(COSName.LZW_DECODE, codec6);
        this.filters.put(COSName.LZW_DECODE_ABBREVIATION, codec6);
        this.filters.put(COSName.ASCII_HEX_DECODE, codec0);
        this.filters.put(COSName.ASCII_HEX_DECODE_ABBREVIATION, codec0);
        this.filters.put(COSName.ASCII85_DECODE, codec1);
        this.filters.put(COSName.ASCII85_DECODE_ABBREVIATION, codec1);
        this.filters.put(COSName.RUN_LENGTH_DECODE, codec7);
        this.filters.put(COSName.RUN_LENGTH_DECODE_ABBREVIATION, codec7);
        this.filters.put(COSName.CRYPT, codec3);
        this.filters.put(COSName.JPX_DECODE, jp2Filter);
    }

    /**
     * A name with no entry throws IOException even though the signature does not declare it, so
     * callers receive it as an unchecked throw.
     */
    public final ImageFilter getFilter(COSName name) {
        ImageFilter filter = (ImageFilter) this.filters.get(name);
        if (filter != null) {
            return filter;
        }
        throw sneakyThrow(new IOException("Invalid filter: " + name));
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
