// Stand-in for AndroidX webkit's androidx.webkit.WebViewCompat: only WebViewStartUpCallback and the
// bodies of the two lambdas that startUpWebView posts to the main thread (kept under the names the
// code calls, a and d).
package androidx.webkit;

public class WebViewCompat {
    public interface WebViewStartUpCallback {
        void onSuccess(WebViewStartUpResult result);
    }

    /** Start-up done without the WebView's own asynchronous start-up: the result carries no timings. */
    public static void a(WebViewStartUpCallback callback) {
        callback.onSuccess(new NullReturningWebViewStartUpResult());
    }

    public static void d(WebViewStartUpCallback callback, WebViewStartUpResult result) {
        callback.onSuccess(result);
    }

    private static final class NullReturningWebViewStartUpResult implements WebViewStartUpResult {}
}
