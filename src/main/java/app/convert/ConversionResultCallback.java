/*
 * Turns a cancelled or failed conversion into a MethodChannel error whose code names the case,
 * with the partial flag adding a fixed suffix to the message.
 */
package app.convert;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Reports a failed or cancelled conversion to result as one error call and always returns
 * Unit.INSTANCE.
 */
public final class ConversionResultCallback implements Function0<Object> {
    public final MethodChannel.Result result;
    public final boolean cancelled;
    public final FileConversionPlugin converter;
    public final Exception error;
    public final boolean partial;

    public ConversionResultCallback(MethodChannel.Result result, boolean cancelled, FileConversionPlugin converter, Exception error, boolean partial) {
        super();
        this.result = result;
        this.cancelled = cancelled;
        this.converter = converter;
        this.error = error;
        this.partial = partial;
    }

    @Override
    public Object invoke() {
        String code;
        String message;

        // Cancellation takes priority, and in that branch error is never read, so it may be null;
        // otherwise FileConversionPlugin.errorMessage(error) supplies the message text.
        if (cancelled) {
            code = "cancelled";
            message = "\u8f6c\u6362\u5df2\u53d6\u6d88";
        } else {
            code = "conversion_failed";
            message = FileConversionPlugin.errorMessage(this.error);
        }
        // partial changes only the text, never the code; when it is false the suffix is empty and
        // the message passes unchanged.
        String suffix = partial ? "\u3002\u90e8\u5206\u672a\u5b8c\u6210\u6587\u4ef6\u65e0\u6cd5\u6e05\u7406\uff0c\u8bf7\u68c0\u67e5\u8f93\u51fa\u76ee\u5f55" : "";
        result.error(
                code,
                message.concat(suffix),
                null
        );
        return Unit.INSTANCE;
    }
}
