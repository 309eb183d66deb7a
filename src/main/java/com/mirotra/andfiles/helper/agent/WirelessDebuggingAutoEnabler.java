/*
 * Watches Wi-Fi changes on a private looper thread. When the connected network's SSID is in the
 * familiar set, it asks SystemAdbManagerCompat to allow wireless debugging for that SSID and
 * BSSID. run sets up the thread, queues the file load and the startup check, then registers a
 * Wi-Fi callback whose events all funnel into reconcile. The familiar set, the seeded flag and the
 * last handled identity are read and written only on that thread, so no locking is needed. Apart
 * from the file load, only the startup check adds a network to the familiar set.
 */
package com.mirotra.andfiles.helper.agent;

import android.content.Context;

import app.mirror.ShellContext;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.mirotra.andfiles.wirelessadb.SystemAdbManagerCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Requests wireless debugging on familiar Wi-Fi networks; on unfamiliar networks it is left as is.
 *
 * <p>The network connected at startup is remembered as familiar. The most recent familiar SSIDs
 * are persisted to a file and reloaded on the next start.
 */
public final class WirelessDebuggingAutoEnabler implements Runnable {
    private static final String LOG_PREFIX = "[DraveTix Wireless Debugging] ";
    private static final String UNKNOWN_SSID = "<unknown ssid>";
    private static final String ANONYMIZED_BSSID = "02:00:00:00:00:00";
    private static final int MAX_FAMILIAR_NETWORKS = 10;
    private static final File FAMILIAR_NETWORKS_FILE =
            new File("/data/local/tmp/DraveTixAgent/wifi-familiar.txt");

    /**
     * This is a daemon thread, so it never keeps the process alive. It also serves as the handler
     * thread for every network callback.
     */
    private final HandlerThread callbackThread = new HandlerThread("dravetix-wireless-debugging");
    /**
     * Insertion order doubles as recency: the oldest entry comes first and the most recently
     * remembered comes last.
     */
    private final LinkedHashSet<String> familiarNetworks = new LinkedHashSet<>();
    private WifiManager wifi;
    /**
     * Becomes true after the first reconcile even if no Wi-Fi was connected then. In that case
     * nothing is remembered, and only networks loaded from the file count as familiar.
     */
    private boolean seeded;
    /**
     * Holds the ssid/bssid identity of the network last acted on, or null after a disconnect. It
     * lets repeated callbacks for the same network be ignored.
     */
    private String lastHandledNetwork;

    @Override
    public void run() {
        try {
            Context context = ShellContext.obtain();
            wifi = context.getSystemService(WifiManager.class);
            if (wifi == null) {
                throw new IllegalStateException("WifiManager unavailable");
            }
            callbackThread.setDaemon(true);
            callbackThread.start();
            Handler handler = new Handler(callbackThread.getLooper());
            // Seed and enable from the same callback thread so startup can neither skip an
            // already-connected SSID nor overlap with its first callback.
            handler.post(this::loadFamiliarNetworks);
            handler.post(this::authorizeAtStartup);

            // The callback is delivered on the same handler and registered after both posts, so
            // its events queue behind the load and the startup check.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            if (connectivity == null) {
                throw new IllegalStateException("ConnectivityManager unavailable");
            }
            connectivity.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    reconcile();
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    reconcile();
                }

