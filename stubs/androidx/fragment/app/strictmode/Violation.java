// Stand-in for AndroidX fragment's androidx.fragment.app.strictmode.Violation.
package androidx.fragment.app.strictmode;

public abstract class Violation extends RuntimeException {
    protected Violation(String message) {
        super(message);
    }
}
