package notification;

import android.net.ConnectivityManager;
import android.os.HandlerThread;

/**
 * Watches the default network for the RTC sidecar: the gateway registers {@code callback} on
 * {@code connectivity} with a handler on {@code handlerThread}; {@code listener} runs on a change.
 */
public final class NetworkSnapshot {
    public final Runnable listener;
    public Object connectivity;
    public Object handlerThread;
    public Object callback;

    public NetworkSnapshot(Runnable listener) {
        this.listener = listener;
    }

    /** Unregisters the callback and ends the thread, so a later start can register again. */
    public synchronized void stop() {
        if (callback != null && connectivity != null) {
            try {
                ((ConnectivityManager) connectivity).unregisterNetworkCallback(
                        (ConnectivityManager.NetworkCallback) callback);
            } catch (RuntimeException ignored) {
            }
        }
        if (handlerThread != null) ((HandlerThread) handlerThread).quitSafely();
        callback = null;
        handlerThread = null;
        connectivity = null;
    }
}
