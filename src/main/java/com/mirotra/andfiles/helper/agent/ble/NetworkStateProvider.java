package com.mirotra.andfiles.helper.agent.ble;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import java.util.List;

/**
 * 管理系统网络 / 热点状态，构建 {@code NetworkSnapshot} 并做变化检测。
 *
 * <p>聚合三类变化源：（a）默认网络 callback，（b）全网络 callback，（c）热点源的 tether /
 * AP-state 回调。蜂窝只在无 wifi 时上报。
 *
 * <h2>构造与线程</h2>
 * {@code owningHandler} 为拥有者线程；网络 callback 经它 post 回来，与
 * {@code onTetherChanged} / {@code onNetworkChanged} 串行。
 */
public final class NetworkStateProvider {

    /** 推播下游（拥有者实现）；本类只负责构 snapshot + key 去重。 */
    public interface PushSink {
        void pushSnapshot(AgentBluetoothProtocol.NetworkSnapshot snapshot);
    }

    /** 注册 tether 状态回调 — 拥有者注入。 */
    public interface TetherRegistration {
        /** @return {@code true} iff registration is active. */
        boolean registerTetherCallback(Handler owningHandler, Runnable onChange);

        void unregisterTetherCallback();
    }

    /** 注册 AP-state 回调 — 拥有者注入。 */
    public interface ApStateRegistration {
        boolean registerApStateCallback(Handler owningHandler, Runnable onChange);

        void unregisterApStateCallback();
    }

    /** AMDP 端口读取 — 拥有者接线使快照与正在广播的 port 一致。 */
    public interface PortSupplier {
        int amdpPort();
    }

    private final NetworkReader reader;
    private final HotspotStatusSource hotspot;
    private final TetherRegistration tetherRegistration;
    private final ApStateRegistration apStateRegistration;
    private final PortSupplier portSupplier;
    private final PushSink pushSink;
    /** 拥有者线程；网络 callback 据此回到该线程。 */
    private final Handler owningHandler;

