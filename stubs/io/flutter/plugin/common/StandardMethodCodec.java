// Stand-in for the Flutter embedding's io.flutter.plugin.common.StandardMethodCodec: method calls and
// envelopes as Object arrays through StandardMessageCodec.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);

    private final StandardMessageCodec messageCodec;

    public StandardMethodCodec(StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        return messageCodec.encodeMessage(new Object[] {methodCall.method, methodCall.arguments});
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        // Malformed bytes give ClassCastException here; Flutter's codec throws
        // IllegalArgumentException.
        Object[] call = (Object[]) messageCodec.decodeMessage(methodCall);
        return new MethodCall((String) call[0], call[1]);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return messageCodec.encodeMessage(new Object[] {result});
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return messageCodec.encodeMessage(new Object[] {errorCode, errorMessage, errorDetails});
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        Object[] values = (Object[]) messageCodec.decodeMessage(envelope);
        if (values.length == 1) {
            return values[0];
        }
        // A non-string code or message gives ClassCastException here, not Flutter's
        // IllegalArgumentException.
        throw new FlutterException((String) values[0], (String) values[1], values[2]);
    }
}
