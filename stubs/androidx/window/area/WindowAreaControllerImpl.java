// Stand-in for AndroidX window's androidx.window.area.WindowAreaControllerImpl: only the bodies of the
// lambdas that end a session (kept under the names the code calls, a and b, and
// RearDisplaySessionConsumer.b).
package androidx.window.area;

public class WindowAreaControllerImpl {
    /** transferActivityToWindowArea with a token that is not the rear display's. */
    public static void a(WindowAreaSessionCallback callback) {
        callback.onSessionEnded(new IllegalArgumentException("Invalid WindowAreaInfo token"));
    }

    /** presentContentOnWindowArea with a token that is not the rear display's. */
    public static void b(WindowAreaPresentationSessionCallback callback) {
        callback.onSessionEnded(new IllegalArgumentException("Invalid WindowAreaInfo token"));
    }

    public static final class RearDisplaySessionConsumer {
        WindowAreaSessionCallback appCallback;

        /** onSessionFinished: the session ended without an error. */
        public static void b(RearDisplaySessionConsumer consumer) {
            consumer.appCallback.onSessionEnded(null);
        }
    }
}
