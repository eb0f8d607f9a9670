package archive.rar5;

import I4.f;

import M2.m_2;

import codec.Decryptor;
import codec.LengthMapper;

import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import common.CallbackHandler;

import filter.LengthFilter;

import h3.q_2;

import i2.j_2;

import i3.e;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import j2.s;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import text.UriList;

/**
 * Shared implementation of several small interfaces; {@link #algorithmType}
 * selects the behaviour where it differs.
 */
public final class CipherFactory implements UriList, Flow, P4.a_2, Decryptor, LengthMapper, NativeExpressMediaListener, MethodChannel.MethodCallHandler, LengthFilter {

    /**
     * Fixed per instance; the name and messenger constructors set 21 and 25.
     */
    public final int algorithmType;

    public CipherFactory(int algorithmType) {
        this.algorithmType = algorithmType;
    }

    public static final boolean isNotClassFile(q_2 item) {
        q_2 ignored = e.c_3;
        return !m_2.p0(item.b(), ".class", true);
    }

    @Override
    public String decodeAscii(byte[] bytes) {
        // Stops at the first zero byte and maps each byte to the char with the same code 0 to 255.
        // Example: {0x41, 0x00, 0x42} gives "A".
        int length = bytes.length;
        StringBuilder builder = new StringBuilder(length);
        for (byte value : bytes) {
            if (value == 0) {
                break;
            }
            builder.append((char) (value & 0xff));
        }
        return builder.toString();
    }

    @Override
    public ByteBuffer encodeAscii(String text) {
        // Characters outside ASCII are encoded as '?'.
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public P4.b c(String name) {
        return R4.b.a;
    }

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        // Emits a single value. COROUTINE_SUSPENDED must be passed back so the caller suspends and
        // resumes through the continuation.
        Object result = collector.emit(s2.q_2.a, continuation);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    public Object getCryptoInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Types 3 to 8 pick Cipher, KeyAgreement, KeyFactory, KeyPairGenerator, Mac and
        // MessageDigest. Every other value, 21 and 25 included, gives Signature. A null provider
        // uses the installed provider order. An unknown algorithm throws NoSuchAlgorithmException.
        switch (algorithmType) {
            case 3:
                return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
            case 4:
                return provider == null ? KeyAgreement.getInstance(algorithm) : KeyAgreement.getInstance(algorithm, provider);
            case 5:
                return provider == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
            case 6:
                return provider == null ? KeyPairGenerator.getInstance(algorithm) : KeyPairGenerator.getInstance(algorithm, provider);
            case 7:
                return provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
            case 8:
                return provider == null ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, provider);
            default:
                return provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
        }
    }

    @Override
    public int clampSize(int offset, int length, byte[] data) {
        // Length is returned unchanged; offset and data are not read.
        return length;
    }

    @Override
    public int clampSize2(int offset, int length, byte[] data) {
        return length;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result methodResult) {
        // Both branches give the same reply, whatever algorithmType is.
        switch (algorithmType) {
            case 24:
                ((j_2) methodResult).c(null);
                return;
            default:
                ((j_2) methodResult).c(null);
                return;
        }
    }

    /**
     * The media callbacks below do nothing.
     */
    @Override
    public void onVideoCached(NativeExpressADView view) {}

    @Override
    public void onVideoComplete(NativeExpressADView view) {}

    @Override
    public void onVideoError(NativeExpressADView view, AdError error) {}

    @Override
    public void onVideoInit(NativeExpressADView view) {}

    @Override
    public void onVideoLoading(NativeExpressADView view) {}

    @Override
    public void onVideoPageClose(NativeExpressADView view) {}

    @Override
    public void onVideoPageOpen(NativeExpressADView view) {}

    @Override
    public void onVideoPause(NativeExpressADView view) {}

    @Override
    public void onVideoReady(NativeExpressADView view, long duration) {}

    @Override
    public void onVideoStart(NativeExpressADView view) {}

    public CipherFactory(String name) {
        // The name argument is not used.
        algorithmType = 21;
    }

    public CipherFactory(a2.b messenger) {
        algorithmType = 25;
        CallbackHandler handler = new CallbackHandler(this, 27);
        // Any handler set earlier on this channel for the same messenger is replaced.
        new MethodChannel(messenger, "flutter/deferredcomponent", s.a, null).setMethodCallHandler(handler);
        f.E().getClass();
        new HashMap<>();
    }
}
