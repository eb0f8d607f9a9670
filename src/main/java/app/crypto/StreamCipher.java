/*
 * Contract for ciphers that change length bytes of block from offset.
 */
package app.crypto;

public interface StreamCipher {
    void transform(int offset, int length, byte[] block);
}
