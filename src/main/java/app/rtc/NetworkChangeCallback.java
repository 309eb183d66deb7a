package app.rtc;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import notification.NetworkSnapshot;

/**
 * Default-network callback of the gateway's network watcher: tells the watcher's listener when
 * the default network, or whether it is usable (internet + validated), changes.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkSnapshot watcher;
    public boolean usable;
    public Network network;

    public NetworkChangeCallback(NetworkSnapshot watcher, boolean usable, Network network) {
        this.watcher = watcher;
        this.usable = usable;
        this.network = network;
    }

    @Override
    public void onCapabilitiesChanged(Network next, NetworkCapabilities capabilities) {
        boolean nextUsable = capabilities.hasCapability(12) && capabilities.hasCapability(16);
        boolean changed;
        synchronized (this) {
            changed = nextUsable != usable || !next.equals(network);
            usable = nextUsable;
            network = next;
        }
        if (changed) watcher.listener.run();
    }

    @Override
    public void onLost(Network lost) {
        boolean changed;
        synchronized (this) {
            changed = lost.equals(network);
            if (changed) {
                network = null;
                usable = false;
            }
        }
        if (changed) watcher.listener.run();
    }
}
