/*
 * Runs the GATT peripheral side of the link. start() opens the server and registers one primary
 * service with a write characteristic for incoming frames and a notify characteristic for outgoing
 * ones. Centrals are tracked in connections by address, each with its own queue and session.
 * Frames go out one at a time per connection: sendNextNotification pops a frame, marks the queue
 * in flight and arms a timeout, and the notification-sent task clears both and calls it again.
 * startHandshake sends the first challenge frame once both the subscription and the MTU have
 * arrived.
 */
package app.ble.peer;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.SystemClock;

import androidx.datastore.preferences.protobuf.k_2;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.UUID;

import app.Log2;
import app.callbacks.CallbackAdapter;
import app.identity.DeviceIdentity;
import app.mirror.AcceptLoop;
import app.mirror.RunnableTask;

/**
 * The GATT peripheral: a write characteristic for incoming frames and a notify
 * characteristic for outgoing ones. Each connected central gets its own
 * [DeviceConnection] with its own [BleSession] on the shared server.
 */
public final class BleGattServer {
    /**
     * Standard client characteristic configuration descriptor.
     */
    public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("95e619f9-e93d-42d7-b284-f301e85b3a02");

    /**
     * The frame service: a write characteristic (IN) and a notify characteristic (OUT)
     * with the CCCD to subscribe.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("95e619f9-e93d-42d7-b284-f301e85b3add");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("95e619f9-e93d-42d7-b284-f301e85b3a01");
    public final Context context;
    public final BluetoothManager bluetoothManager;
    public boolean started;
    public boolean stopped;
    public BluetoothGattServer gattServer;
    /**
     * Maps a central's address string to its DeviceConnection; the GATT tasks look entries up by
     * the address from each callback and drop events whose address has no entry.
     */
    public final LinkedHashMap connections = new LinkedHashMap();
    /**
     * One characteristic object is shared by all connections, and sendNextNotification sets its
     * value just before notifying a single device with it.
     */
    public BluetoothGattCharacteristic notifyCharacteristic;
    public final BleRuntime host;
    public final SecureRandom random;
    public final GattServerCallback callback;
    public boolean initialized;

    public BleGattServer(BleRuntime host, Context context, BluetoothManager bluetoothManager, SecureRandom random) {
        this.host = host;
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.random = random;
        this.callback = new GattServerCallback(this);
    }

    /**
     * Sends the opening handshake frame. Only a subscribed central past its MTU resolve
     * runs it; once per connection.
     */
    public static void startHandshake(BleGattServer server, DeviceConnection conn) {
        // Both flags must be set. notifying comes from a CCCD enable write and ready from an MTU
        // change, and each path calls this method, so the handshake starts on whichever of the two
        // arrives second.
        if (!conn.notifying || !conn.ready) return;

        BleSession session = conn.session;
        // A positive session mtu marks the handshake as already begun, so repeated calls do
        // nothing.
        if (session.mtu > 0) return;

        int mtu = conn.mtu;
        if (session.state == 1) {
            try {
                // Stored before anything that can throw, so even a failed attempt leaves the
                // session sized and later calls return at the check above.
                session.mtu = mtu;
                k_2 pending = new k_2();
                EnvelopeProtocol.checkPayloadMax(mtu);
                pending.a = mtu;
                session.pendingBuffer = pending;
                byte[] pairingNonce = session.pairingNonce;
                // The nonce copied from the advertiser when the connection was built must be
                // exactly 4 bytes, otherwise error code 15 is raised.
                if (pairingNonce == null || pairingNonce.length != 4) {
                    throw new EnvelopeException(15, "advertNonce unbound");
                }
                byte[] nonce = (byte[]) pairingNonce.clone();
                byte[] clientRandom = new byte[16];
                SecureRandom random = session.random;
                random.nextBytes(clientRandom);
                byte[] serverRandom = new byte[16];
                random.nextBytes(serverRandom);
                DeviceIdentity identity = new DeviceIdentity(nonce, clientRandom, serverRandom, 20);
                session.keys = identity;
                byte[] challenge = EnvelopeProtocol.encodeChallenge(identity);
                long counter = session.nextCounter();
                byte[] frame = EnvelopeProtocol.encodePlaintext(1, session.mtu, counter, challenge);
                // The state moves to 3 before the frame is handed to the channel, so the session
                // is already past the challenge step when the frame leaves.
                session.state = 3;
                session.channel.send(frame);
            } catch (EnvelopeException failure) {
                failure.getMessage();
                session.sendError(failure.code);
            }
        }
    }

