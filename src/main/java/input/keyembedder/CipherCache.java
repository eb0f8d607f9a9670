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

/**
 * Ring of derived AES keys and IVs, looked up by password bytes and salt. The lock on getCipher
 * keeps cursor and slots consistent.
 */
public final class CipherCache {
    public int cursor;
    public final Serializable entries;

    public CipherCache(int cursor, BindPair[] entries) {
        super();
        this.cursor = cursor;
        this.entries = entries;
    }

    /**
     * Needs entries to be a PigeonChannelCall[]. Returns a fresh AES/CBC cipher in decrypt mode
     * with no padding, so input must be a multiple of 16 bytes.
     */
    public synchronized Cipher getCipher(String password, byte[] salt)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException {
        // A null password is rejected before any slot is read or changed.
        if (password == null) {
            throw new InvalidAlgorithmParameterException("password should be specified");
        }
        // UTF-16LE gives two bytes per character, so "ab" becomes 4 bytes, and equal strings
        // always match the same slot.
        byte[] bytes = password.getBytes(StandardCharsets.UTF_16LE);
        // Reuse a previously derived key and IV for the same password and salt.
        for (PigeonChannelCall channelCall : ((PigeonChannelCall[]) entries)) {
            if (channelCall != null
                    && Arrays.equals((byte[]) channelCall.first, bytes)
                    && Arrays.equals((byte[]) channelCall.second, salt)) {
                // On a hit the slot keeps its own copy, so this fresh copy is wiped.
                Arrays.fill(bytes, (byte) 0);
                // Clones go to the cipher so the cached arrays stay inside the slot.
                byte[] key = (byte[]) ((byte[]) channelCall.third).clone();
                byte[] iv = (byte[]) ((byte[]) channelCall.fourth).clone();
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key, "AES"),
                        new IvParameterSpec(iv));
                return cipher;
            }
        }
        // Key derivation runs only when no slot matches.
        byte[][] bytes2 = KeyDerivation.deriveKeyAndIv(bytes, salt);
        // Evict the oldest slot, wiping its key material first.
        PigeonChannelCall channelCall = ((PigeonChannelCall[]) entries)[cursor];
        // A slot is null until it is first filled.
        if (channelCall != null) {
            Arrays.fill((byte[]) channelCall.first, (byte) 0);
            Arrays.fill((byte[]) channelCall.second, (byte) 0);
            Arrays.fill((byte[]) channelCall.third, (byte) 0);
            Arrays.fill((byte[]) channelCall.fourth, (byte) 0);
        }
        ((PigeonChannelCall[]) entries)[cursor] = new PigeonChannelCall(
                bytes,
                (byte[]) salt.clone(),
                bytes2[0],
                bytes2[1],
                11
        );
        // The new slot keeps bytes itself and a clone of salt. Hits never move cursor, so with 4
        // slots the fifth new pair replaces the oldest.
        cursor = (cursor + 1) % ((PigeonChannelCall[]) entries).length;
        byte[] key = (byte[]) ((byte[]) bytes2[0]).clone();
        byte[] iv = (byte[]) ((byte[]) bytes2[1]).clone();
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Kind 2 holds a StringBuilder that getCipher cannot use, and every other kind gets four empty
     * slots.
     */
    public CipherCache(int kind) {
        switch (kind) {
            case 2:
                cursor = 0;
                this.entries = new StringBuilder();
                break;
            default:
                this.entries = new PigeonChannelCall[4];
                cursor = 0;
                break;
        }
    }
}
