package app.task;

import channel.ResultCallback;

public final class ImportFailureReporter implements D2.a_2 {
    public final int kind;
    public final ResultCallback result;
    public final ImageCompressionPlugin task;
    public final Exception item;

    public ImportFailureReporter(ResultCallback result, ImageCompressionPlugin task, Exception item, int kind) {
        this.kind = kind;
        this.result = result;
        this.task = task;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        // Kind 0 always reports an import failure, whatever the flag.
        switch (kind) {
            case 0:
                {
                    result.error("import_failed", task.errorMessage(item), null);
                    return r2.k_2.a;
                }
            default:
                {
                    // The cancelled flag decides whether the failure is reported as a cancellation
                    // or as a compression error.
                    String code = task.cancelledFlag.get() ? "cancelled" : "compression_failed";
                    result.error(code, task.errorMessage(item), null);
                    return r2.k_2.a;
                }
        }
    }
}
