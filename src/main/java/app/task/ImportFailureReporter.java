/*
 * Reports a failed plugin operation back through a Flutter MethodChannel result, using the
 * plugin's message for the stored exception and no details. The kind fixed at construction picks
 * the error code. Returning Unit lets the block run as a Kotlin Function0.
 */
package app.task;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ImportFailureReporter implements Function0<Object> {
    /**
     * 0 means an import failure; any other value means a compression failure or a cancellation.
     */
    public final int kind;
    public final MethodChannel.Result result;
    public final ImageCompressionPlugin plugin;
    public final Exception error;

    public ImportFailureReporter(MethodChannel.Result result, ImageCompressionPlugin plugin, Exception error, int kind) {
        this.kind = kind;
        this.result = result;
        this.plugin = plugin;
        this.error = error;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    result.error("import_failed", plugin.errorMessage(error), null);
                    return Unit.INSTANCE;
                }
            default:
                {
                    // The cancel flag is read when invoke runs, not when the reporter is built, so
                    // a cancel that arrives in between is reported as cancelled.
                    String code = plugin.getCancelled().get() ? "cancelled" : "compression_failed";
                    result.error(code, plugin.errorMessage(error), null);
                    return Unit.INSTANCE;
                }
        }
    }
}
