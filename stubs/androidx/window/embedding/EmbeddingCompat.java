// Stand-in for AndroidX window's androidx.window.embedding.EmbeddingCompat (not served here). a(...) is
// the compiler-made body of its split-info listener, under the name the code calls: it hands the list on.
package androidx.window.embedding;

import java.util.List;

public class EmbeddingCompat {
    public static void a(EmbeddingInterfaceCompat.EmbeddingCallbackInterface callback, EmbeddingCompat embeddingCompat, List<?> splitInfo) {
        callback.onSplitInfoChanged(splitInfo);
    }
}
