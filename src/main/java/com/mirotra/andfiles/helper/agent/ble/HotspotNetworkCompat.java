/*
 * Wraps ConnectivityManager, WifiManager and TetheringManager to report soft-AP state,
 * configuration and gateway address, to start and stop Wi-Fi tethering, and to read and watch
 * networks. Tethering events arrive on a direct executor. They are reduced to Wi-Fi interface
 * names and applied on the caller's Handler, and softApGateway reads those names to find the AP's
 * IPv4 address. The gateway therefore stays null until registerTetherCallback has run and an event
 * has arrived. AP state changes are watched through a reflective SoftApCallback proxy and a
 * broadcast receiver at the same time, both running the same Runnable. Some reads go straight to
 * the wifi service binder through ServiceManager, or fall back to it when a WifiManager method is
 * missing, and failures yield null or the last cached state.
 */
package com.mirotra.andfiles.helper.agent.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TetheringInterface;
import android.net.TetheringManager;
import android.net.TransportInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/** Hotspot and network reads; hidden framework APIs are reached through reflection. */
public final class HotspotNetworkCompat implements HotspotEnvironment, NetworkReader, NetworkStateProvider.TetherRegistration, NetworkStateProvider.ApStateRegistration {

    /**
     * Runs callbacks on whatever thread the framework delivers them on, so the tether and soft-AP
     * callbacks post to the owner's Handler before touching shared state.
     */
    private static final Executor DIRECT = Runnable::run;
    private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * Integer codes returned by getWifiApEnabledState, mapped to FrameworkState by
     * frameworkState(); any other value maps to UNKNOWN.
     */
    private static final int WIFI_AP_STATE_DISABLING = 10;
    private static final int WIFI_AP_STATE_DISABLED = 11;
    private static final int WIFI_AP_STATE_ENABLING = 12;
    private static final int WIFI_AP_STATE_ENABLED = 13;
    private static final int WIFI_AP_STATE_FAILED = 14;

    private final Context context;
    private final ConnectivityManager connectivity;
    private final WifiManager wifi;
    private final TetheringManager tethering;
    /**
     * Incremented on every register and unregister. A posted tether event applies only while its
     * epoch and callback instance are still current, so events queued before a re-registration or
     * unregister are dropped.
     */
    private volatile TetheringManager.TetheringEventCallback tetherCallback;
    private volatile long tetherCallbackEpoch;
    /**
     * Names of Wi-Fi tethered interfaces, replaced as a whole with an unmodifiable set on the
     * handler thread and read by softApGateway. The set is empty until the first tether event and
     * again after unregistering.
     */
    private volatile Set<String> tetheredInterfaces = Collections.emptySet();
    private BroadcastReceiver apStateReceiver;
    /**
     * True when either the broadcast receiver or the soft-AP proxy took hold; set by
     * registerApStateCallback and cleared by unregisterApStateCallback.
     */
    private boolean apStateRegistered;
    /**
     * The live SoftApCallback proxy and the unregister method found with it; both are null when
     * the reflective path failed or after unregistering. The proxy compares itself against this
     * field, so events arriving after unregistering are ignored.
     */
    private Object softApCallback;
    private Method unregisterSoftApCallbackMethod;
    /**
     * Last state read from the wifi service, returned whenever a later read fails; starts as
     * UNKNOWN.
     */
    private volatile FrameworkState lastFrameworkState = FrameworkState.UNKNOWN;

    /**
     * Throws if ConnectivityManager or WifiManager is missing, so later methods use them without
     * null checks. TetheringManager may be null; tetheringAvailable reports that, and the
     * tethering methods answer it with false or a failure result.
     */
    public HotspotNetworkCompat(Context context) {
        this.context = context;
        connectivity = context.getSystemService(ConnectivityManager.class);
        wifi = context.getSystemService(WifiManager.class);
        tethering = context.getSystemService(TetheringManager.class);

        if (connectivity == null || wifi == null) {
            throw new IllegalStateException("ConnectivityManager/WifiManager unavailable");
        }
    }

