/*
 * One static array; every caller reads and writes the same 8192 bytes.
 */
package io;

/** A byte buffer of 8192 bytes shared by all its users. */
public final class Buffers {
    public static final byte[] scratchBuffer = new byte[8192];
}
