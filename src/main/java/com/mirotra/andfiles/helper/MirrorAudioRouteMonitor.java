/*
 * Tracks whether an external audio output, such as wired, Bluetooth, USB, BLE or a hearing aid, is
 * connected, and reports each change to a listener. Device add and remove callbacks run on a
 * private handler thread and are debounced into refreshRoute. refreshRoute recomputes presence and
 * calls the listener only when the value differs from the stored one. On non-user builds or
 * emulators, a system property can force presence. A once-per-second poll catches edits to that
 * property, since no device callback fires for them. start returns the initial state, and stop
 * unregisters the callback, clears queued work and quits the thread.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.lang.reflect.Method;

final class MirrorAudioRouteMonitor {

    interface Listener {
        void onExternalOutputPresentChanged(boolean present);
    }

    private static final String FAKE_HEADSET_PROPERTY =
            "debug.andfiles.fake_headset";

    /**
     * Debounce window: a device added at t=0 and removed at t=200 gives a single refresh at t=700.
     */
    private static final long ROUTE_DEBOUNCE_MS = 500L;

    private static final long DEBUG_PROPERTY_POLL_INTERVAL_MS = 1_000L;

    private final AudioManager audioManager;

    private final Listener listener;

    private final HandlerThread callbackThread =
            new HandlerThread("anddrive-mirror-audio-route");

    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            scheduleRouteRefresh();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            scheduleRouteRefresh();
        }
    };

    private final Runnable routeRefresh = this::refreshRoute;

    private final Runnable debugPropertyPoll = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            // The poll does not update the stored value itself. It goes through the debounced
            // refresh, so that only one path notifies the listener.
            if (resolveExternalOutputPresent() != externalOutputPresent) {
                scheduleRouteRefresh();
            }
            handler.postDelayed(this, DEBUG_PROPERTY_POLL_INTERVAL_MS);
        }
    };

    private Handler handler;
    private volatile boolean started;
    /**
     * Lets stop, when called from start's failure path, unregister only a callback that was
     * actually registered.
     */
    private boolean callbackRegistered;
    /**
     * Last reported presence. It is read by start on the caller's thread and written on the
     * handler thread.
     */
    private volatile boolean externalOutputPresent;

    MirrorAudioRouteMonitor(Context context, Listener listener) {
        AudioManager manager = context.getSystemService(AudioManager.class);
        if (manager == null) {
            throw new IllegalStateException("AudioManager is unavailable");
        }
        this.audioManager = manager;
        this.listener = listener;
    }

    boolean start() throws Exception {
        if (started) return externalOutputPresent;
        callbackThread.start();
        handler = new Handler(callbackThread.getLooper());
        // started is set before registering, so that a device callback arriving right away is not
        // dropped by the check in scheduleRouteRefresh.
        started = true;
        try {
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, handler);
            callbackRegistered = true;
            // Presence is read after registering, so a change right after this read still arrives
            // through the callback and is compared against this value.
            externalOutputPresent = resolveExternalOutputPresent();
            if (supportsDebugProperty()) {
                handler.postDelayed(
                        debugPropertyPoll,
                        DEBUG_PROPERTY_POLL_INTERVAL_MS
                );
            }
            return externalOutputPresent;
        } catch (Throwable t) {
            stop();
            // Checked exceptions are rethrown as they are, and Errors are wrapped.
            if (t instanceof Exception) throw (Exception) t;
            throw new Exception(t);
        }
    }

    void stop() {
        if (!started) return;
        started = false;
        try {
            if (callbackRegistered) {
                audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            }
        } catch (Throwable t) {
            MirrorServerMain.log(
                    "Audio route callback unregister failed: " + t.getMessage());
        } finally {
            callbackRegistered = false;
            // Removes the pending refresh and the poll. Any poll already running also stops itself
            // through the started check.
            handler.removeCallbacksAndMessages(null);
            callbackThread.quitSafely();
        }
    }

    private void scheduleRouteRefresh() {
        // The local copy ensures that the null check and the posting use the same handler.
        Handler schedulerHandler = handler;
        if (!started || schedulerHandler == null) return;
        schedulerHandler.removeCallbacks(routeRefresh);
        schedulerHandler.postDelayed(routeRefresh, ROUTE_DEBOUNCE_MS);
    }

    private void refreshRoute() {
        if (!started) return;
        boolean presentNow = resolveExternalOutputPresent();
        // An unchanged value is not reported, for example when a second headset is added while one
        // is already connected.
        if (externalOutputPresent == presentNow) return;
        externalOutputPresent = presentNow;
        listener.onExternalOutputPresentChanged(presentNow);
    }

    private boolean resolveExternalOutputPresent() {
        // A property value of "1" wins over the real device list.
        if (supportsDebugProperty()
                && "1".equals(readSystemProperty(FAKE_HEADSET_PROPERTY))) {
            return true;
        }

        // Only output devices are listed. Types outside isExternalOutput, such as the built-in
        // speaker, do not count.
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            if (isExternalOutput(device.getType())) return true;
        }
        return false;
    }

    private static boolean isExternalOutput(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                || type == AudioDeviceInfo.TYPE_USB_DEVICE
                || type == AudioDeviceInfo.TYPE_HEARING_AID;
    }

    // Debug overrides are honoured only on non-user builds or emulators.
    private static boolean supportsDebugProperty() {
        return !"user".equals(Build.TYPE)
                || "1".equals(readSystemProperty("ro.kernel.qemu"));
    }

    private static String readSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // An unset key gives the default "". A reflection failure also returns "", which never
            // equals "1", so the override stays off.
            Object value = get.invoke(null, key, "");
            return (String) value;
        } catch (Throwable t) {
            return "";
        }
    }
}