    @Override
    public boolean registerTetherCallback(Handler handler, Runnable onChange) {
        TetheringManager tethering = this.tethering;
        if (tethering == null) return false;
        // A null TetheringManager returns false before the handler is checked, so a null handler
        // throws only when tethering exists.
        if (handler == null) throw new IllegalArgumentException("owning handler required");
        // Drops any earlier registration first, so each call leaves only the new callback live.
        // The epoch rises twice per call: once in unregister and once below.
        unregisterTetherCallback();
        long epoch = ++tetherCallbackEpoch;
        TetheringManager.TetheringEventCallback callback = new EpochTetheringEventCallback(epoch, handler, onChange);
        tetherCallback = callback;
        tethering.registerTetheringEventCallback(DIRECT, callback);
        return true;
    }

    @Override
    public void unregisterTetherCallback() {
        TetheringManager.TetheringEventCallback callback = tetherCallback;
        // Bumping the epoch before clearing the field makes any event already posted to the
        // handler fail its check, which leaves tetheredInterfaces empty.
        ++tetherCallbackEpoch;
        tetherCallback = null;
        tetheredInterfaces = Collections.emptySet();
        TetheringManager tethering = this.tethering;
        // Unregister failures are swallowed because the local state has already been reset.
        if (tethering != null && callback != null) {
            try {
                tethering.unregisterTetheringEventCallback(callback);
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Tether event listener tied to one registration: it filters on the delivering thread and
     * applies the result on the owner's handler.
     */
    private final class EpochTetheringEventCallback implements TetheringManager.TetheringEventCallback {
        private final long epoch;
        private final Handler handler;
        private final Runnable notify;

        EpochTetheringEventCallback(long epoch, Handler handler, Runnable notify) {
            this.epoch = epoch;
            this.handler = handler;
            this.notify = notify;
        }

        @Override
        public void onTetheredInterfacesChanged(Set<TetheringInterface> interfaces) {
            // Keeps only interfaces of type TETHERING_WIFI. For example, a set holding one USB
            // tether and one Wi-Fi tether yields just the Wi-Fi interface name.
            Set<String> wifiInterfaces = new HashSet<>();
            for (TetheringInterface tetheringInterface : interfaces) {
                if (tetheringInterface != null && tetheringInterface.getType() == TetheringManager.TETHERING_WIFI) {
                    wifiInterfaces.add(tetheringInterface.getInterface());
                }
            }
            Set<String> immutable = Collections.unmodifiableSet(wifiInterfaces);
            handler.post(() -> {
                // Discards the event if this registration was replaced or removed after the event
                // was posted; in that case the notify runnable does not run either.
                if (epoch != tetherCallbackEpoch || tetherCallback != this) return;
                tetheredInterfaces = immutable;
                if (notify != null) notify.run();
            });
        }
    }

    @Override
    public boolean registerApStateCallback(Handler handler, Runnable onChange) {
        WifiManager wifi = this.wifi;
        if (wifi == null) return false;
        if (handler == null) throw new IllegalArgumentException("owning handler required");
        // A second call while registered returns true without registering anything or adopting the
        // new handler and runnable.
        if (apStateRegistered) return true;
        // Both the reflective soft-AP callback and the broadcast receiver are attempted, and
        // either one succeeding counts as registered. When both succeed, a state change may run
        // onChange from each source.
        boolean callbackRegistered = registerSoftApCallback(handler, onChange);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && WIFI_AP_STATE_CHANGED_ACTION.equals(intent.getAction()) && onChange != null) {
                    onChange.run();
                }
            }
        };
        boolean receiverRegistered = false;
        try {
            // Delivered on the given handler; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
            // out. A registration failure is swallowed and only clears receiverRegistered.
            context.registerReceiver(
                    receiver,
                    new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION),
                    null,
                    handler,
                    Context.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        } catch (Throwable ignored) {
        }
        apStateReceiver = receiverRegistered ? receiver : null;
        apStateRegistered = callbackRegistered || receiverRegistered;
        // Runs onChange once right away, so the caller reads the current state without waiting for
        // the first change.
        if (apStateRegistered && onChange != null) {
            onChange.run();
        }
        return apStateRegistered;
    }

