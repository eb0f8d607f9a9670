/*
 * The matrix is a pure flip, so the result keeps the source's width and height. createBitmap draws
 * a new bitmap through the matrix with filtering on and leaves the source as it was.
 */
package bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/** Bitmap helpers for decoders that do not apply an image's EXIF orientation themselves. */
public final class BitmapUtils {
    /**
     * Applies the mirroring that an EXIF orientation asks for once its rotation is done: horizontal
     * for FLIP_HORIZONTAL, TRANSPOSE and TRANSVERSE, vertical for FLIP_VERTICAL. Any other
     * orientation, or a null bitmap, is given back as is.
     */
    public static Bitmap adjust(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // TRANSPOSE and TRANSVERSE each combine a rotation with a horizontal flip, so only the
        // flip is done here.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
