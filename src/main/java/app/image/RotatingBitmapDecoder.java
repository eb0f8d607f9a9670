/*
 * Decodes image bytes through the inherited Delegate decode and, depending on mode, post-processes
 * the result. In mode 0 a non-null inherited result is returned untouched. Only a null result
 * triggers a second decode with BitmapFactory, a manual rotation by params.rotation and
 * BitmapUtils.adjust with params.orientation. Every other mode passes the inherited result
 * straight through BitmapUtils.adjust.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import bitmap.BitmapUtils;

import imaging.ImageHolder;

import shared.Delegate;

public final class RotatingBitmapDecoder extends Delegate {
            /**
             * 0 selects the fallback path; every other value selects the adjust-only path.
             */
            public final int mode;

            public RotatingBitmapDecoder(ImageHolder holder, int mode) {
                this.mode = mode;
                super(holder, 11);
            }

            @Override
            public final Bitmap decode(ByteBuffer data, DecodeParams params) {
                switch (mode) {
                    case 0:
                        {
                            Bitmap decoded = super.decode(data, params);
                            // Fall back to BitmapFactory, applying the rotation by hand.
                            if (decoded == null) {
                                // Copying the remaining bytes moves the buffer's position to its
                                // limit, so the rewind below puts it back at 0 for any later
                                // reader.
                                byte[] bytes = new byte[data.remaining()];
                                data.get(bytes);
                                ((Buffer) data).rewind();
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // ARGB_8888 asks for four bytes per pixel, with alpha.
                                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                                // If BitmapFactory also fails, the caller gets null rather than an
                                // exception.
                                if (bitmap == null) {
                                    return null;
                                }
                                if (params.rotation != 0) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(params.rotation);
                                    // A 90 or 270 degree matrix swaps the sides, so a 400x300
                                    // bitmap rotated by 90 becomes 300x400; the last argument
                                    // turns on filtering. Only the rotated bitmap is kept, so the
                                    // unrotated one is recycled straight away.
                                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                    bitmap.recycle();
                                    decoded = BitmapUtils.adjust(rotated, params.orientation);
                                } else {
                                    // With rotation 0 no extra bitmap is made, but orientation is
                                    // still applied.
                                    decoded = BitmapUtils.adjust(bitmap, params.orientation);
                                }
                            }
                            return decoded;
                        }
                    default:
                        // The inherited result, possibly null, goes straight to adjust with no
                        // fallback decode.
                        return BitmapUtils.adjust(super.decode(data, params), params.orientation);
                }
            }
        }
