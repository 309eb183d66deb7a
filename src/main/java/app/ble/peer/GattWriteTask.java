/*
 * Carries one central's write into the handler: mode 0 is a characteristic write and mode 1 a
 * descriptor write. Characteristic writes carry protocol frames. They are checked and answered
 * with a GATT status, then fed through the session's pending buffer, and any result is parsed and
 * routed by session state. Descriptor writes only toggle the connection's CCCD subscription, which
 * either starts the handshake or resets the queue.
 */
package app.ble.peer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;

import androidx.datastore.preferences.protobuf.k_2;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class GattWriteTask implements Runnable {
    /**
     * 0 from the characteristic constructor, 1 from the descriptor one; run() treats any non-zero
     * value as a descriptor write.
     */
    public final int mode;
    public final GattServerCallback callback;
    public final BluetoothDevice device;
    public final String address;
    public final int requestId;
    public final UUID uuid;
    public final boolean isLongWrite;
    public final boolean responseNeeded;
    public final int offset;
    public final byte[] value;

    public GattWriteTask(GattServerCallback callback, BluetoothDevice device, String address, int requestId, UUID uuid, boolean isLongWrite, boolean responseNeeded, int offset, byte[] value) {
        this.mode = 0;
        this.callback = callback;
        this.device = device;
        this.address = address;
        this.requestId = requestId;
        this.uuid = uuid;
        this.isLongWrite = isLongWrite;
        this.responseNeeded = responseNeeded;
        this.offset = offset;
        this.value = value;
    }

    // Descriptor mode: the caller passes the write offset as requestId and the request id as offset.
    public GattWriteTask(GattServerCallback callback, UUID uuid, boolean isLongWrite, int requestId, byte[] value, boolean responseNeeded, BluetoothDevice device, int offset, String address) {
        this.mode = 1;
        this.callback = callback;
        this.uuid = uuid;
        this.isLongWrite = isLongWrite;
        this.requestId = requestId;
        this.value = value;
        this.responseNeeded = responseNeeded;
        this.device = device;
        this.offset = offset;
        this.address = address;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                /**
                 * A central wrote to the frame characteristic: reassemble the frame, parse it
                 * and hand it to the session for the current handshake step.
                 */
                byte[] value = this.value;
                BleGattServer server = this.callback.server;
                if (!server.host.isCurrentServer(server) || server.gattServer == null) {
                    return;
                }
                boolean isWriteChar = BleGattServer.WRITE_CHARACTERISTIC_UUID.equals(uuid);
                boolean isLongWrite = this.isLongWrite;
                boolean responseNeeded = this.responseNeeded;
                int offset = this.offset;
                // Only a write-with-response at offset 0 to the write characteristic is accepted.
                // Write-without-response, long writes, non-zero offsets and other UUIDs are all
                // refused.
                boolean accepted = isWriteChar && responseNeeded && !isLongWrite && offset == 0;
                BluetoothDevice device = this.device;
                if (responseNeeded) {
                    // Status 0 is GATT_SUCCESS and 6 is GATT_REQUEST_NOT_SUPPORTED. The response
                    // goes out before the lookup, so the central is answered even when the write
                    // is then dropped.
                    server.gattServer.sendResponse(device, this.requestId, accepted ? 0 : 6, offset, null);
                }
                LinkedHashMap connections = server.connections;
                DeviceConnection conn = (DeviceConnection) connections.get(address);
                if (conn == null) {
                    BleGattServer.log("write with no connection entry (stale link into new server generation?) rx=" + isWriteChar + " accepted=" + accepted + " connections=" + connections.size());
                    // An accepted write from an address with no entry has its link cancelled; a
                    // refused one is only logged.
                    if (accepted) {
                        try {
                            BluetoothGattServer gattServer = server.gattServer;
                            if (gattServer != null) {
                                gattServer.cancelConnection(device);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                } else {
                    BleSession session = conn.session;
                    if (!accepted) {
                        // A refused write on a known connection also goes to sendError(3), on top
                        // of the GATT status above.
                        session.sendError(3);
                        return;
                    }
                    k_2 pendingBuffer = session.pendingBuffer;
                    // pendingBuffer is only created by startHandshake, so frames written before
                    // the handshake begins get error 3.
                    if (pendingBuffer == null) {
                        session.sendError(3);
                        return;
                    }
                    try {
                        // The bytes go to the pending buffer with a flag that is true in state 4.
                        // A null result ends the task, and only a non-null array is parsed.
                        byte[] bytes = pendingBuffer.a(value, session.state == 4);
                        if (bytes != null) {
                            int state = session.state;
                            // In state 5 a returned frame is dropped without parsing or error.
                            if (state != 5) {
                                boolean candidatePhase = state == 4;
                                try {
                                    DecryptResult parseHeader = EnvelopeProtocol.parseHeader(session.mtu, candidatePhase, bytes);
                                    TlvStateMachine tlvState = session.tlvState;
                                    // If the TLV state machine throws an EnvelopeException,
                                    // neither handler runs and the exception's code goes to
                                    // sendError.
                                    tlvState.accept(parseHeader.payload);
                                    // Frames in state 4 go to handleCandidateBatch, and every
                                    // other state except 5 goes to handleRequest. Each handler
                                    // gets the parsed header and the raw bytes.
                                    if (candidatePhase) {
                                        session.handleCandidateBatch(parseHeader, bytes);
                                        return;
                                    } else {
                                        session.handleRequest(parseHeader, bytes);
                                        return;
                                    }
                                } catch (EnvelopeException failure) {
                                    failure.getMessage();
                                    session.sendError(failure.code);
                                    return;
                                }
                            }
                            return;
                        }
                        return;
                    } catch (EnvelopeException failure) {
                        failure.getMessage();
                        session.sendError(failure.code);
                        return;
                    }
                }
                return;
            default:
                BleGattServer server2 = this.callback.server;
                if (!server2.host.isCurrentServer(server2) || server2.gattServer == null) {
                    return;
                }
                boolean isCccUuid = BleGattServer.CCC_DESCRIPTOR_UUID.equals(this.uuid);
                boolean longWrite = this.isLongWrite;
                int requestId = this.requestId;
                byte[] value2 = this.value;
                // A subscribe must be a non-long write at offset 0 of exactly
                // ENABLE_NOTIFICATION_VALUE to the CCCD. ENABLE_INDICATION_VALUE or any other
                // bytes are refused with status 6.
                boolean subscribe = isCccUuid && !longWrite && requestId == 0 && Arrays.equals(value2, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean unsubscribe = isCccUuid && !longWrite && requestId == 0 && Arrays.equals(value2, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                boolean accepted2 = subscribe || unsubscribe;
                if (this.responseNeeded) {
                    // The swapped fields land back in sendResponse's request id and offset
                    // positions.
                    server2.gattServer.sendResponse(this.device, this.offset, accepted2 ? 0 : 6, requestId, null);
                }
                DeviceConnection conn2 = (DeviceConnection) server2.connections.get(address);
                if (subscribe) {
                    // A repeated enable on a connection that is already subscribed is ignored, so
                    // this path never starts the handshake twice.
                    if (conn2 == null || conn2.notifying) {
                        return;
                    }
                    conn2.notifying = true;
                    BleGattServer.startHandshake(server2, conn2);
                    return;
                }
                if (!unsubscribe || conn2 == null) {
                    return;
                }
                // Clearing the flag stops sendNextNotification for this central, and the queue is
                // reset. The session is left as it is.
                conn2.notifying = false;
                conn2.queue.reset();
                return;
        }

    }
}
