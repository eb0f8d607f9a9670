/*
 * Bundles several small behaviours behind one class: a byte-to-character text encoding, a Flow
 * that emits a single empty list, and a logger factory that hands out a no-op logger. It also
 * provides Zip4j encrypter and decrypter methods that leave data untouched, a factory for JCA
 * engine objects, a Flutter method handler that answers null, empty video listener callbacks and a
 * static path-name check. Only getInstance and onMethodCall read kind. The int constructor sets
 * kind freely, the String constructor fixes it at 21, and the DartExecutor constructor fixes it at
 * 25 while registering a channel handler.
 */
package archive.rar5;

import com.google.crypto.tink.subtle.EngineWrapper;

import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import common.CallbackHandler;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.text.StringsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import net.lingala.zip4j.crypto.Decrypter;
import net.lingala.zip4j.crypto.Encrypter;

import okio.Path;

import org.apache.commons.compress.archivers.zip.ZipEncoding;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * Shared implementation of several small interfaces; {@link #kind}
 * selects the behaviour where it differs.
 */
public final class CipherFactory implements ZipEncoding, Flow, ILoggerFactory, Decrypter, EngineWrapper<Object>, NativeExpressMediaListener, MethodChannel.MethodCallHandler, Encrypter {

    /**
     * Picks the engine class in getInstance: values 3 to 8 each select one class, and any other
     * value yields a Signature.
     */
    public final int kind;

    public CipherFactory(int kind) {
        this.kind = kind;
    }

    /**
     * Returns false when the path's name ends in .class, compared ignoring case, so Foo.CLASS also
     * gives false.
     */
    public static final boolean isNotClassFile(Path item) {
        return !StringsKt.endsWith(item.name(), ".class", true);
    }

    @Override
    public boolean canEncode(String text) {
        // Every string is accepted because encode writes each char's low 8 bits and never fails.
        return true;
    }

    @Override
    public String decode(byte[] bytes) {
        // Stops at the first zero byte, so only the text before a terminator is returned; masking
        // maps each byte to 0..255, so 0xE9 becomes U+00E9 rather than a negative char value.
        StringBuilder builder = new StringBuilder(bytes.length);
        for (byte value : bytes) {
            if (value == 0) {
                break;
            }
            builder.append((char) (value & 0xff));
        }
        return builder.toString();
    }

    @Override
    public ByteBuffer encode(String text) {
        // Each character is written as its low byte, so decode gives back the codes 0 to 255.
        byte[] bytes = new byte[text.length()];
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) text.charAt(index);
        }
        return ByteBuffer.wrap(bytes);
    }

    @Override
    public Logger getLogger(String name) {
        // Every name gets the same shared no-op logger, so nothing is written.
        return NOPLogger.NOP_LOGGER;
    }

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        // If the collector suspends, the COROUTINE_SUSPENDED marker is passed back so the caller's
        // coroutine resumes later; otherwise collection completes with Unit.
        Object result = collector.emit(CollectionsKt.emptyList(), continuation);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException {
        // A null provider uses the default provider lookup; the default branch covers every other
        // kind, including the 21 and 25 set by the other constructors.
        switch (kind) {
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
    public int decryptData(byte[] data, int offset, int length) {
        // The bytes are left as they are and all length bytes are reported as processed; offset is
        // not read.
        return length;
    }

    @Override
    public int encryptData(byte[] data) {
        // Delegates over the whole array, so the result equals data.length.
        return encryptData(data, 0, data.length);
    }

    @Override
    public int encryptData(byte[] data, int offset, int length) {
        return length;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result methodResult) {
        // Both branches give the same reply, whatever kind is.
        switch (kind) {
            case 24:
                methodResult.success(null);
                return;
            default:
                methodResult.success(null);
                return;
        }
    }

    /**
     * Each video callback ignores its arguments and does nothing.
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

    /**
     * The name argument is not read; kind becomes 21.
     */
    public CipherFactory(String name) {
        kind = 21;
    }

    public CipherFactory(DartExecutor messenger) {
        kind = 25;
        // The deferred-component channel's calls go to a CallbackHandler that wraps this instance
        // with code 27, not to onMethodCall directly.
        CallbackHandler handler = new CallbackHandler(this, 27);
        // The channel uses the standard method codec and a null task queue.
        new MethodChannel(messenger, "flutter/deferredcomponent", StandardMethodCodec.INSTANCE, null).setMethodCallHandler(handler);
        FlutterInjector.instance().getClass();
    }
}
