/*
 * Watches audio output devices for headset-like routes. Device add and remove events go to
 * scheduleRouteCheck, which posts one notify task on a private handler thread 500 ms after the
 * latest event. hasHeadsetRoute answers the question by scanning the output devices. stop
 * unregisters the device callback, drops queued tasks and quits the thread.
 */
package app.mirror;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import callbacks.IndexedCallback;

import com.mirotra.andfiles.helper.MirrorServerMain;

import java.lang.reflect.Method;

public final class AudioRouteMonitor {
    public final HandlerThread thread = new HandlerThread("anddrive-mirror-audio-route");
    public final AudioManager audioManager;
    public final EventSink listener;
    public final AudioDeviceListener deviceCallback = new AudioDeviceListener(this);
    public final Tasks2.KeepAwakeTask notifyTask = new Tasks2.KeepAwakeTask(this, 23);
    public final IndexedCallback checkTask = new IndexedCallback(this, 16);
    public Handler handler;
    /**
     * Gates both scheduleRouteCheck and stop; volatile because device callbacks read it on another
     * thread.
     */
    public volatile boolean monitoring;
    public volatile boolean started;
    public boolean registered;

    public AudioRouteMonitor(AppContext context, EventSink listener) {
        this.audioManager = context.getSystemService(AudioManager.class);
        if (audioManager == null) {
            throw new IllegalStateException("AudioManager is unavailable");
        }
        this.listener = listener;
    }

    public static void scheduleRouteCheck(AudioRouteMonitor m) {
        Handler h = m.handler;
        // Removing before posting merges a burst: events at 0, 200 and 400 ms yield one run at 900
        // ms.
        if (m.monitoring && h != null) {
            h.removeCallbacks(m.notifyTask);
            h.postDelayed(m.notifyTask, 500L);
        }
    }

    /**
     * Reads a hidden platform property by reflection; any failure, including a missing class or
     * method, gives an empty string, which matches no expected value.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method get = props.getMethod("get", String.class, String.class);
            Object result = get.invoke(null, key, "");
            return (String) result;
        } catch (Throwable t) {
            return "";
        }
    }

    public final boolean hasHeadsetRoute() {
        // Stays true for every build type except user; on user builds it takes the value of the
        // kernel property check.
        boolean emulator = true;

        AudioDeviceInfo[] devices;
        int type;
        if ("user".equals(Build.TYPE)) {
            emulator = "1".equals(getSystemProperty("ro.kernel.qemu"));
        }

        // Non-user builds and emulators may fake a headset through a system property.
        if (emulator && "1".equals(getSystemProperty("debug.andfiles.fake_headset"))) {
            return true;
        }

        devices = audioManager.getDevices(2);
        for (AudioDeviceInfo info : devices) {
            type = info.getType();

            // Only the listed device types count; the first match returns true, and an empty
            // device array returns false.
            switch (type) {
                case 3:
                case 4:
                case 8:
                case 11:
                case 22:
                case 23:
                case 26:
                case 27:
                    type = 1;
                    break;
                default:
                    type = 0;
                    break;
            }
            
            if (type != 0) return true;
        }
        return false;
    }

    public final void stop() {
        // After the first call, repeated stop calls do nothing.
        if (!monitoring) return;
        monitoring = false;

        try {
            if (registered) audioManager.unregisterAudioDeviceCallback(deviceCallback);
        } catch (Throwable e) {
            try {
                MirrorServerMain.logInfo("Audio route callback unregister failed: " + e.getMessage());
            } finally {
                // Cleanup is in finally, so the handler is cleared and the thread quit even if
                // logging throws.
                registered = false;
                Handler h = handler;
                h.removeCallbacksAndMessages(null);
                thread.quitSafely();
            }
            return;
        }
        registered = false;
        Handler h = handler;

        h.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }
}
