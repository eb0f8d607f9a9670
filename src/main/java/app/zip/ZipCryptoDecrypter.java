/*
 * Supplies the decryptor for a ZIP entry stream according to mode. Mode 0 returns a CipherFactory
 * without reading anything. Any other mode reads the 12-byte encryption header, initialises
 * ZipCrypto keys from the password and decrypts the header to check the password. It then returns
 * a Delegate holding those keys, already advanced over the header.
 */
package app.zip;

import java.io.IOException;

import archive.rar5.CipherFactory;

import net.lingala.zip4j.crypto.Decrypter;
import net.lingala.zip4j.crypto.engine.ZipCryptoEngine;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.LocalFileHeader;

import shared.Delegate;

public final class ZipCryptoDecrypter extends BaseEntryStream {
    /**
     * 0 selects the CipherFactory decryptor; every other value selects the password-checked
     * ZipCrypto path.
     */
    public final int mode;

    @Override
    public final Decrypter createDecryptor(LocalFileHeader entry, char[] password, boolean useUtf8ForPassword) throws IOException {
        switch (mode)
        {
            case 0:
            return new CipherFactory(17);
            default:
            {
                // The main check byte is bits 24 to 31 of the CRC; the fallback is bits 8 to 15 of
                // the last-modified time.
                long check = entry.getCrc();
                long fallbackCheck = entry.getLastModifiedTime();
                byte[] header = new byte[12];
                // Reading the 12 header bytes here leaves the raw input positioned at the first
                // byte of entry data.
                readFully(header);
                Delegate decrypter = new Delegate(5);
                ZipCryptoEngine keys = new ZipCryptoEngine();
                // The keys stored here are the same object the loop below advances through the
                // header.
                decrypter.value = keys;
                ZipException.Type wrongPassword = ZipException.Type.WRONG_PASSWORD;
                // A null or empty password is rejected as wrong before any keys are set.
                if (password == null || password.length <= 0) {
                    throw new ZipException("Wrong password!", wrongPassword);
                }
                keys.initKeys(password, useUtf8ForPassword);
                // Decrypt the 12-byte header; its last byte must match one of the entry's check values.
                int i = 0;
                byte current = header[0];
                // Each header byte is decrypted with the current keys, and the plain byte is fed
                // back into updateKeys. For i from 1 to 11, current moves on to header[i]; when i
                // reaches 12, header[11] is checked before its own update.
                while (i < 12) {
                    if (++i == 12) {
                        byte last = (byte) (keys.decryptByte() ^ current);
                        // Example: a CRC of 0x1A2B3C4D requires 0x1A, and a last-modified value of
                        // 0x00007C10 also allows 0x7C.
                        if (last != (byte) (check >> 24) && last != (byte) (fallbackCheck >> 8)) {
                            throw new ZipException("Wrong password!", wrongPassword);
                        }
                    }
                    keys.updateKeys((byte) (keys.decryptByte() ^ current));
                    if (i != 12) {
                        current = header[i];
                    }
                }
                return decrypter;
            }
        }
    }

    public ZipCryptoDecrypter(ZipEntryInputStream source,
                               LocalFileHeader fileHeader, char[] password, int bufferSize, boolean useUtf8ForPassword, int mode) throws IOException {
        // The super constructor calls createDecryptor, which reads mode.
        this.mode = mode;
        super(source, fileHeader, password, bufferSize, useUtf8ForPassword);
    }
}
