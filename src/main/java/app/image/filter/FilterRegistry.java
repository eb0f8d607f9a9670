package app.image.filter;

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
        this.filters.put(v1.Name.CODEC5_FILTER, codec5);
        this.filters.put(v1.Name.CODEC5_FILTER_ALIAS, codec5);
        this.filters.put(v1.Name.CODEC4_FILTER, codec4);
        this.filters.put(v1.Name.CODEC4_FILTER_ALIAS, codec4);
        this.filters.put(v1.Name.CODEC2_FILTER, codec2);
        this.filters.put(v1.Name.CODEC2_FILTER_ALIAS, codec2);
        this.filters.put(v1.Name.CODEC6_FILTER, codec6);
        this.filters.put(v1.Name.CODEC6_FILTER_ALIAS, codec6);
        this.filters.put(v1.Name.CODEC0_FILTER, codec0);
        this.filters.put(v1.Name.CODEC0_FILTER_ALIAS, codec0);
        this.filters.put(v1.Name.CODEC1_FILTER, codec1);
        this.filters.put(v1.Name.CODEC1_FILTER_ALIAS, codec1);
        this.filters.put(v1.Name.CODEC7_FILTER, codec7);
        this.filters.put(v1.Name.CODEC7_FILTER_ALIAS, codec7);
        this.filters.put(v1.Name.CODEC3_FILTER, codec3);
        this.filters.put(v1.Name.JP2_FILTER, jp2Filter);
    }

    /**
     * A name with no entry throws IOException even though the signature does not declare it, so
     * callers receive it as an unchecked throw.
     */
    public final ImageFilter getFilter(v1.Name name) {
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
