/*
 * Reports a memory shortage to a MethodChannel result under the code memory_limit, with mode
 * choosing one of three fixed messages and partial adding a suffix that matches the chosen
 * message; invoke returns Unit.INSTANCE.
 */
package app.convert;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MemoryLimitCallback implements Function0<Object> {
    public final int mode;
    public final MethodChannel.Result result;
    public final boolean partial;

    public MemoryLimitCallback(MethodChannel.Result result, boolean partial, int mode) {
        super();
        this.mode = mode;
        this.result = result;
        this.partial = partial;
    }

    @Override
    public Object invoke() {
        String suffix;
        // Modes 0 and 1 have their own text, and any other value, such as 2 or -1, takes the
        // default branch.
        switch (mode) {
            case 1:
                suffix = partial ? "\uff0c\u5e76\u68c0\u67e5\u8f93\u51fa\u76ee\u5f55" : "";
                // Each branch sets suffix to an empty string when partial is false and makes
                // exactly one error call with null details, so result is answered once per invoke.
                result.error("memory_limit", "PDF \u7ed3\u6784\u8fc7\u4e8e\u590d\u6742\u6216\u5185\u5b58\u4e0d\u8db3\uff0c\u8bf7\u51cf\u5c11\u6587\u4ef6\u540e\u91cd\u8bd5".concat(suffix), null);
                break;
            case 0:
                suffix = partial ? "\uff0c\u5e76\u68c0\u67e5\u8f93\u51fa\u76ee\u5f55\u4e2d\u7684\u672a\u5b8c\u6210\u6587\u4ef6" : "";
                result.error("memory_limit", "\u5f53\u524d\u8bbe\u5907\u5185\u5b58\u4e0d\u8db3\uff0c\u8bf7\u7f29\u5c0f\u56fe\u7247\u6216\u6587\u6863\u540e\u91cd\u8bd5".concat(suffix), null);
                break;
            default:
                suffix = partial ? "\uff0c\u5e76\u68c0\u67e5\u672a\u5b8c\u6210\u8f93\u51fa" : "";
                result.error("memory_limit", "PDF \u8fc7\u4e8e\u590d\u6742\u6216\u5185\u5b58\u4e0d\u8db3\uff0c\u8bf7\u51cf\u5c11\u5206\u6bb5".concat(suffix), null);
                break;
        }
        return Unit.INSTANCE;
    }
}