    private ConnectivityManager.NetworkCallback allNetworksCallback;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Whether the tether listener is currently registered. Tracked per registration so
     * {@link #stop()} only unregisters a callback it actually registered.
     */
    private boolean tetherRegistered;
    /**
     * Whether the AP-state callback is currently registered. Tracked per registration so
     * {@link #stop()} only unregisters a callback it actually registered.
     */
    private boolean apStateRegistered;
    /** 上次推出去的 key（去重用）；运行在 owningHandler。 */
    private String lastPushedKey;

    public NetworkStateProvider(
            NetworkReader reader,
            HotspotStatusSource hotspot,
            TetherRegistration tetherRegistration,
            ApStateRegistration apStateRegistration,
            PortSupplier portSupplier,
            PushSink pushSink,
            Handler owningHandler) {
        this.reader = reader;
        this.hotspot = hotspot;
        this.tetherRegistration = tetherRegistration;
        this.apStateRegistration = apStateRegistration;
        this.portSupplier = portSupplier;
        this.pushSink = pushSink;
        this.owningHandler = owningHandler;
    }

    /** @return {@code true} iff a hotspot-state source is wired. */
    public boolean hotspotEnabled() {
        return hotspot != null;
    }

    // ──────────────────────────────────── lifecycle ──────────────────────────────

    /**
     * Registers the default + all-network callbacks and, when a hotspot source is wired, the
     * tether and AP-state callbacks — all idempotent. Network changes are posted to
     * {@link #owningHandler}.
     */
    public void start() {
        // Each registration is skipped while its field is set, so calling start twice registers
        // nothing new; stop clears the fields so a later start registers again.
        if (networkCallback == null) {
            // The callback only posts to owningHandler, so every push runs on that thread in
            // sequence with onTetherChanged and onNetworkChanged.
            networkCallback = reader.registerDefaultNetworkCallback(
                    () -> owningHandler.post(this::onNetworkChanged), owningHandler);
        }
        if (allNetworksCallback == null) {
            allNetworksCallback = reader.registerAllNetworksCallback(
                    () -> owningHandler.post(this::onNetworkChanged), owningHandler);
        }
        // The result of the register call is stored, so a refused registration stays false and
        // stop never unregisters it.
        if (hotspot != null && tetherRegistration != null && !tetherRegistered) {
            tetherRegistered = tetherRegistration
                    .registerTetherCallback(owningHandler, this::onTetherChanged);
        }
        if (hotspot != null && apStateRegistration != null && !apStateRegistered) {
            // AP-state changes reuse onTetherChanged, so the hotspot source is told about them too
            // before the snapshot is rebuilt.
            apStateRegistered = apStateRegistration
                    .registerApStateCallback(owningHandler, this::onTetherChanged);
        }
    }

    /**
     * Unregisters every active callback and clears the tracked fields — symmetric with
     * {@link #start()}, so a follow-up {@link #start()} re-registers fresh callbacks.
     */
    public void stop() {
        if (networkCallback != null) {
            reader.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (allNetworksCallback != null) {
            reader.unregisterNetworkCallback(allNetworksCallback);
            allNetworksCallback = null;
        }
        // Only a registration that returned true is undone here, and the flag is reset so a later
        // start may register again.
        if (tetherRegistered && tetherRegistration != null) {
            tetherRegistration.unregisterTetherCallback();
            tetherRegistered = false;
        }
        if (apStateRegistered && apStateRegistration != null) {
            apStateRegistration.unregisterApStateCallback();
            apStateRegistered = false;
        }
    }

    // ──────────────────────────────────── push detection ─────────────────────────

    /** 网络 callback（已 post 到 owningHandler）：变化即推，key 去重压抖。 */
    public void onNetworkChanged() {
        pushIfChanged();
    }

    /** tether / AP-state 回调：先通知热点源，再按需推送。 */
    public void onTetherChanged() {
        // The hotspot source is told first, so the snapshot built next reads its updated state.
        if (hotspot != null) {
            hotspot.onExternalTetherChange();
        }
        pushIfChanged();
    }

    private void pushIfChanged() {
        // Without a sink nothing is built at all and lastPushedKey stays unchanged.
        if (pushSink == null) return;
        final AgentBluetoothProtocol.NetworkSnapshot snapshot;
        try {
            snapshot = buildSnapshot();
        } catch (Throwable ignored) {
            return;
        }
        final String key = SnapshotAssembler.snapshotKey(snapshot);
        // lastPushedKey starts as null, so the first snapshot is always pushed; after that, only a
        // key that differs is pushed.
        if (key.equals(lastPushedKey)) return; // de-dup jitter
        lastPushedKey = key;
        pushSink.pushSnapshot(snapshot);
    }

    // ──────────────────────────────────── snapshot ───────────────────────────────

    /**
     * 从下游读取构造 {@code NetworkSnapshot}。当前 wifi 网络存在且为 wifi 传输时带 SSID 与地址；
     * 否则只报活动网络是否为蜂窝。endpoint 列表来自 {@link EndpointEnumerator#enumerate}。
     */
    public AgentBluetoothProtocol.NetworkSnapshot buildSnapshot() {
        // The port is clamped here and again inside assemble; for example, 0 becomes 1 and 70000
        // becomes 65535.
        final int port = SnapshotAssembler.clampPort(portSupplier.amdpPort());
        final HotspotView hs = currentHotspotView();
        // Endpoints are read before the wifi or cellular branch, so both kinds of snapshot carry
        // them.
        final List<AgentBluetoothProtocol.Endpoint> endpoints =
                EndpointEnumerator.enumerate(reader.enumerateNetworks());
        final Network wifiNet = reader.currentWifiNetwork();
        final NetworkCapabilities caps = reader.capabilitiesOf(wifiNet);
        // The network must actually use wifi transport; a current wifi network whose capabilities
        // are missing or lack wifi falls through to the cellular check below.
        if (wifiNet != null && caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            final LinkProperties lp = reader.linkPropertiesOf(wifiNet);
            final List<String> wifi = reader.orderedAddresses(lp);
            // Cellular is reported as false on this path, because cellular is only reported when
            // there is no wifi.
            return SnapshotAssembler.assemble(true, reader.wifiSsid(caps), wifi, false,
                    hs.state, hs.gateway, port, endpoints);
        }
        final Network active = reader.activeNetwork();
        final NetworkCapabilities actCaps = reader.capabilitiesOf(active);
        // A missing active network or missing capabilities counts as not cellular.
        final boolean cell = actCaps != null && actCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        return SnapshotAssembler.assemble(false, null, null, cell, hs.state, hs.gateway, port, endpoints);
    }

    // ──────────────────────────────────── hotspot view ───────────────────────────

    private static final class HotspotView {
        final AgentBluetoothProtocol.HotspotState state;
        final String gateway;

        HotspotView(AgentBluetoothProtocol.HotspotState state, String gateway) {
            this.state = state;
            this.gateway = gateway;
        }
    }

    private HotspotView currentHotspotView() {
        if (hotspot == null) {
            return new HotspotView(AgentBluetoothProtocol.HotspotState.NONE, null);
        }
        final HotspotStateView view = hotspot.hotspotState();
        // Only state 1 carries a gateway; 2 maps to EXTERNAL and every other value maps to NONE.
        switch (view.state) {
            case 1:
                // When DraveTix hotspot is running, hand out its gateway address.
                return new HotspotView(AgentBluetoothProtocol.HotspotState.DRAVETIX,
                        view.gateway);
            case 2:
                return new HotspotView(AgentBluetoothProtocol.HotspotState.EXTERNAL, null);
            default:
                return new HotspotView(AgentBluetoothProtocol.HotspotState.NONE, null);
        }
    }
}
