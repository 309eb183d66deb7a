/*
 * Runs the two GATT events that the callback forwards by device address: a notification finishing
 * (mode 0) and an MTU change (any other mode; the callback posts 1). Both look the connection up
 * in the server and drop the event when host.isCurrentServer rejects that server, its GATT server
 * is null, or the address has no entry.
 */
package app.ble.peer;

import java.util.ArrayDeque;
import java.util.UUID;

import app.callbacks.CallbackAdapter;

public final class GattEventTask implements Runnable {
    public final int mode;
    public final GattServerCallback callback;
    public final String address;
    public final int value;

    public GattEventTask(GattServerCallback callback, String address, int value, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.address = address;
        this.value = value;
    }

    @Override
    public final void run() {
        int value = this.value;
        String address = this.address;
        GattServerCallback callback = this.callback;
        switch (this.mode) {
            case 0:
                /**
                 * A notification send completed: clear the in-flight flag and its timeout,
                 * then send the next frame for THIS device, or abort it on failure.
                 */
                BleGattServer server = callback.server;
                if (!server.host.isCurrentServer(server) || server.gattServer == null) {
                    return;
                }
                DeviceConnection conn = (DeviceConnection) server.connections.get(address);
                if (conn == null) return;
                UUID serviceUuid = BleGattServer.SERVICE_UUID;
                PacketBuffer buffer = conn.queue;
                buffer.dirty = false;
                DeviceConnection target = (DeviceConnection) ((CallbackAdapter) buffer.owner).delegate;
                BleRuntime host = target.owner.host;
                Object lock = target.lock;
                // Cancels the timeout armed by sendNextNotification, because the send it guarded
                // has completed.
                host.handler.removeCallbacksAndMessages(lock);
                // Any non-zero result is not GATT_SUCCESS, so the connection is aborted with code
                // 15 instead of sending the next frame.
                if (value != 0) {
                    BleGattServer.abortConnection(conn, 15);
                } else {
                    server.sendNextNotification(conn);
                    ((ArrayDeque) buffer.queue).size();
                }
                return;
            default:
                /**
                 * MTU changed: size the payload (MTU minus 3, clamped to 20..512) and start
                 * the handshake if the session is not sized yet.
                 */
                server = callback.server;
                if (!server.host.isCurrentServer(server) || server.gattServer == null) {
                    return;
                }
                conn = (DeviceConnection) server.connections.get(address);
                if (conn == null) return;
                // The payload is the MTU minus 3 for the ATT header. For example, 185 gives 182,
                // the default 23 gives 20, and 517 gives 514, which is clamped to 512.
                int clamped = Math.min(Math.max(value - 3, 20), 512);
                BleSession session = conn.session;
                // Once a session is sized, later MTU changes are ignored, so the first size holds
                // for the connection's life.
                if (session != null && session.mtu > 0) {
                    return;
                }
                conn.mtu = clamped;
                // ready is set before the call, and startHandshake still waits if the CCCD
                // subscription has not yet arrived.
                conn.ready = true;
                BleGattServer.startHandshake(server, conn);

                return;
        }
    }
}
