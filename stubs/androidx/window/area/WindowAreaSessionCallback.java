// Stand-in for AndroidX window's androidx.window.area.WindowAreaSessionCallback (the called member only).
package androidx.window.area;

public interface WindowAreaSessionCallback {
    void onSessionEnded(Throwable t);
}
