package io;

/** Byte buffers of 8192 bytes shared by all their users. */
public final class Buffers {
    public static final byte[] sharedBuffer = new byte[8192];
    public static final byte[] scratchBuffer = new byte[8192];
}
