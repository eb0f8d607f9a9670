/*
 * Builds AES/CBC decryption ciphers from a password and salt and caches each derived key and IV
 * pair in a ring of slots. getCipher encodes the password as UTF-16LE and scans the slots for
 * matching password and salt bytes. On a miss it derives fresh material through KeyDerivation,
 * stores it at cursor and advances cursor. The method is synchronized, so slots and cursor change
 * only under the instance lock.
 */
package input.keyembedder;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.KeyDerivation;
import messages.PigeonChannelCall;

public final class CipherCache {
    public int cursor;
    public final Serializable entries;

    public CipherCache(int cursor, BindPair[] entries) {
        super();
        this.cursor = cursor;
        this.entries = entries;
    }

    public synchronized Cipher getCipher(String password, byte[] salt)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException {
        // A null password fails before any slot is read; salt must be non-null on a miss, because
        // it is cloned for storage.
        if (password == null) {
            throw new InvalidAlgorithmParameterException("password should be specified");
        }
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_16LE);
        // Reuse a previously derived key and IV for the same password and salt.
        for (PigeonChannelCall slot : ((PigeonChannelCall[]) entries)) {
            if (slot != null
                    && Arrays.equals((byte[]) slot.first, passwordBytes)
                    && Arrays.equals((byte[]) slot.second, salt)) {
                // On a hit the freshly encoded password copy is not stored, so it is zeroed here.
                Arrays.fill(passwordBytes, (byte) 0);
                byte[] key = ((byte[]) slot.third).clone();
                byte[] iv = ((byte[]) slot.fourth).clone();
                // NoPadding means the input given to this cipher must be a whole number of 16-byte
                // blocks.
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key, "AES"),
                        new IvParameterSpec(iv));
                return cipher;
            }
        }
        // Example: with 4 slots and cursor 3, the new pair lands in slot 3 and cursor wraps to (3
        // + 1) % 4 = 0.
        byte[][] derived = KeyDerivation.deriveKeyAndIv(passwordBytes, salt);
        // Evict the oldest slot, wiping its key material first.
        PigeonChannelCall oldest = ((PigeonChannelCall[]) entries)[cursor];
        if (oldest != null) {
            Arrays.fill((byte[]) oldest.first, (byte) 0);
            Arrays.fill((byte[]) oldest.second, (byte) 0);
            Arrays.fill((byte[]) oldest.third, (byte) 0);
            Arrays.fill((byte[]) oldest.fourth, (byte) 0);
        }
        ((PigeonChannelCall[]) entries)[cursor] = new PigeonChannelCall(
                passwordBytes,
                salt.clone(),
                derived[0],
                derived[1],
                11
        );
        // The new slot keeps passwordBytes itself and a clone of salt. Hits never move cursor, so with 4
        // slots the fifth new pair replaces the oldest.
        cursor = (cursor + 1) % ((PigeonChannelCall[]) entries).length;
        // These clones keep the cached key and IV arrays apart from the ones handed to the specs.
        byte[] key = derived[0].clone();
        byte[] iv = derived[1].clone();
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new IvParameterSpec(iv));
        return cipher;
    }

    public CipherCache(int kind) {
        switch (kind) {
            case 2:
                cursor = 0;
                this.entries = new StringBuilder();
                break;
            default:
                // Kinds other than 2 get the four-slot array that getCipher scans, and null slots
                // are skipped there.
                this.entries = new PigeonChannelCall[4];
                cursor = 0;
                break;
        }
    }
}
