/*
 * One mutable handle field, 0 until something sets it.
 */
package imaging;

/** The native image generator that a decode reports the header size to. */
public final class ImageHolder {
    public long nativeHandle;
}
