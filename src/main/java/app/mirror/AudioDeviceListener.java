/*
 * Forwards both device-added and device-removed events from the audio system to one route monitor,
 * which merges them into a single delayed route check.
 */
package app.mirror;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/** Device callback that reuses one coalescing notification task. */
public final class AudioDeviceListener extends AudioDeviceCallback {
    public final AudioRouteMonitor route;

    public AudioDeviceListener(AudioRouteMonitor route) {
        this.route = route;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] added) {
        // The device arrays are ignored; only the fact that something changed matters.
        AudioRouteMonitor.scheduleRouteCheck(route);
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
        AudioRouteMonitor.scheduleRouteCheck(route);
    }
}
