/*
 * Tracks whether any app other than this process is playing audio and reports changes to an event
 * sink. start looks up the client-uid accessor by reflection, starts a private handler thread,
 * registers the playback callback on it and seeds playing from an initial reading; after that the
 * callback flips playing on the handler thread. stop unregisters the callback, clears queued work
 * and quits the thread.
 */
package app.mirror;

import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Handler;
import android.os.HandlerThread;

import com.mirotra.andfiles.helper.MirrorServerMain;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public final class AudioPlaybackGate {
    public final int ownUid = android.os.Process.myUid();
    public final android.os.HandlerThread thread = new android.os.HandlerThread("anddrive-mirror-audio-gate");
    public final AudioManager audioManager;
    public final EventSink listener;
    public final Tasks2.KeepAwakeTask deferredRelease = new Tasks2.KeepAwakeTask(this, 22);
    public final AudioGateCallback callback = new AudioGateCallback(this);
    public Handler handler;
    public Method clientUidMethod;
    /**
     * Volatile because the callback reads it on the handler thread while start and stop set it on
     * the caller's thread.
     */
    public volatile boolean started;
    public boolean playing;

    public AudioPlaybackGate(AppContext context, EventSink listener) {
        AudioManager manager = context.getSystemService(AudioManager.class);
        if (manager == null) {
            throw new IllegalStateException("AudioManager is unavailable");
        }
        this.audioManager = manager;
        this.listener = listener;
    }

    /** True if any playback belongs to another uid, or its uid cannot be read. */
    public final boolean hasForeignPlayback(List configs) {
        if (configs == null) {
            return false;
        } else {
            Iterator iter = configs.iterator();
            while (true) {
                if (!iter.hasNext()) {
                    return false;
                } else {
                    android.media.AudioPlaybackConfiguration config = (android.media.AudioPlaybackConfiguration) iter.next();
                    if (config != null) {
                        // Without the reflected accessor no uid can be compared, so any non-null
                        // configuration counts as foreign.
                        if (clientUidMethod != null) {
                            try {
                                Object uid = clientUidMethod.invoke(config);
                                if (uid instanceof Integer && ((Integer)uid).intValue() == ownUid) {
                                    continue;
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        // Reached when the uid is not an Integer, differs from ownUid, or reading
                        // it threw.
                        return true;
                    }
                }
            }
        }
    }

    public final boolean start() {
        if (started) {
            return playing;
        } else {
            try {
                Method m = AudioPlaybackConfiguration.class.getMethod("getClientUid");
                clientUidMethod = m;
            } catch (Throwable ignored) {
                clientUidMethod = null;
            }
            // Thread.start throws on a second call, so a gate that has been stopped cannot be
            // started again.
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            this.handler = handler;
            // Set before registering so that a callback arriving at once passes its started check,
            // and so that stop in the catch gets past its own guard.
            started = true;
            try {
                audioManager.registerAudioPlaybackCallback(callback, handler);
            } catch (Throwable t) {
                stop();
                throw new IllegalStateException("registerAudioPlaybackCallback failed", t);
            }
            // The initial reading seeds playing, so the callback's transitions start from the real
            // current state.
            return playing = hasForeignPlayback(audioManager.getActivePlaybackConfigurations());
        }
    }

    public final void stop() {
        if (!started) {
            return;
        }
        started = false;
        try {
            audioManager.unregisterAudioPlaybackCallback(callback);
        } catch (Throwable e) {
            try {
                MirrorServerMain.logInfo("Audio playback gate unregister failed: " + e.getMessage());
            } finally {
                // Cleanup sits in finally, so the thread is quit even if logging throws.
                Handler started = handler;
                if (started != null) {
                    started.removeCallbacksAndMessages(null);
                    thread.quitSafely();
                } else {
                    thread.quitSafely();
                }
            }
            return;
        }
        Handler handler = this.handler;
        if (handler == null) {
            thread.quitSafely(); return;
        }
        // Removes a pending deferred release along with any other queued work before the looper
        // quits.
        handler.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }
}
