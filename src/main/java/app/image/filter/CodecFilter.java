/*
 * Adapts PDFBox's built-in stream filters to ImageFilter. kind indexes NAMES, and every call
 * fetches that filter from FilterFactory.INSTANCE and passes its arguments on unchanged, so the
 * class keeps no state beyond kind. decode simply calls decodeTo, and the result's parameter
 * dictionary comes back wrapped in FilterParams.
 */
package app.image.filter;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.filter.FilterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** One of PDFBox's own filters, chosen by kind. */
public final class CodecFilter extends ImageFilter {
    /** The filter of each kind, by name. */
    public static final COSName[] NAMES = {
        COSName.ASCII_HEX_DECODE, COSName.ASCII85_DECODE, COSName.CCITTFAX_DECODE, COSName.CRYPT,
        COSName.DCT_DECODE, COSName.FLATE_DECODE, COSName.LZW_DECODE, COSName.RUN_LENGTH_DECODE
    };

    /**
     * This is an index into NAMES, from 0 to 7. Any other value throws
     * ArrayIndexOutOfBoundsException on the first call, not here.
     */
    public final int kind;

    public CodecFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public FilterParams decode(InputStream in, OutputStream out, COSDictionary params, int index) throws IOException {
        return decodeTo(in, out, params, index);
    }

    @Override
    public FilterParams decodeTo(InputStream in, OutputStream out, COSDictionary params, int index) throws IOException {
        return new FilterParams(FilterFactory.INSTANCE.getFilter(NAMES[kind]).decode(in, out, params, index).getParameters());
    }

    @Override
    public void encode(InputStream in, OutputStream out, COSDictionary params) throws IOException {
        FilterFactory.INSTANCE.getFilter(NAMES[kind]).encode(in, out, params, 0);
    }
}
