// Stand-in for AndroidX's androidx.activity.OnBackPressedDispatcherOwner (AndroidX is not served; no
// framework class replaces it).
package androidx.activity;

/**
 * Unlike AndroidX's, this interface doesn't extend LifecycleOwner.
 */
public interface OnBackPressedDispatcherOwner {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
