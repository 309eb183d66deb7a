/*
 * Watches the device's active audio playback and tells a listener when playback from another app
 * starts, or, after a quiet spell, has stopped. start reads the current playback list and keeps
 * the result. It then registers a callback that runs on a private handler thread, and posts one
 * re-check so that a change between the read and the registration is not lost. Every update goes
 * through handlePlaybackConfigs, which reports true at once but defers false through a delayed
 * runnable that reads the list again before reporting. Calling start after stop throws, because
 * the same HandlerThread cannot be started twice.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Handler;
import android.os.HandlerThread;

import java.lang.reflect.Method;
import java.util.List;

final class MirrorAudioPlaybackGate {

    interface Listener {
        void onActivePlaybackChanged(boolean active);
    }

    /**
     * Grace period before silence is reported: if playback stops at t=0 and resumes at t=3000, the
     * pending release is removed and no false is sent.
     */
    private static final long IDLE_RELEASE_DELAY_MS = 5_000L;

    private final AudioManager audioManager;

    private final Listener listener;

    /**
     * Compared against each configuration's client uid, so that this process's own playback is
     * skipped.
     */
    private final int ownUid = android.os.Process.myUid();

    private final HandlerThread callbackThread =
            new HandlerThread("anddrive-mirror-audio-gate");

    private final Runnable idleRelease = this::reportIdleIfStillSilent;

    private Handler handler;

    /**
     * Resolved by reflection in start. When it is null, every non-null configuration counts as
     * foreign.
     */
    private Method getClientUidMethod;

    private volatile boolean started;

    /**
     * Last value sent to the listener, or the initial reading. It is volatile because start
     * returns it on the caller's thread while the handler thread writes it.
     */
    private volatile boolean reportedPresent;

    private final AudioManager.AudioPlaybackCallback playbackCallback =
            new AudioManager.AudioPlaybackCallback() {
                @Override
                public void onPlaybackConfigChanged(
                        List<AudioPlaybackConfiguration> configs) {
                    handlePlaybackConfigs(configs);
                }
            };

    MirrorAudioPlaybackGate(Context context, Listener listener) {
        AudioManager manager = context.getSystemService(AudioManager.class);
        if (manager == null) {
            throw new IllegalStateException("AudioManager is unavailable");
        }
        audioManager = manager;
        this.listener = listener;
    }

    boolean start() {
        // A repeated start returns the last known state without registering again.
        if (started) return reportedPresent;

        try {
            getClientUidMethod = AudioPlaybackConfiguration.class
                    .getMethod("getClientUid");
        } catch (Throwable t) {
            getClientUidMethod = null;
        }

        callbackThread.start();
        handler = new Handler(callbackThread.getLooper());
        // The initial state is read before registering, so only the handler thread updates it
        // afterwards.
        boolean initialPresent = hasForeignActivePlayback(
                audioManager.getActivePlaybackConfigurations());
        reportedPresent = initialPresent;
        started = true;
        try {
            audioManager.registerAudioPlaybackCallback(playbackCallback, handler);
        } catch (Throwable t) {
            // Because started is already true here, stop unregisters and quits the thread before
            // the failure is rethrown.
            stop();
            throw new IllegalStateException("registerAudioPlaybackCallback failed", t);
        }
        // A change made before the callback was registered is picked up on the handler thread.
        handler.post(() -> handlePlaybackConfigs(audioManager.getActivePlaybackConfigurations()));
        // The listener is not called for this initial state; the caller gets it only from this
        // return value.
        return initialPresent;
    }

    void stop() {
        if (!started) return;
        started = false;
        try {
            audioManager.unregisterAudioPlaybackCallback(playbackCallback);
        } catch (Throwable t) {
            MirrorServerMain.log("Audio playback gate unregister failed: " + t.getMessage());
        } finally {
            // Drops any pending idle release and the posted re-check, so that no queued work
            // reaches the listener after stop.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            callbackThread.quitSafely();
        }
    }

    private void handlePlaybackConfigs(List<AudioPlaybackConfiguration> configs) {
        if (!started) return;
        if (hasForeignActivePlayback(configs)) {
            // Cancels a pending idle release, so that a short gap in playback never produces a
            // false report.
            handler.removeCallbacks(idleRelease);
            if (!reportedPresent) {
                reportedPresent = true;
                listener.onActivePlaybackChanged(true);
            }
            return;
        }
        // Only acts while true is reported, and each new silent update restarts the full delay.
        if (reportedPresent) {
            handler.removeCallbacks(idleRelease);
            handler.postDelayed(idleRelease, IDLE_RELEASE_DELAY_MS);
        }
    }

    private void reportIdleIfStillSilent() {
        if (!started || !reportedPresent) return;
        // Reads the list again, because playback may have resumed during the delay.
        if (hasForeignActivePlayback(audioManager.getActivePlaybackConfigurations())) return;
        reportedPresent = false;
        listener.onActivePlaybackChanged(false);
    }

    // Playback owned by this process is ignored; anything unidentifiable counts as foreign.
    private boolean hasForeignActivePlayback(List<AudioPlaybackConfiguration> configs) {
        if (configs == null) return false;
        for (AudioPlaybackConfiguration configuration : configs) {
            if (configuration == null) continue;
            if (getClientUidMethod == null) return true;
            try {
                Object uid = getClientUidMethod.invoke(configuration);
                // A single configuration with a non-Integer uid or a uid other than this process's
                // is enough to count as foreign.
                if (!(uid instanceof Integer) || (Integer) uid != ownUid) return true;
            } catch (Throwable t) {
                return true;
            }
        }
        return false;
    }
}
