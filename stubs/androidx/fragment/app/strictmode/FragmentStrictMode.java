// Stand-in for AndroidX fragment's androidx.fragment.app.strictmode.FragmentStrictMode: only the policy's
// listener and the bodies of the two lambdas that handlePolicyViolation runs on the host thread (kept
// under the names the code calls, a and b).
package androidx.fragment.app.strictmode;

import android.util.Log;

public final class FragmentStrictMode {
    private static final String TAG = "FragmentStrictMode";

    /** PENALTY_DEATH: log the violation, then throw it. */
    public static void a(String name, Violation violation) {
        Log.e(TAG, "Policy violation with PENALTY_DEATH in " + name, violation);
        throw violation;
    }

    public static void b(Policy policy, Violation violation) {
        policy.listener.onViolation(violation);
    }

    public interface OnViolationListener {
        void onViolation(Violation violation);
    }

    public static final class Policy {
        OnViolationListener listener;
    }
}
