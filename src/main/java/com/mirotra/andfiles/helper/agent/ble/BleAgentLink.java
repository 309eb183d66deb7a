package com.mirotra.andfiles.helper.agent.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import agent.admin.ClientEntry;
import agent.admin.ClientStore;
import agent.admin.OutputListener;
import agent.admin.PeerObserver;
import agent.admin.SyncProtocol;
import app.rtc.CallbackOptions;

/**
 * The agent's nearby link: the paired clients' BLE secrets, the hotspot commands and the network
 * snapshot behind the BLE control channel, all on one owner thread ("amdp-nearby-owner").
 */
public final class BleAgentLink implements BleCredentialProvider, BleCommandHandler {

    private final ClientStore store;
    private final String serial;
    private final CallbackOptions rtc;
    private final HandlerThread thread;
    private final Handler handler;
    private HotspotController hotspot;
    private NetworkStateProvider network;
    private BleTransportRuntime runtime;

    private BleAgentLink(ClientStore store, String serial, CallbackOptions rtc) {
        this.store = store;
        this.serial = serial;
        this.rtc = rtc;
        thread = new HandlerThread("amdp-nearby-owner");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Builds the hotspot controller (its lease kept in dataDir under a key derived from
     * leaseSecret), the network snapshot and the BLE runtime, and starts them on the owner thread.
     * With the agent's RTC handler, the channel also carries RTC offers (capability 0x10).
     */
    public static BleAgentLink start(Context context, ClientStore store, File dataDir,
            byte[] leaseSecret, String serial, int amdpPort, CallbackOptions rtc) throws Exception {
        // app_process sets up no mainline modules: the Bluetooth service manager is initialised
        // once through ActivityThread when it is missing.
        Method serviceManager = Class.forName("android.bluetooth.BluetoothFrameworkInitializer")
                .getDeclaredMethod("getBluetoothServiceManager");
        serviceManager.setAccessible(true);
        if (serviceManager.invoke(null) == null) {
            Method initialize = Class.forName("android.app.ActivityThread").getDeclaredMethod("initializeMainlineModules");
            initialize.setAccessible(true);
            initialize.invoke(null);
            if (serviceManager.invoke(null) == null) {
                throw new IOException("Bluetooth mainline service manager unavailable");
            }
        }
        BleAgentLink link = new BleAgentLink(store, serial, rtc);
        HotspotNetworkCompat compat = new HotspotNetworkCompat(context);
        Handler handler = link.handler;
        link.hotspot = new HotspotController(compat,
                new HotspotLeaseStore(dataDir, MessageDigest.getInstance("SHA-256").digest(leaseSecret)),
                new HotspotController.Poster() {
                    @Override public void post(Runnable action) { handler.post(action); }
                    @Override public void postDelayed(Runnable action, long delayMs) { handler.postDelayed(action, delayMs); }
                    @Override public void removePending(Runnable action) { handler.removeCallbacks(action); }
                });
        link.network = new NetworkStateProvider(compat, link.hotspot, compat, compat, () -> amdpPort,
                snapshot -> {
                    BleTransportRuntime runtime = link.runtime;
                    if (runtime != null) runtime.onNetworkChanged();
                }, handler);
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        link.runtime = new BleTransportRuntime(handler, context, manager, adapter, link, link,
                link.capabilityBits(), false);
        CountDownLatch started = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        handler.post(() -> {
            try {
                link.hotspot.reclaimOnRestart();
                link.network.start();
                link.runtime.start();
            } catch (Throwable error) {
                failure[0] = error;
            } finally {
                started.countDown();
            }
        });
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("nearby start timed out");
        if (failure[0] != null) {
            link.stop();
            throw new IllegalStateException("nearby start failed", failure[0]);
        }
        return link;
    }

    public void stop() {
        runtime.shutdown();
        handler.post(() -> {
            network.stop();
            hotspot.shutdown();
        });
        thread.quitSafely();
    }

    @Override public List<BleCredential> activeCredentials() {
        List<BleCredential> out = new ArrayList<>();
        for (Object item : store.snapshotClients()) {
            ClientEntry client = (ClientEntry) item;
            // remark holds the client's bleSecret (Base64 of 32 bytes).
            if (client.remark == null || client.remark.isEmpty() || !store.isAuthorizedClient(client.id)) continue;
            try {
                out.add(new BleCredential(client.id, Base64.getDecoder().decode(client.remark)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    @Override public DeviceIdentity deviceIdentity() {
        return new DeviceIdentity(capabilityBits(), 0, serial, Build.MODEL);
    }

    private int capabilityBits() {
        return (hotspot.hotspotControllable() ? 15 : 6) | (rtc != null ? 0x10 : 0);
    }

    @Override public boolean supportsHotspot() {
        return hotspot.hotspotControllable();
    }

    @Override public AgentBluetoothProtocol.NetworkSnapshot networkSnapshot() {
        return network.buildSnapshot();
    }

    @Override public PeerObserver createRtcPeer(String clientId, byte[] bleSecret, OutputListener output) {
        return SyncProtocol.createRtcPeer(clientId, bleSecret, output, rtc);
    }

    /**
     * 22 starts the hotspot (23: TLV ssid, password, gateway, band), 26 stops it (27: TLV 1 = 1),
     * 24 and 30 read its state (25/31: TLV state, owned, gateway). Start and stop answer when the
     * controller reports back.
     */
    @Override public HotspotDispatch handleHotspot(int messageType, byte[] payload, String clientId,
            long requestId, HotspotCompletion completion) {
        switch (messageType) {
            case 22:
                hotspot.start(clientId, requestId, result -> completion.complete(startResult(result)));
                return HotspotDispatch.pending(null);
            case 26:
                hotspot.stop(clientId, result -> completion.complete(stopResult(result)));
                return HotspotDispatch.pending(null);
            default:
                HotspotStateView view = hotspot.hotspotState();
                try {
                    return HotspotDispatch.immediate(HotspotResult.ok(messageType + 1,
                            AgentBluetoothProtocol.encodeHotspotState(view.state, view.owned && clientId.equals(view.ownerClientId), view.gateway)));
                } catch (AgentBluetoothProtocol.ProtocolException e) {
                    return HotspotDispatch.immediate(HotspotResult.error(e.errorCode, "hotspot state encoding"));
                }
        }
    }

    private static HotspotResult startResult(HotspotController.StartResult result) {
        switch (result.outcome) {
            case SUCCESS:
                try {
                    return HotspotResult.ok(23, AgentBluetoothProtocol.encodeHotspotStart(
                            result.ssid, result.password, result.gateway, result.band));
                } catch (AgentBluetoothProtocol.ProtocolException e) {
                    return HotspotResult.error(e.errorCode, "start hotspot encoding");
                }
            case EXTERNAL_ACTIVE:
                return HotspotResult.error(11, "external active");
            default:
                return HotspotResult.error(13, result.reason);
        }
    }

    private static HotspotResult stopResult(HotspotController.StopResult result) {
        switch (result.outcome) {
            case STOPPED:
                try {
                    return HotspotResult.ok(27, AgentBluetoothProtocol.encodeHotspotStopped());
                } catch (AgentBluetoothProtocol.ProtocolException e) {
                    return HotspotResult.error(e.errorCode, "stop hotspot encoding");
                }
            case NOT_OWNER:
                return HotspotResult.error(12, "not owner");
            default:
                return HotspotResult.error(14, result.reason);
        }
    }
}
