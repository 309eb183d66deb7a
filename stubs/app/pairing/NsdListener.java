// Stand-in for the ADB library's mDNS listener (served by no registry): follows NsdDiscovery's service
// type, resolves what it finds and posts the port of a service on this device to its LiveData (-1 when
// that service is lost).
package app.pairing;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class NsdListener implements NsdManager.DiscoveryListener, NsdManager.ResolveListener {
    private static final String TAG = "AdbMdns";
    private final NsdDiscovery discovery;

    public NsdListener(NsdDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        discovery.setRegistered(true);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Log.w(TAG, "discovery of " + serviceType + " failed: " + errorCode);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        discovery.setRegistered(false);
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Log.w(TAG, "stopping discovery of " + serviceType + " failed: " + errorCode);
    }

    @Override
    public void onServiceFound(NsdServiceInfo info) {
        discovery.getNsdManager().resolveService(info, new NsdListener(discovery));
    }

    @Override
    public void onServiceLost(NsdServiceInfo info) {
        if (info.getServiceName().equals(discovery.getServiceName())) discovery.getPort().postValue(-1);
    }

    @Override
    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
        Log.w(TAG, "resolving " + info.getServiceName() + " failed: " + errorCode);
    }

    @Override
    public void onServiceResolved(NsdServiceInfo info) {
        // Only adbd on this device is of use: the host must be one of this device's addresses.
        if (!discovery.getDiscovering() || !isLocal(info.getHost())) return;
        discovery.setServiceName(info.getServiceName());
        discovery.getPort().postValue(info.getPort());
    }

    private static boolean isLocal(InetAddress host) {
        if (host == null) return false;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (Collections.list(networkInterface.getInetAddresses()).contains(host)) return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot list network interfaces", e);
        }
        return false;
    }
}
