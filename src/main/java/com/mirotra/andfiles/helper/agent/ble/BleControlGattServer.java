/*
 * Hosts one generation of a GATT service with a write-only RX characteristic and a notify-only TX
 * characteristic. Each connected device gets a Connection pairing a BleControlSession with a
 * notification queue. Every Bluetooth callback copies what it needs and does its work inside
 * owner.postToOwner, and that work is dropped when the owner no longer treats this instance as
 * current. A session starts only after the client enables notifications on TX and an MTU has been
 * seen. RX writes then feed the session's reassembler. Outgoing envelopes are fragmented to the
 * locked payload size and sent as notifications, the next chunk pumped from onNotificationSent.
 */
package com.mirotra.andfiles.helper.agent.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One GATT server generation; all callback work is posted to the owner. */
final class BleControlGattServer {
    interface Owner {
        boolean isCurrentGattServer(BleControlGattServer server);
        byte[] currentAdvertNonce();
        BleCredentialProvider credentialProvider();
        BleCommandHandler commandHandler();
        void onServiceRegistered(BleControlGattServer server);
        void onServiceRegistrationFailed(BleControlGattServer server, int status);
        boolean onUnauthenticatedConnectAllowed();
        void onConnectionEstablished(BleControlGattServer server, BluetoothDevice device);
        void onConnectionClosed(BleControlGattServer server, BluetoothDevice device,
                                boolean authenticated);
        void onSessionAuthenticated(BleControlGattServer server, BluetoothDevice device,
                                    String peerPkHex);
        void onAuthenticatedActivity(BleControlGattServer server, BluetoothDevice device);
        void onAuthenticationFailure();
        void postToOwner(Runnable work);
    }

    /**
     * The default LE ATT MTU of 23 minus the 3-byte ATT header. It is used until an MTU change is
     * observed and as the lower bound after one.
     */
    private static final int DEFAULT_ATT_PAYLOAD_MAX = 20;
    private static final UUID SERVICE_UUID =
            UUID.fromString("95e619f9-e93d-42d7-b284-f301e85b3add");
    private static final UUID RX_UUID =
            UUID.fromString("95e619f9-e93d-42d7-b284-f301e85b3a01");
    private static final UUID TX_UUID =
            UUID.fromString("95e619f9-e93d-42d7-b284-f301e85b3a02");
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Owner owner;
    private final Context context;
    private final BluetoothManager manager;
    private final SecureRandom random;
    /**
     * Keyed by device address. Every per-link lookup in the callbacks goes through this map.
     */
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    private BluetoothGattServer gattServer;
    private BluetoothGattCharacteristic controlTx;
    /**
     * Set before addService is called, so open() runs at most once per instance, even when it
     * throws.
     */
    private boolean serviceAddRequested;
    private boolean serviceRegistered;
    private boolean closed;

    BleControlGattServer(Owner owner, Context context, BluetoothManager manager,
                         SecureRandom random) {
        this.owner = owner;
        this.context = context;
        this.manager = manager;
        this.random = random;
    }

    private static void log(String message) {
        System.err.println("[DraveTix Device Agent] ble-gatt: " + message);
    }