    @Override
    public void unregisterApStateCallback() {
        // Returns early when nothing is registered. Fields are cleared before the framework calls,
        // so a failing unregister still leaves this object unregistered.
        if (!apStateRegistered) return;
        BroadcastReceiver receiver = apStateReceiver;
        apStateReceiver = null;
        apStateRegistered = false;
        unregisterSoftApCallback();
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Builds a dynamic proxy for WifiManager.SoftApCallback, registers it through reflection and
     * stores it with its unregister method. Any failure, including a missing class or method,
     * clears both fields and returns false.
     */
    private boolean registerSoftApCallback(Handler handler, Runnable changed) {
        try {
            Class<?> callbackType = Class.forName("android.net.wifi.WifiManager$SoftApCallback");
            if (!callbackType.isInterface()) return false;
            Object proxy = Proxy.newProxyInstance(
                    callbackType.getClassLoader(),
                    new Class[] { callbackType },
                    (instance, method, args) -> {
                        String name = method.getName();
                        // Object methods get identity semantics because the proxy has no real
                        // object behind it. Every other method returns null, which fits the
                        // callback's void methods.
                        if ("hashCode".equals(name)) return System.identityHashCode(instance);
                        if ("equals".equals(name)) return instance == (args != null ? args[0] : null);
                        if ("toString".equals(name)) return "DraveTixSoftApCallback";
                        // Only onStateChanged triggers a notification. It is posted to the handler
                        // and skipped once softApCallback no longer holds this proxy.
                        if ("onStateChanged".equals(name)) {
                            handler.post(() -> {
                                if (softApCallback == instance && changed != null) {
                                    changed.run();
                                }
                            });
                        }
                        return null;
                    });
            Method register = wifi.getClass().getMethod("registerSoftApCallback", Executor.class, callbackType);
            Method unregister = wifi.getClass().getMethod("unregisterSoftApCallback", callbackType);
            // Register is invoked only after both methods resolve, so a registered proxy always
            // has its unregister method stored.
            register.invoke(wifi, DIRECT, proxy);
            softApCallback = proxy;
            unregisterSoftApCallbackMethod = unregister;
            return true;
        } catch (Throwable unavailable) {
            softApCallback = null;
            unregisterSoftApCallbackMethod = null;
            return false;
        }
    }

    private void unregisterSoftApCallback() {
        Object callback = softApCallback;
        Method unregister = unregisterSoftApCallbackMethod;
        softApCallback = null;
        unregisterSoftApCallbackMethod = null;
        if (callback == null || unregister == null) return;
        try {
            unregister.invoke(wifi, callback);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean tetheringAvailable() {
        return tethering != null;
    }

    @Override
    public boolean hotspotActive() {
        return hotspotFrameworkState().isEnabled();
    }

    @Override
    public FrameworkState hotspotFrameworkState() {
        try {
            // Asks the wifi service binder directly. The method is looked up first on the proxy's
            // interfaces, then among its public methods.
            Object service = binderInterface("wifi", "android.net.wifi.IWifiManager$Stub");
            Method method = findMethod(service.getClass().getInterfaces(), "getWifiApEnabledState", 0);
            if (method == null) method = findMethod(service.getClass().getMethods(), "getWifiApEnabledState", 0);
            // A missing method, a non-Integer result or any exception returns the cached state, so
            // callers see the last known value rather than an error.
            if (method == null) return lastFrameworkState;
            Object value = method.invoke(service);
            if (!(value instanceof Integer)) return lastFrameworkState;
            lastFrameworkState = frameworkState((Integer) value);
            return lastFrameworkState;
        } catch (Throwable unavailable) {
            return lastFrameworkState;
        }
    }

    @Override
    public String softApGatewayAddress() {
        return softApGateway();
    }

    /**
     * Returns the first IPv4 address that is neither loopback nor link-local on an interface named
     * in tetheredInterfaces. With no tether event yet, the set is empty and the result is null.
     */
    private String softApGateway() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Reads the volatile set once, so the whole scan uses one snapshot.
            Set<String> tethered = tetheredInterfaces;
            for (NetworkInterface networkInterface : interfaces) {
                if (!tethered.contains(networkInterface.getName())) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Checks for ENABLED alone, so ENABLING, DISABLING and a cached UNKNOWN all give false.
     */
    public boolean wifiApStateActive() {
        return hotspotFrameworkState() == FrameworkState.ENABLED;
    }

    private static FrameworkState frameworkState(int value) {
        switch (value) {
            case WIFI_AP_STATE_DISABLING:
                return FrameworkState.DISABLING;
            case WIFI_AP_STATE_DISABLED:
                return FrameworkState.DISABLED;
            case WIFI_AP_STATE_ENABLING:
                return FrameworkState.ENABLING;
            case WIFI_AP_STATE_ENABLED:
                return FrameworkState.ENABLED;
            case WIFI_AP_STATE_FAILED:
                return FrameworkState.FAILED;
            default:
                return FrameworkState.UNKNOWN;
        }
    }

    /**
     * Tries the public WifiManager getter first. Only NoSuchMethodException leads to the binder
     * fallback; other failures, such as the getter throwing, return null directly.
     */
    public SoftApConfiguration readSoftApConfiguration() {
        try {
            return (SoftApConfiguration) wifi.getClass()
                    .getMethod("getSoftApConfiguration")
                    .invoke(wifi);
        } catch (NoSuchMethodException unavailable) {
            try {
                Object service = binderInterface("wifi", "android.net.wifi.IWifiManager$Stub");
                for (Method method : service.getClass().getMethods()) {
                    if (method.getName().equals("getSoftApConfiguration") && method.getParameterCount() == 0) {
                        return (SoftApConfiguration) method.invoke(service);
                    }
                }
            } catch (Throwable ignored) {
            }
            return null;
        } catch (Throwable failed) {
            return null;
        }
    }

    @Override
    public SoftApFingerprint.ConfigIdentity currentConfigIdentity() {
        SoftApConfiguration config = readSoftApConfiguration();
        if (config == null) return null;
        return identityOf(config);
    }

    /**
     * Builds the identity field by field with fallbacks, so one unreadable field does not lose the
     * rest: SSID falls back to empty, band to -1, BSSID to a fresh six-byte array and hidden to
     * false. An exception from getPassphrase or getSecurityType propagates to the caller.
     */
    public static SoftApFingerprint.ConfigIdentity identityOf(SoftApConfiguration config) {
        String ssid = safeSsid(config);
        String passphrase = config.getPassphrase();
        int securityType = config.getSecurityType();
        int band = softApBand(config);
        byte[] bssid = bssidBytes(config);
        boolean hidden = softApHidden(config);
        return new SoftApFingerprint.ConfigIdentity(ssid, passphrase, bssid, band, securityType, hidden);
    }

    private static String safeSsid(SoftApConfiguration config) {
        try {
            String value = config.getSsid();
            return value != null ? value : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static int softApBand(SoftApConfiguration config) {
        try {
            // getBand is called reflectively; a missing method or a non-Integer result gives -1,
            // which wireBand treats as unknown.
            Object value = config.getClass().getMethod("getBand").invoke(config);
            if (value instanceof Integer) return (Integer) value;
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private static boolean softApHidden(SoftApConfiguration config) {
        try {
            return config.isHiddenSsid();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static byte[] bssidBytes(SoftApConfiguration config) {
        try {
            MacAddress address = config.getBssid();
            if (address == null) return new byte[6];
            // MacAddress.toByteArray is called reflectively, and any failure falls through to a
            // fresh six-byte array, the same as a null BSSID.
            Object value = address.getClass().getMethod("toByteArray").invoke(address);
            if (value instanceof byte[]) return (byte[]) value;
        } catch (Throwable ignored) {
        }
        return new byte[6];
    }

    @Override
    public int wireBand() {
        SoftApConfiguration config = readSoftApConfiguration();
        if (config == null) return 2;
        int bands = softApBand(config);
        if (bands < 0) return 2;
        if ((bands & SoftApConfiguration.BAND_5GHZ) != 0) return 1;
        if ((bands & SoftApConfiguration.BAND_2GHZ) != 0) return 0;
        return 2;
    }

    /**
     * The framework callback reports "started" or "failed:" followed by its result code on the
     * direct executor. Setup problems report failed:no-tethering-manager, or
     * failed:start-exception followed by the exception's simple name.
     */
    @Override
    public void startWifiTethering(AsyncResult callback) {
        TetheringManager tethering = this.tethering;
        if (tethering == null) {
            callback.onResult("failed:no-tethering-manager");
            return;
        }
        try {
            tethering.startTethering(wifiRequest(), DIRECT,
                    new TetheringManager.StartTetheringCallback() {
                        @Override
                        public void onTetheringStarted() {
                            callback.onResult("started");
                        }

                        @Override
                        public void onTetheringFailed(int resultCode) {
                            callback.onResult("failed:" + resultCode);
                        }
                    });
        } catch (Throwable failed) {
            callback.onResult("failed:start-exception:" + failed.getClass().getSimpleName());
        }
    }

    @Override
    public void stopWifiTethering(AsyncResult callback) {
        TetheringManager tethering = this.tethering;
        if (tethering == null) {
            callback.onResult("failed:no-tethering-manager");
            return;
        }
        try {
            // The request-and-callback form of stopTethering is not in API 35; the type form is.
            tethering.stopTethering(TetheringManager.TETHERING_WIFI);
            // Success is reported as soon as the call returns, not when tethering has actually
            // stopped.
            callback.onResult("succeeded");
        } catch (Throwable failed) {
            callback.onResult("failed:stop-exception");
        }
    }

    private TetheringManager.TetheringRequest wifiRequest() {
        return new TetheringManager.TetheringRequest.Builder(TetheringManager.TETHERING_WIFI).build();
    }

    @Override
    public ConnectivityManager.NetworkCallback registerDefaultNetworkCallback(
            Runnable onChange, Handler thread) {
        // Any of the four events on the default network runs onChange on the given handler. The
        // returned callback must be passed to unregisterNetworkCallback to stop it.
        ConnectivityManager.NetworkCallback callback =
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        onChange.run();
                    }

                    @Override
                    public void onLost(Network network) {
                        onChange.run();
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                        onChange.run();
                    }

                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        onChange.run();
                    }
                };
        connectivity.registerDefaultNetworkCallback(callback, thread);
        return callback;
    }

    @Override
    public ConnectivityManager.NetworkCallback registerAllNetworksCallback(
            Runnable onChange, Handler thread) {
        ConnectivityManager.NetworkCallback callback =
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        onChange.run();
                    }

                    @Override
                    public void onLost(Network network) {
                        onChange.run();
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                        onChange.run();
                    }

                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        onChange.run();
                    }
                };
        // Removing NOT_VPN from the default request lets VPN networks match as well, so VPN
        // changes also trigger onChange.
        NetworkRequest request = new NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        connectivity.registerNetworkCallback(request, callback, thread);
        return callback;
    }

    @Override
    public void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        // Exceptions, such as the one for a callback that was never registered, are swallowed.
        try {
            connectivity.unregisterNetworkCallback(callback);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public Network currentWifiNetwork() {
        try {
            // Tries the public getter first. NoSuchMethodException leads to the binder lookup; any
            // other failure returns null.
            return (Network) wifi.getClass().getMethod("getCurrentNetwork").invoke(wifi);
        } catch (NoSuchMethodException unavailableOnOlderReleases) {
            try {
                Object service = binderInterface("wifi", "android.net.wifi.IWifiManager$Stub");
                for (Method method : service.getClass().getMethods()) {
                    if (method.getName().equals("getCurrentNetwork") && method.getParameterCount() == 0) {
                        return (Network) method.invoke(service);
                    }
                }
            } catch (Throwable ignored) {
            }
            return null;
        } catch (Throwable unexpected) {
            return null;
        }
    }

    @Override
    public NetworkCapabilities capabilitiesOf(Network network) {
        // A null network returns null instead of being passed to ConnectivityManager.
        return network == null ? null : connectivity.getNetworkCapabilities(network);
    }

    @Override
    public LinkProperties linkPropertiesOf(Network network) {
        return network == null ? null : connectivity.getLinkProperties(network);
    }

    @Override
    public Network activeNetwork() {
        return connectivity.getActiveNetwork();
    }

    @Override
    public List<EndpointEnumerator.NetworkView> enumerateNetworks() {
        // Builds one view for each network that still has both capabilities and link properties,
        // so a network lost between getAllNetworks and these reads is skipped. Addresses stay
        // unfiltered and in link order, unlike orderedAddresses. A failing getAllNetworks gives an
        // empty list.
        List<EndpointEnumerator.NetworkView> views = new ArrayList<>();
        final Network[] networks;
        try {
            networks = connectivity.getAllNetworks();
        } catch (Throwable unavailable) {
            return views;
        }
        if (networks == null) return views;
        for (Network network : networks) {
            if (network == null) continue;
            NetworkCapabilities capabilities = capabilitiesOf(network);
            LinkProperties properties = linkPropertiesOf(network);
            if (capabilities == null || properties == null) continue;
            boolean vpnTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            boolean wifiTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean cellularTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            String interfaceName = properties.getInterfaceName();
            List<InetAddress> addresses = new ArrayList<>();
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                addresses.add(linkAddress.getAddress());
            }
            views.add(new EndpointEnumerator.NetworkView(
                    vpnTransport, wifiTransport, cellularTransport, interfaceName, addresses));
        }
        return views;
    }

    @Override
    public String wifiSsid(NetworkCapabilities capabilities) {
        try {
            // Prefers the SSID from getConnectionInfo. When that is unknown or empty, it falls
            // back to the WifiInfo inside the given capabilities' transport info, and it returns
            // an empty string when neither gives a name.
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null) {
                String ssid = normalizeSsid(info.getSSID());
                if (!ssid.isEmpty()) return ssid;
            }
        } catch (Throwable ignored) {
        }
        try {
            TransportInfo transport = capabilities == null ? null : capabilities.getTransportInfo();
            if (transport instanceof WifiInfo) {
                return normalizeSsid(((WifiInfo) transport).getSSID());
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Looks up a system service binder by name through ServiceManager and wraps it with the given
     * Stub's asInterface. A missing service throws instead of returning null, so each caller's
     * catch block takes its fallback.
     */
    private static Object binderInterface(String service, String stubName) throws Exception {
        Object binder = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class)
                .invoke(null, service);
        if (binder == null) {
            throw new IllegalStateException(service + " service unavailable");
        }
        return Class.forName(stubName)
                .getMethod("asInterface", Class.forName("android.os.IBinder"))
                .invoke(null, binder);
    }

    /**
     * Returns the first public method with this name and parameter count across the given types,
     * or null; a match in an earlier type wins.
     */
    private static Method findMethod(Class<?>[] types, String name, int parameterCount) {
        for (Class<?> type : types) {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findMethod(Method[] methods, String name, int parameterCount) {
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        return null;
    }

    /**
     * Strips one pair of surrounding quotes and maps null or WifiManager.UNKNOWN_SSID to an empty
     * string. For example, Home wrapped in quotes becomes Home, while a lone quote character stays
     * as it is because the check needs two characters.
     */
    private static String normalizeSsid(String ssid) {
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) return "";
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    @Override
    public List<String> orderedAddresses(LinkProperties properties) {
        return orderedAddressesOf(properties);
    }

    /**
     * A null LinkProperties gives an empty list; otherwise the addresses go through
     * NetworkAddressOrder.order, which filters and sorts them.
     */
    public static List<String> orderedAddressesOf(LinkProperties properties) {
        List<InetAddress> addresses = new ArrayList<>();
        if (properties != null) {
            for (LinkAddress address : properties.getLinkAddresses()) {
                addresses.add(address.getAddress());
            }
        }
        return NetworkAddressOrder.order(addresses);
    }
}
