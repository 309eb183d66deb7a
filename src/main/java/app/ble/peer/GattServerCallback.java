/*
 * Receives the Bluetooth stack's GATT server callbacks. For each one, it copies what the event
 * needs (address, UUID, flags and a private copy of any written bytes) into a task and passes that
 * task to the host's runOnHandler. Connection state is therefore changed by those tasks, not
 * inside the callbacks. Every task reaches the connections map and the GATT server through the
 * server field.
 */
package app.ble.peer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

import app.connection.ConnectionStateTask;
import app.task.DispatchRunnable;

public final class GattServerCallback extends BluetoothGattServerCallback {
    /**
     * The owning server.
     */
    public final BleGattServer server;

    public GattServerCallback(BleGattServer server) {
        super();
        this.server = server;
    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean isLongWrite, boolean responseNeeded, int offset, byte[] value) {
        String address = device.getAddress();
        UUID uuid = characteristic.getUuid();
        // A null characteristic value becomes an empty array. The descriptor path below keeps
        // null, which then matches neither the enable nor the disable value.
        byte[] remoteFrame = value == null ? new byte[0] : Arrays.copyOf(value, value.length);
        this.server.host.runOnHandler(new GattWriteTask(this, device, address, requestId, uuid, isLongWrite, responseNeeded, offset, remoteFrame));
    }

    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        String address = device.getAddress();
        // The status argument is not forwarded; the task gets only the new state, the device and
        // the address.
        this.server.host.runOnHandler(new ConnectionStateTask(this, newState, device, address));
    }

    @Override
    public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean isLongWrite, boolean responseNeeded, int offset, byte[] value) {
        String address = device.getAddress();
        UUID uuid = descriptor.getUuid();
        byte[] remoteFrame = value == null ? null : Arrays.copyOf(value, value.length);
        this.server.host.runOnHandler(new GattWriteTask(this, uuid, isLongWrite, offset, remoteFrame, responseNeeded, device, requestId, address));
    }

    @Override
    public final void onMtuChanged(BluetoothDevice device, int mtu) {
        String address = device.getAddress();
        // Mode 1 selects the MTU branch of GattEventTask; the notification-sent path below uses
        // mode 0.
        this.server.host.runOnHandler(new GattEventTask(this, address, mtu, 1));
    }

    @Override
    public final void onNotificationSent(BluetoothDevice device, int result) {
        String address = device.getAddress();
        this.server.host.runOnHandler(new GattEventTask(this, address, result, 0));
    }

    @Override
    public final void onServiceAdded(int st, BluetoothGattService service) {
        this.server.host.runOnHandler(new DispatchRunnable(this, st, 7));
    }
}
