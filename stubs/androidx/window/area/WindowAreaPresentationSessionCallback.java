// Stand-in for AndroidX window's androidx.window.area.WindowAreaPresentationSessionCallback (the called
// member only).
package androidx.window.area;

public interface WindowAreaPresentationSessionCallback {
    void onSessionEnded(Throwable t);
}
