// Stand-in for AndroidX window's androidx.window.embedding.EmbeddingInterfaceCompat (not served here).
package androidx.window.embedding;

import java.util.List;

public interface EmbeddingInterfaceCompat {
    interface EmbeddingCallbackInterface {
        void onSplitInfoChanged(List<?> splitInfo);
    }
}
