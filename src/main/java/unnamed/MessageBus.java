/*
 * Message bus from the adapter threads to the service: post() hands a message code and its
 * argument to the target sink (AppConfig.serviceCallbacks) on the main thread. The codes are
 * listed in ServiceCallbacks.onMessage.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class MessageBus {
    /**
     * A message sent before any sink exists (no device opened yet) is only logged.
     */
    public static void post(int code, Object arg, Object target) {
        if (target instanceof ServiceCallbacks) {
            ServiceCallbacks sink = (ServiceCallbacks) target;
            new Handler(Looper.getMainLooper()).post(() -> sink.onMessage(code, arg));
        } else {
            Log.w("MessageBus", "message " + code + " (" + arg + ") has no receiver");
        }
    }
}
