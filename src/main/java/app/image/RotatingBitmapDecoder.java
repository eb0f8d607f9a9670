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
                                byte[] bytes = new byte[data.remaining()];
                                data.get(bytes);
                                ((Buffer) data).rewind();
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                // ARGB_8888 uses four bytes per pixel and keeps alpha.
                                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                                if (bmp == null) {
                                    return null;
                                }
                                if (params.rotation != 0) {
                                    Matrix m = new Matrix();
                                    m.postRotate(params.rotation);
                                    // Rotation is clockwise in degrees; at 90 a 400x300 bitmap
                                    // becomes 300x400. Filtering smooths the resampled pixels.
                                    Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                                    bmp.recycle();
                                    decoded = BitmapUtils.adjust(rotated, params.orientation);
                                } else {
                                    decoded = BitmapUtils.adjust(bmp, params.orientation);
                                }
                            }
                            return decoded;
                        }
                    default:
                        // Other modes adjust the result of super without a fallback.
                        return BitmapUtils.adjust(super.decode(data, params), params.orientation);
                }
            }
        }
