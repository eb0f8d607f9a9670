/*
 * A plain mutable holder; both fields stay 0 until a caller sets them.
 */
package app.image;

/** What is known of an image before it is decoded: its rotation in degrees and EXIF orientation. */
public final class DecodeParams {
    public int rotation;
    public int orientation;
}