    /**
     * Registration finishes asynchronously in onServiceAdded. Until then isServiceRegistered stays
     * false.
     */
    void open() {
        if (serviceAddRequested) return;
        gattServer = manager.openGattServer(context, gattServerCallback);
        // Throws rather than continuing, so a null server is never used by the callbacks.
        if (gattServer == null) throw new IllegalStateException("openGattServer returned null");
        BluetoothGattService service = new BluetoothGattService(
                SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(
                RX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlTx = new BluetoothGattCharacteristic(
                TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The client writes this CCCD to turn TX notifications on or off; onDescriptorWriteRequest
        // handles those writes.
        controlTx.addDescriptor(new BluetoothGattDescriptor(
                CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ |
                        BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(controlTx);
        serviceAddRequested = true;
        if (!gattServer.addService(service))
            throw new IllegalStateException("addService returned false");
    }

    void close() {
        // Idempotent: only the first call tears down. Later posted callbacks are filtered by the
        // owner's current-server check and the null gattServer.
        if (closed) return;
        closed = true;
        log("closing server connections=" + connections.size()
                + " serviceRegistered=" + serviceRegistered);
        // Each session is closed and its queued chunks dropped before the link is cancelled.
        for (Connection connection : connections.values()) {
            connection.session.close();
            connection.notifications.clear();
            BluetoothGattServer server = gattServer;
            if (server != null) {
                // Failures are swallowed so one bad link does not stop the rest of the teardown.
                try { server.cancelConnection(connection.device); } catch (Throwable ignored) {}
            }
        }
        // With the map cleared, later disconnect callbacks find no entry, so onConnectionClosed is
        // not reported for these links.
        connections.clear();
        BluetoothGattServer server = gattServer;
        if (server != null) {
            try { server.clearServices(); } catch (Throwable ignored) {}
            try { server.close(); } catch (Throwable ignored) {}
        }
        gattServer = null;
        controlTx = null;
        serviceRegistered = false;
    }

    boolean isServiceRegistered() { return serviceRegistered; }

    void enforceUnauthenticatedDeadline(BluetoothDevice device) {
        // Ignored after close, and for addresses with no connection entry.
        if (closed || gattServer == null) return;
        Connection connection = connections.get(device.getAddress());
        if (connection == null) return;
        // Only a link still unauthenticated is ended, with error code 9. An authenticated link is
        // left alone.
        if (!connection.session.isAuthenticated()) {
            connection.session.terminateFatal(9, "unauth-deadline");
        }
    }

    void evictAuthenticatedByAddress(String address) {
        if (closed || gattServer == null) return;
        Connection connection = connections.get(address);
        // Only cancels the link. Cleanup and onConnectionClosed follow when the disconnect
        // callback reaches handleDisconnected.
        if (connection != null) disconnect(connection.device, "evict-idle");
    }

    void pushNetworkSnapshotToAuthenticated() {
        if (closed) return;
        for (Connection connection : connections.values()) connection.session.pushNetworkSnapshot();
    }


    private void handleConnected(BluetoothDevice device, String address) {
        // A repeated connected event for a known address is ignored, so the existing session is
        // not replaced.
        if (connections.containsKey(address)) return;
        // A refused link gets no Connection entry, so its later disconnect event reports nothing
        // to the owner.
        if (!owner.onUnauthenticatedConnectAllowed()) {
            disconnect(device, "unauth-concurrency-or-rate-limit");
            return;
        }
        Connection connection = new Connection(device, address);
        connections.put(address, connection);
        log("connected connections=" + connections.size());
        owner.onConnectionEstablished(this, device);
    }

    private void handleDisconnected(BluetoothDevice device, String address) {
        // The entry is removed first, so a second disconnect event for the address returns early.
        Connection connection = connections.remove(address);
        if (connection == null) return;
        // The authentication state is captured before the session is closed and passed to the
        // owner with the close.
        boolean authenticated = connection.session.isAuthenticated();
        log("disconnected authenticated=" + authenticated + " connections=" + connections.size());
        connection.session.close();
        owner.onConnectionClosed(this, device, authenticated);
    }

    private void handleWrite(
            BluetoothDevice device,
            String address,
            int requestId,
            UUID uuid,
            boolean preparedWrite,
            boolean responseNeeded,
            int offset,
            byte[] value
    ) {
        // Only a plain (not prepared) write request to RX at offset 0 is accepted.
        boolean rx = RX_UUID.equals(uuid);
        // Example: a write-without-response to RX has responseNeeded false, so it is not accepted
        // and ends the session.
        boolean acceptRequest = rx && responseNeeded && !preparedWrite && offset == 0;
        // The response goes out before the connection lookup, so every write that expects one
        // receives a status even for an unknown link.
        if (responseNeeded) {
            int status = acceptRequest
                    ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
            gattServer.sendResponse(device, requestId, status, offset, null);
        }
        Connection connection = connections.get(address);
        if (connection == null) {
            log("write with no connection entry (stale link into new server generation?) "
                    + "rx=" + rx + " accepted=" + acceptRequest
                    + " connections=" + connections.size());
            // For an unknown address, only an accepted RX write triggers a disconnect. Other stray
            // writes are only logged.
            if (acceptRequest) disconnect(device, "write-before-connect");
            return;
        }
        if (!acceptRequest) {
            // Error code 3 covers any write this server does not accept from a known link.
            connection.session.terminateFatal(3, "rx-write-rejected");
            return;
        }
        AgentBluetoothProtocol.Reassembler stream = connection.session.reassembler();
        // A null reassembler is treated as a write arriving before the client subscribed, which is
        // fatal with code 3.
        if (stream == null) {
            connection.session.terminateFatal(3, "write-before-subscribe");
            return;
        }
        try {
            // accept is given the current authentication state and returns null until a complete
            // envelope has been gathered. Only a complete envelope reaches the session.
            byte[] envelope = stream.accept(value, connection.session.isAuthenticated());
            if (envelope != null) connection.session.onEnvelope(envelope);
        } catch (AgentBluetoothProtocol.ProtocolException protocol) {
            // Reassembly failures end the session with the error code carried by the exception.
            connection.session.terminateFatal(protocol.errorCode,
                    "reassembly: " + protocol.getMessage());
        }
    }

    /** Starts the session once notifications are enabled and the MTU is known. */
    private void startSessionIfTransportReady(Connection connection) {
        // Needs both notifications and an observed MTU. Once the payload size is locked, later
        // readiness events do not start the session again.
        if (!connection.notifyEnabled || !connection.mtuObserved
                || connection.session.isAttPayloadMaxLocked()) return;
        connection.session.onNotifySubscribed(connection.negotiatedAttPayloadMax);
    }

    private void disconnect(BluetoothDevice device, String reason) {
        // Only asks the stack to drop the link, and does nothing once gattServer is null.
        BluetoothGattServer server = gattServer;
        if (server != null) {
            try { server.cancelConnection(device); } catch (Throwable ignored) {}
        }
    }

    private void sendEnvelope(BluetoothDevice device, Connection connection, byte[] envelope) {
        // Envelopes are silently dropped when the server is closed, notifications are off or the
        // session has not locked its payload size.
        if (closed || gattServer == null || controlTx == null || !connection.notifyEnabled
                || !connection.session.isAttPayloadMaxLocked()) return;
        int chunkMax = connection.session.lockedAttPayloadMax();
        try {
            // Example: an MTU of 185 locks a 182-byte maximum, and the envelope is split into
            // chunks no larger than that before queueing.
            connection.notifications.enqueue(AgentBluetoothProtocol.fragment(envelope, chunkMax));
            pumpNotifications(connection);
        } catch (AgentBluetoothProtocol.ProtocolException protocol) {
            connection.session.terminateFatal(protocol.errorCode,
                    "fragment: " + protocol.getMessage());
        } catch (Throwable transportFailure) {
            // Any non-protocol failure while queueing or sending is reported as code 15.
            connection.session.terminateFatal(15,
                    "notify failed: " + transportFailure.getClass().getSimpleName());
        }
    }

    private void pumpNotifications(Connection connection) {
        if (closed || gattServer == null || controlTx == null || !connection.notifyEnabled) return;
        // A null chunk means nothing is to be sent now, so the pump stops until the next enqueue
        // or sent event.
        byte[] chunk = connection.notifications.beginNext();
        if (chunk == null) return;
        try {
            // If either setValue or notifyCharacteristicChanged returns false, the unsent chunk is
            // abandoned and the session ends with code 15.
            if (!controlTx.setValue(chunk) || !gattServer.notifyCharacteristicChanged(
                    connection.device, controlTx, false)) {
                connection.notifications.abortUnsent();
                connection.session.terminateFatal(15, "notify-rejected");
            }
        } catch (Throwable transportFailure) {
            connection.notifications.abortUnsent();
            connection.session.terminateFatal(15,
                    "notify failed: " + transportFailure.getClass().getSimpleName());
        }
    }

    private final BluetoothGattServerCallback gattServerCallback =
            new BluetoothGattServerCallback() {
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            owner.postToOwner(
                    () -> {
                        // Callbacks for a server generation the owner no longer treats as current
                        // are dropped.
                        if (!owner.isCurrentGattServer(BleControlGattServer.this)) return;
                        // serviceRegistered is set only on success. On failure the owner is told
                        // the status instead.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            serviceRegistered = true;
                            owner.onServiceRegistered(BleControlGattServer.this);
                        } else {
                            owner.onServiceRegistrationFailed(
                                    BleControlGattServer.this, status);
                        }
                    });
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // The address is read on the callback thread and captured for the posted work.
            String address = device.getAddress();
            owner.postToOwner(
                    () -> {
                        if (!owner.isCurrentGattServer(BleControlGattServer.this)
                                || gattServer == null) return;
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            handleConnected(device, address);
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            handleDisconnected(device, address);
                        }
                    });
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            String address = device.getAddress();
            owner.postToOwner(
                    () -> {
                        if (!owner.isCurrentGattServer(BleControlGattServer.this)
                                || gattServer == null) return;
                        Connection connection = connections.get(address);
                        if (connection == null) return;
                        // The ATT header is taken off the MTU and the result clamped to the 20 to
                        // 512 range. Example: 23 gives 20, 185 gives 182, and 517 gives 514, which
                        // is capped to 512.
                        int attPayloadMax = Math.min(Math.max(mtu - 3, DEFAULT_ATT_PAYLOAD_MAX), 512);
                        // After the session locks its payload size, MTU changes are ignored, so
                        // the fragment size stays fixed for the session.
                        if (connection.session != null
                                && connection.session.isAttPayloadMaxLocked()) return;
                        connection.negotiatedAttPayloadMax = attPayloadMax;
                        connection.mtuObserved = true;
                        startSessionIfTransportReady(connection);
                    });
        }

        @Override
        public void onDescriptorWriteRequest(
                BluetoothDevice device,
                int requestId,
                BluetoothGattDescriptor descriptor,
                boolean preparedWrite,
                boolean responseNeeded,
                int offset,
                byte[] value
        ) {
            String address = device.getAddress();
            boolean cccd = CCCD_UUID.equals(descriptor.getUuid());
            // The value is copied before posting, so the posted work sees the bytes as they were
            // received.
            byte[] cachedValue = value == null ? null : Arrays.copyOf(value, value.length);
            // Only a plain write at offset 0 of exactly the enable or disable value counts. Other
            // CCCD writes are refused.
            boolean enableNotify = cccd && !preparedWrite && offset == 0
                    && Arrays.equals(cachedValue, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean disableNotify = cccd && !preparedWrite && offset == 0
                    && Arrays.equals(cachedValue, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            boolean accepted = enableNotify || disableNotify;
            owner.postToOwner(
                    () -> {
                        if (!owner.isCurrentGattServer(BleControlGattServer.this)
                                || gattServer == null) return;
                        // The response is sent even when the connection is unknown.
                        if (responseNeeded) {
                            // Only enabling or disabling NOTIFY on the CCCD is accepted.
                            int status = accepted ? BluetoothGatt.GATT_SUCCESS
                                    : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                            gattServer.sendResponse(device, requestId, status, offset, null);
                        }
                        Connection connection = connections.get(address);
                        if (enableNotify) {
                            // Only the first enable can start the session. Repeated enables are
                            // no-ops.
                            if (connection != null && !connection.notifyEnabled) {
                                connection.notifyEnabled = true;
                                startSessionIfTransportReady(connection);
                            }
                        } else if (disableNotify && connection != null) {
                            // Disabling drops queued chunks and stops pumping, because
                            // pumpNotifications checks notifyEnabled. The session itself is not
                            // told.
                            connection.notifyEnabled = false;
                            connection.notifications.clear();
                        }
                    });
        }

        @Override
        public void onCharacteristicWriteRequest(
                BluetoothDevice device,
                int requestId,
                BluetoothGattCharacteristic characteristic,
                boolean preparedWrite,
                boolean responseNeeded,
                int offset,
                byte[] value
        ) {
            String address = device.getAddress();
            UUID uuid = characteristic.getUuid();
            // A null value becomes an empty array, so handleWrite always receives a non-null
            // value.
            byte[] cachedValue = value == null ? new byte[0] : Arrays.copyOf(value, value.length);
            owner.postToOwner(
                    () -> {
                        if (!owner.isCurrentGattServer(BleControlGattServer.this)
                                || gattServer == null) return;
                        handleWrite(
                                device, address, requestId, uuid, preparedWrite,
                                responseNeeded, offset, cachedValue
                        );
                    });
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            String address = device.getAddress();
            owner.postToOwner(
                    () -> {
                        if (!owner.isCurrentGattServer(BleControlGattServer.this)
                                || gattServer == null) return;
                        Connection connection = connections.get(address);
                        if (connection == null) return;
                        // The finished chunk is accounted for before the status check, so the
                        // queue stays consistent on failure too.
                        connection.notifications.onSent();
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            // A failed notification discards the remaining chunks and ends the
                            // session with code 15.
                            connection.notifications.clear();
                            connection.session.terminateFatal(15,
                                    "notify-status=" + status);
                            return;
                        }
                        // The next chunk is sent only after the previous one is reported sent,
                        // keeping at most one notification in flight from this pump.
                        pumpNotifications(connection);
                    });
        }
    };

    /**
     * Per-link state, with the transport flags used by startSessionIfTransportReady and the
     * outgoing notification queue.
     */
    private final class Connection {
        final BluetoothDevice device;
        final String address;
        final BleControlSession session;
        final BleNotificationQueue notifications = new BleNotificationQueue();
        boolean notifyEnabled;
        boolean mtuObserved;
        int negotiatedAttPayloadMax;

        Connection(BluetoothDevice device, String address) {
            this.device = device;
            this.address = address;
            // Holds the default until onMtuChanged records a negotiated value.
            negotiatedAttPayloadMax = DEFAULT_ATT_PAYLOAD_MAX;
            session = new BleControlSession(
                    new SessionCallbacks(this), owner.credentialProvider(), owner.commandHandler(),
                    random);
            // The session is bound to the advert nonce that is current when the connection is
            // created.
            session.bindAdvertNonce(owner.currentAdvertNonce());
        }
    }

    /**
     * Routes the session's requests back to this server for one link. terminate only cancels the
     * link; cleanup follows through handleDisconnected.
     */
    private final class SessionCallbacks implements BleControlSession.Callbacks {
        private final Connection connection;
        SessionCallbacks(Connection connection) { this.connection = connection; }
        @Override public void sendEnvelope(byte[] envelope) {
            BleControlGattServer.this.sendEnvelope(connection.device, connection, envelope);
        }
        @Override public void terminate(String reason) {
            BleControlGattServer.this.disconnect(connection.device, reason);
        }
        @Override public void onAuthenticated(String peerPkHex) {
            owner.onSessionAuthenticated(
                    BleControlGattServer.this, connection.device, peerPkHex);
        }
        @Override public void onAuthenticatedActivity() {
            owner.onAuthenticatedActivity(BleControlGattServer.this, connection.device);
        }
        @Override public void onAuthFailure() { owner.onAuthenticationFailure(); }
        @Override public void postToOwner(Runnable work) { owner.postToOwner(work); }
    }
}