                @Override
                public void onLost(Network network) {
                    reconcile();
                }
            }, handler);
        } catch (Throwable failure) {
            // quitSafely still delivers messages that are already due. If only the
            // ConnectivityManager lookup failed, the queued load and startup check may still run.
            callbackThread.quitSafely();
            System.err.println(LOG_PREFIX + "unavailable: " + failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
    }

    private void authorizeAtStartup() {
        reconcile();
        // seeded is set only after reconcile returns, so that first call alone can remember the
        // startup network.
        seeded = true;
    }

    private void reconcile() {
        try {
            reconcileOrThrow();
        } catch (Throwable failure) {
            System.err.println(LOG_PREFIX + "reconcile failed: " + failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
    }

    private void reconcileOrThrow() throws Exception {
        WifiNetwork network = currentWifiNetwork();
        // No connected Wi-Fi, or an unreadable SSID or BSSID, counts as a disconnect and clears
        // the identity. Returning to the same network later is then handled afresh.
        if (network == null) {
            lastHandledNetwork = null;
            return;
        }
        // onCapabilitiesChanged can fire many times for one network, and a matching identity stops
        // each of these from re-requesting. Roaming to another BSSID of the same SSID changes the
        // identity and triggers a new request.
        if (network.identity.equals(lastHandledNetwork)) {
            return;
        }
        if (!seeded) {
            rememberFamiliarNetwork(network.ssid);
        }
        if (!familiarNetworks.contains(network.ssid)) {
            // Recording the identity means the log line appears once per network, not on every
            // callback.
            lastHandledNetwork = network.identity;
            System.err.println(LOG_PREFIX + "unfamiliar network, leaving wireless debugging as is");
            return;
        }
        // The SSID is passed raw as Wi-Fi reported it, quotes included, not in normalized form. If
        // this call throws, lastHandledNetwork is left unchanged and the next callback retries.
        SystemAdbManagerCompat.create().allowWirelessDebugging(true, network.bssid, network.rawSsid);
        lastHandledNetwork = network.identity;
        System.err.println(LOG_PREFIX + "enable requested for familiar network");
    }

    private WifiNetwork currentWifiNetwork() {
        WifiInfo info = wifi.getConnectionInfo();
        // A network id of -1 means no configured network is connected.
        if (info == null || info.getNetworkId() == -1) {
            return null;
        }
        String rawSsid = info.getSSID();
        String ssid = normalizeSSID(rawSsid);
        String bssid = normalizeBSSID(info.getBSSID());
        if (ssid == null || bssid == null) {
            return null;
        }
        return new WifiNetwork(ssid, rawSsid, bssid);
    }

    private static String normalizeSSID(String rawSSID) {
        if (rawSSID == null) {
            return null;
        }
        String normalized = rawSSID.trim();
        // Strips one pair of surrounding quotes, so "Home" becomes Home. Line breaks are then
        // replaced so each name fits on one line of the file.
        if (normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        normalized = normalized.replace('\n', ' ').replace('\r', ' ').trim();
        // The unknown-SSID placeholder, compared ignoring case, is treated as no SSID.
        if (normalized.isEmpty() || UNKNOWN_SSID.equalsIgnoreCase(normalized)) {
            return null;
        }
        return normalized;
    }

    private static String normalizeBSSID(String rawBSSID) {
        if (rawBSSID == null) {
            return null;
        }
        String normalized = rawBSSID.trim();
        // The anonymized BSSID constant identifies no access point and is treated as absent.
        if (normalized.isEmpty() || ANONYMIZED_BSSID.equalsIgnoreCase(normalized)) {
            return null;
        }
        return normalized;
    }

    private void rememberFamiliarNetwork(String ssid) {
        // Removing first moves an existing SSID to the end; add alone would keep its old position.
        familiarNetworks.remove(ssid);
        familiarNetworks.add(ssid);
        // Drop the oldest entries beyond the limit.
        while (familiarNetworks.size() > MAX_FAMILIAR_NETWORKS) {
            // With 10 entries, a new SSID makes 11, and the first, least recently remembered, is
            // dropped.
            familiarNetworks.remove(familiarNetworks.iterator().next());
        }
        List<String> snapshot = new ArrayList<>(familiarNetworks);
        // The whole file is rewritten on each call. FileWriter does not create the parent
        // directory, so if it is missing the write fails and only the in-memory set is updated.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(FAMILIAR_NETWORKS_FILE))) {
            for (String knownNetwork : snapshot) {
                writer.write(knownNetwork);
                writer.newLine();
            }
        } catch (Throwable failure) {
            System.err.println(LOG_PREFIX + "could not persist familiar networks: " + failure.getClass().getSimpleName());
        }
    }

    private void loadFamiliarNetworks() {
        if (!FAMILIAR_NETWORKS_FILE.isFile()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(FAMILIAR_NETWORKS_FILE))) {
            // Each line is moved to the end as it is read, so file order becomes recency. No size
            // cap applies here; an oversized file is trimmed on the next remember.
            for (String line; (line = reader.readLine()) != null; ) {
                String ssid = line.trim();
                if (!ssid.isEmpty()) {
                    familiarNetworks.remove(ssid);
                    familiarNetworks.add(ssid);
                }
            }
        } catch (Throwable failure) {
            System.err.println(LOG_PREFIX + "could not read familiar networks: " + failure.getClass().getSimpleName());
        }
    }

    private static final class WifiNetwork {
        final String ssid;
        final String rawSsid;
        final String bssid;
        final String identity;

        WifiNetwork(String ssid, String rawSsid, String bssid) {
            this.ssid = ssid;
            this.rawSsid = rawSsid;
            this.bssid = bssid;
            // Combining SSID and BSSID means a change in either one counts as a new network for
            // reconcile.
            this.identity = ssid + "/" + bssid;
        }
    }
}
