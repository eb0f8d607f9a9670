// Stand-in for webview_flutter_android's
// io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonInstanceManager: the instances shared with
// Dart, with the state that its release of finalized instances reads (private in the real class; that
// release loop is app.tasks.TaskRunner's last kind here), containsInstance and addDartCreatedInstance.
package io.flutter.plugins.webviewflutter;

import android.os.Handler;
import android.os.Looper;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.WeakHashMap;

public class AndroidWebkitLibraryPigeonInstanceManager {
    public interface PigeonFinalizationListener {
        void onFinalize(long identifier);
    }

    public final PigeonFinalizationListener finalizationListener;
    public final WeakHashMap<Object, Long> identifiers = new WeakHashMap<>();
    public final HashMap<Long, WeakReference<Object>> weakInstances = new HashMap<>();
    public final HashMap<Long, Object> strongInstances = new HashMap<>();
    public final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
    public final HashMap<WeakReference<Object>, Long> weakReferencesToIdentifiers = new HashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable releaseAllFinalizedInstancesRunnable;
    public boolean hasFinalizationListenerStopped;
    public long clearFinalizedWeakReferencesInterval = 3000;

    public AndroidWebkitLibraryPigeonInstanceManager(PigeonFinalizationListener finalizationListener) {
        // Flutter's manager starts its periodic release of finalized instances here; this
        // constructor schedules nothing.
        this.finalizationListener = finalizationListener;
    }

    public boolean containsInstance(Object instance) {
        return identifiers.containsKey(instance);
    }

    public void addDartCreatedInstance(Object instance, long identifier) {
        // Negative or already used identifiers are accepted here; Flutter's manager rejects them
        // with IllegalArgumentException.
        WeakReference<Object> weakReference = new WeakReference<>(instance, referenceQueue);
        identifiers.put(instance, identifier);
        weakInstances.put(identifier, weakReference);
        weakReferencesToIdentifiers.put(weakReference, identifier);
        strongInstances.put(identifier, instance);
    }
}