    /**
     * Resets this central's queue first, then asks its session to send an error with the given
     * code. The connection entry stays in the map.
     */
    public static void abortConnection(DeviceConnection conn, int code) {
        PacketBuffer queue = conn.queue;
        queue.reset();
        conn.session.sendError(code);
    }

    public static void log(String message) {
        Log2.print("[DraveTix Device Agent] ble-gatt: ", message, System.err);
    }

    /**
     * Open the GATT server and register the frame service. Idempotent
     */
    public final void start() {
        if (this.started) {
            return;
        }
        // The field is assigned before the null check. A null server throws below without setting
        // started, so a later call tries again.
        this.gattServer = this.bluetoothManager.openGattServer(this.context, this.callback);
        BluetoothGattServer bluetoothGattServer = this.gattServer;

        if (bluetoothGattServer == null) {
            throw new IllegalStateException("openGattServer returned null");
        }

        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC_UUID, 8, 16);
        // The notify characteristic uses PROPERTY_NOTIFY (16) with PERMISSION_READ (1). The write
        // characteristic above uses PROPERTY_WRITE (8) with PERMISSION_WRITE (16), so writes carry
        // a response, which GattWriteTask requires. The CCCD takes PERMISSION_READ |
        // PERMISSION_WRITE (17) so centrals can write the subscribe value.
        this.notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC_UUID, 16, 1);
        this.notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID, 17));

        service.addCharacteristic(characteristic);
        service.addCharacteristic(this.notifyCharacteristic);
        this.started = true;
        if (!bluetoothGattServer.addService(service)) {
            throw new IllegalStateException("addService returned false");
        }
    }

    /**
     * Pop the next queued frame for THIS central onto the notify characteristic.
     */
    public final void sendNextNotification(DeviceConnection conn) {
        if (this.stopped) {
            return;
        }
        if (this.gattServer == null) {
            return;
        }
        if (this.notifyCharacteristic == null) {
            return;
        }
        if (!conn.notifying) {
            return;
        }

        PacketBuffer queue = conn.queue;
        byte[] next;
        // dirty marks a notification in flight for this connection. While it is set no frame is
        // popped, so each central has at most one notification outstanding.
        if (!queue.dirty) {
            ArrayDeque pending = (ArrayDeque) queue.queue;
            if (!pending.isEmpty()) {
                queue.dirty = true;
                next = (byte[]) pending.removeFirst();
                queue.queuedBytes -= next.length;
                CallbackAdapter adapter = (CallbackAdapter) queue.owner;
                // The queue's adapter delegates to the DeviceConnection that created it, so target
                // is this same conn. Any earlier timeout posted with its lock as token is
                // cancelled before a new one is armed.
                DeviceConnection target = (DeviceConnection) adapter.delegate;
                BleRuntime host = target.owner.host;
                Object lock = target.lock;
                host.handler.removeCallbacksAndMessages(lock);
                BleRuntime runtime = target.owner.host;
                AcceptLoop timeout = new AcceptLoop(adapter, 7);
                // Arm a 5 s timeout for this in-flight notification unless the runtime is stopped.
                if (!runtime.stopped.get()) {
                    RunnableTask task = new RunnableTask(8, runtime, timeout);
                    long deadline = SystemClock.uptimeMillis() + 5000L;
                    runtime.handler.postAtTime(task, lock, deadline);
                }
            } else {
                next = null;
            }
        } else {
            next = null;
        }
        if (next == null) {
            return;
        }

        try {
            // The frame is sent as a notification (confirm false), not an indication. If setValue
            // or the send returns false, or either throws, the connection is aborted with code 15.
            if (!this.notifyCharacteristic.setValue(next) || !this.gattServer.notifyCharacteristicChanged(conn.device, this.notifyCharacteristic, false)) {
                abortConnection(conn, 15);
            }

        } catch (Throwable t) {
            String message = "notify failed: ".concat(t.getClass().getSimpleName());
            abortConnection(conn, 15);

        }
    }
}
