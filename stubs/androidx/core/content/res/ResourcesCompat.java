// Stand-in for AndroidX core's androidx.core.content.res.ResourcesCompat: only FontCallback, with the
// body of the lambda that callbackSuccessAsync posts (kept under the name the code calls, a).
package androidx.core.content.res;

import android.graphics.Typeface;

public final class ResourcesCompat {
    public abstract static class FontCallback {
        public abstract void onFontRetrieved(Typeface typeface);

        public static void a(FontCallback callback, Typeface typeface) {
            callback.onFontRetrieved(typeface);
        }
    }
}
