/*
 * Read and watch operations on the device's networks, implemented by HotspotNetworkCompat.
 * Registration methods return a callback that must later go to unregisterNetworkCallback; queries
 * cover the current Wi-Fi network, capabilities, link properties, SSID and ordered addresses.
 */
package com.mirotra.andfiles.helper.agent.ble;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import java.util.List;

public interface NetworkReader {
    ConnectivityManager.NetworkCallback registerAllNetworksCallback(Runnable onChange, Handler thread);
    void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback);
    Network currentWifiNetwork();
    NetworkCapabilities capabilitiesOf(Network candidate);
    LinkProperties linkPropertiesOf(Network candidate);
    Network activeNetwork();
    List<EndpointEnumerator.NetworkView> enumerateNetworks();
    String wifiSsid(NetworkCapabilities capabilities);
    List<String> orderedAddresses(LinkProperties properties);
    ConnectivityManager.NetworkCallback registerDefaultNetworkCallback(Runnable onChange, Handler thread);
}
