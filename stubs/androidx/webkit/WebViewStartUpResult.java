// Stand-in for AndroidX webkit's androidx.webkit.WebViewStartUpResult (no member is called).
package androidx.webkit;

public interface WebViewStartUpResult {}
