/*
 * decryptData and decode both read value. The two-argument constructor sets it, while the
 * one-argument constructor leaves it null for a caller to fill. decryptData works in place and
 * returns len unchanged; decode turns an IOException into null.
 */
package shared;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import app.image.DecodeParams;
import app.image.HeaderDecodedListener;

import imaging.ImageHolder;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.lingala.zip4j.crypto.Decrypter;
import net.lingala.zip4j.crypto.engine.ZipCryptoEngine;

/**
 * Two roles, chosen by kind: 5 decrypts ZIP entry data with the traditional PKWARE cipher, value
 * holding its ZipCryptoEngine; 11 decodes images with ImageDecoder, value holding the ImageHolder
 * that each header's size is reported for.
 */
public class Delegate implements Decrypter {
    public final int kind;
    public Object value;

    public Delegate(int kind) {
        this.kind = kind;
    }

    public Delegate(ImageHolder holder, int kind) {
        this.kind = kind;
        this.value = holder;
    }

    /** Decrypts len bytes in place from start; every plain byte moves the keys on. */
    @Override
    public int decryptData(byte[] buff, int start, int len) {
        // Throws ClassCastException unless value holds a ZipCryptoEngine, and NullPointerException
        // while value is null.
        ZipCryptoEngine keys = (ZipCryptoEngine) value;
        for (int i = start; i < start + len; i++) {
            byte plain = (byte) (buff[i] ^ keys.decryptByte());
            // The keys advance with the plain byte, not the cipher byte, so bytes must come in
            // stream order, each exactly once.
            keys.updateKeys(plain);
            buff[i] = plain;
        }
        return len;
    }

    /** Decodes the image, or gives null when ImageDecoder cannot. */
    public Bitmap decode(ByteBuffer data, DecodeParams params) {
        try {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(data), new HeaderDecodedListener(this));
        } catch (IOException e) {
            return null;
        }
    }
}
