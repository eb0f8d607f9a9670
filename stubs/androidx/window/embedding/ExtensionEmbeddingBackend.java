// Stand-in for AndroidX window's androidx.window.embedding.ExtensionEmbeddingBackend: only
// SplitListenerWrapper's callback and the body of the lambda its accept posts (kept under the name the
// code calls, a).
package androidx.window.embedding;

import androidx.core.util.Consumer;
import java.util.List;

public class ExtensionEmbeddingBackend {
    public static final class SplitListenerWrapper {
        Consumer<List> callback;

        public static void a(SplitListenerWrapper wrapper, List splitsWithActivity) {
            wrapper.callback.accept(splitsWithActivity);
        }
    }
}
