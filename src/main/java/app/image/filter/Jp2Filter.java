/*
 * Decodes JPEG 2000 data on Android into a Bitmap and streams it out as packed 8-bit RGB. It also
 * encodes any image BitmapFactory can read into JPEG 2000. decodeTo works on a copy of the
 * caller's parameters; decodeBitmap fills that copy with the decoded size, and it is returned as
 * FilterParams. Checked failures in encoding and in the library check are rethrown undeclared.
 */
package app.image.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.gemalto.jp2.JP2Decoder;
import com.gemalto.jp2.JP2Encoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.filter.MissingImageReaderException;
import com.tom_roush.pdfbox.io.IOUtils;

public final class Jp2Filter extends ImageFilter {
    public static Bitmap decodeBitmap(InputStream jp2InputStream, FilterParams filterParams) {
        try {
            // Checks that the decoder library is on the classpath; if it is not, a
            // MissingImageReaderException is thrown undeclared.
            Class.forName("com.gemalto.jp2.JP2Decoder");
            Bitmap bitmap = new JP2Decoder(jp2InputStream).decode();
            // Unless the image is a mask, the Decode entry is cleared. Width and Height are
            // overwritten with the decoded size.
            COSDictionary dictionary = filterParams.getParameters();
            if (!dictionary.getBoolean(COSName.IMAGE_MASK, false)) {
                dictionary.setItem(COSName.DECODE, null);
            }
            dictionary.setInt(COSName.WIDTH, bitmap.getWidth());
            dictionary.setInt(COSName.HEIGHT, bitmap.getHeight());
            if (!dictionary.containsKey(COSName.COLORSPACE) && Build.VERSION.SDK_INT > 26) {
                bitmap.getColorSpace();
            }
            return bitmap;
        } catch (ClassNotFoundException e) {
            throw sneakyThrow(new MissingImageReaderException("Cannot decode JPEG 2000: com.gemalto.jp2 is missing"));
        }
    }

    @Override
    public final FilterParams decode(InputStream inputStream, OutputStream outputStream, COSDictionary params, int index) throws IOException {
        return decodeTo(inputStream, outputStream, params, index);
    }

    @Override
    public final FilterParams decodeTo(InputStream inputStream, OutputStream outputStream, COSDictionary params, int index) throws IOException {
        // The caller's params are copied into a new dictionary, so the edits in decodeBitmap do
        // not touch the original.
        COSDictionary parameters = new COSDictionary();
        FilterParams filterParams = new FilterParams(parameters);
        parameters.addAll(params);
        Bitmap bitmap = decodeBitmap(inputStream, filterParams);
        int width = bitmap.getWidth();
        // Rows are read without padding, so pixels holds width*height values in row-major order.
        int[] pixels = new int[bitmap.getHeight() * width];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] buffer = new byte[3072];
        int count = 0;
        int pixelIndex = 0;
        while (pixelIndex < pixels.length) {
            // Chunks are written before they would reach 3072 bytes, so each full write is 3069
            // bytes, or 1023 pixels. For example, 1024 pixels give one 3069-byte write and a final
            // 3-byte write.
            if (count + 3 >= 3072) {
                outputStream.write(buffer, 0, count);
                count = 0;
            }
            int pixel = pixels[pixelIndex];
            // Only red, green and blue are kept; alpha is dropped, leaving three bytes per pixel.
            buffer[count] = (byte) Color.red(pixel);
            buffer[count + 1] = (byte) Color.green(pixel);
            buffer[count + 2] = (byte) Color.blue(pixel);
            pixelIndex++;
            count += 3;
        }
        outputStream.write(buffer, 0, count);
        return filterParams;
    }

    @Override
    public final void encode(InputStream input, OutputStream outputStream, COSDictionary params) {
        try {
            // The JPEG 2000 bytes are built fully in memory before being copied to the output.
            byte[] encoded = new JP2Encoder(BitmapFactory.decodeStream(input)).encode();
            IOUtils.copy(new ByteArrayInputStream(encoded), outputStream);
            outputStream.flush();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
