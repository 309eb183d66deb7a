/*
 * Turns playback configuration changes into active and inactive transitions on the shared gate,
 * running on the handler the gate registers it with.
 */
package app.mirror;

import android.media.AudioManager;

import java.util.List;

/** Playback callback that reports foreign playback at once and delays the release by five seconds. */
public final class AudioGateCallback extends AudioManager.AudioPlaybackCallback {
    public final AudioPlaybackGate gate;

    public AudioGateCallback(AudioPlaybackGate gate) {
        this.gate = gate;
    }

    @Override
    public final void onPlaybackConfigChanged(List configs) {
        AudioPlaybackGate g = this.gate;
        if (!g.started) {
            return;
        }
        boolean active = g.hasForeignPlayback(configs);
        if (active) {
            // Foreign playback cancels any pending release, so a brief gap followed by new
            // playback never reports inactive.
            g.handler.removeCallbacks(g.deferredRelease);
            if (!g.playing) {
                g.playing = true;
                g.listener.onActiveChanged(true);
            }
            return;
        }
        // Only an active gate schedules the release, and re-posting restarts the five-second
        // window on each quiet callback.
        if (g.playing) {
            g.handler.removeCallbacks(g.deferredRelease);
            g.handler.postDelayed(g.deferredRelease, 5000L);
        }
    }
}
