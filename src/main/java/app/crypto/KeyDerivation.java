/*
 * Derives keys from a password and salt in two schemes. deriveKeyAndIv runs an iterated SHA-1 over
 * password, salt and a round counter to produce a 16-byte key and a 16-byte IV. deriveKey runs
 * PBKDF2-HMAC-SHA256 and keeps recent results in a four-slot round-robin cache of Hasher objects
 * whose fields hold password, salt, log2 count and result. The lookup and insert are done inside
 * the synchronized deriveKey. verifyCheck compares a SHA-256 prefix with a stored checksum.
 */
package app.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.github.junrar.exception.RarException;

public abstract class KeyDerivation {
    public static int cacheIndex;
    public static final Hasher[] cache = new Hasher[4];

    public static byte[][] deriveKeyAndIv(byte[] password, byte[] salt) throws NoSuchAlgorithmException {
        byte[] combined = new byte[password.length + salt.length];
        System.arraycopy(password, 0, combined, 0, password.length);
        System.arraycopy(salt, 0, combined, password.length, salt.length);
        byte[] iv = new byte[16];
        byte[] key = new byte[16];
        MessageDigest sha1 = MessageDigest.getInstance("sha-1");
        // The round number is appended as three little-endian bytes; 262144 rounds need only 18
        // bits, so they fit.
        byte[] counter = new byte[3];
        for (int round = 0; round < 262144; round++) {
            try {
                sha1.update(combined);
                counter[0] = (byte) round;
                counter[1] = (byte) (round >>> 8);
                counter[2] = (byte) (round >>> 16);
                sha1.update(counter);
                // Every 16384 rounds a clone of the running digest is finished without disturbing
                // the main one. Its last byte becomes IV byte round/16384, which fills indices 0
                // to 15 at rounds 0, 16384, …, 245760.
                if (round % 16384 == 0) {
                    try {
                        iv[round / 16384] = ((MessageDigest) sha1.clone()).digest()[19];
                    } catch (CloneNotSupportedException e) {
                        throw new IllegalStateException("SHA-1 MessageDigest is not cloneable", e);
                    }
                }
            } catch (Throwable th) {
                // The joined password copy is zeroed before any exception propagates, as it is on
                // the normal path.
                Arrays.fill(combined, (byte) 0);
                throw th;
            }
        }
        Arrays.fill(combined, (byte) 0);
        byte[] digest = sha1.digest();
        // The first 16 digest bytes are read as four big-endian words and written low byte first,
        // which reverses each group of four: key[0..3] is digest[3], digest[2], digest[1],
        // digest[0].
        for (int word = 0; word < 4; word++) {
            for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
                int base = word * 4;
                key[(word * 4) + byteIndex] = (byte) ((((digest[base] * 16777216) & ~0xffffff) | ((digest[base + 1] * 65536) & 16711680) | ((digest[base + 2] * 256) & 65280) | (digest[base + 3] & 255)) >>> (byteIndex * 8));
            }
        }
        return new byte[][]{key, iv};
    }

    public static synchronized DerivedKeys deriveKey(byte[] password, int log2Count, byte[] salt) throws RarException {
        if (log2Count > 24) {
            throw new RarException("RAR5 KDF Lg2Count exceeds 24");
        }
        // A hit needs an equal count, equal password bytes and equal salt bytes, and it returns
        // the DerivedKeys object stored earlier.
        for (int i = 0; i < 4; i++) {
            Hasher entry = cache[i];
            if (entry != null && entry.bufferLength == log2Count && Arrays.equals(entry.buffer, password) && Arrays.equals((byte[]) entry.lanes, salt)) {
                return (DerivedKeys) entry.finalState;
            }
        }
        // Example: log2Count 15 runs 32768 iterations. The first two results go straight into
        // DerivedKeys and the third is folded below.
        byte[][] pbkdf2Result = pbkdf2(password, 1 << log2Count, salt);
        byte[] passwordCheck = new byte[8];
        // Folds the 32-byte third result into 8 bytes by XOR. Byte i lands at i % 8, so
        // passwordCheck[0] is bytes 0, 8, 16 and 24 XORed together.
        for (int i = 0; i < 32; i++) {
            int index = i % 8;
            passwordCheck[index] = (byte) (passwordCheck[index] ^ pbkdf2Result[2][i]);
        }
        DerivedKeys derivedKeys = new DerivedKeys(pbkdf2Result[0], pbkdf2Result[1], passwordCheck);
        // Password and salt are cloned so later changes to the caller's arrays cannot alter a
        // cached entry. Slots are replaced in turn, and the fifth derivation overwrites slot 0.
        cache[cacheIndex++ % 4] = new Hasher(password.clone(), salt.clone(), log2Count, derivedKeys);
        return derivedKeys;
    }

    // Returns the PBKDF2-HMAC-SHA256 values after the given iterations and after 16 and 32 more.
    public static byte[][] pbkdf2(byte[] password, int iterations, byte[] salt) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // SecretKeySpec rejects an empty key, so an empty password becomes a single zero byte.
            if (password.length == 0) {
                password = new byte[1];
            }
            mac.init(new SecretKeySpec(password, "HmacSHA256"));
            // The salt is followed by a 4-byte big-endian block index of 1, the only block
            // computed, because the output is one 32-byte HMAC.
            byte[] saltBlock = new byte[salt.length + 4];
            System.arraycopy(salt, 0, saltBlock, 0, salt.length);
            saltBlock[saltBlock.length - 1] = 1;
            byte[] block = mac.doFinal(saltBlock);
            byte[] result = block.clone();
            // result is never reset between parts, so each part continues the same XOR chain. With
            // iterations 1 the first part is just the first HMAC.
            int[] counts = {iterations - 1, 16, 16};
            byte[][] parts = new byte[3][];
            for (int part = 0; part < 3; part++) {
                for (int round = 0; round < counts[part]; round++) {
                    byte[] next = mac.doFinal(block);
                    for (int j = 0; j < 32; j++) {
                        result[j] = (byte) (result[j] ^ next[j]);
                    }
                    block = next;
                }
                parts[part] = result.clone();
            }
            return parts;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    /**
     * Only the first four bytes of the SHA-256 digest are compared, so checksum needs at
     * least four bytes.
     */
    public static boolean verifyCheck(byte[] checkValue, byte[] checksum) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(checkValue);
            for (int i = 0; i < 4; i++) {
                if (digest[i] != checksum[i]) {
                    return false;
                }
            }
            return true;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
