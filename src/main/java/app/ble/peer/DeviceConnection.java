package app.ble.peer;

import android.bluetooth.BluetoothDevice;

import com.google.android.gms.internal.firebase_auth_api.I1_2;

import app.callbacks.CallbackAdapter;

public final class DeviceConnection {
    public final BluetoothDevice device;
    /**
     * Per-connection payload size; 20 until the MTU is negotiated.
     */
    public int mtu;
    /**
     * Centrals subscribed to our notify characteristic.
     */
    public boolean notifying;

    /**
     * MTU applied; gates the handshake.
     */
    public boolean ready;
    public final PacketBuffer queue;
    public final BleSession session;
    public final Object lock;
    public final BleGattServer owner;

    public DeviceConnection(BleGattServer owner, BluetoothDevice device) {
        this.owner = owner;
        this.lock = new Object();
        this.device = device;
        // 20 is the payload of the default 23-byte ATT MTU minus the 3-byte header.
        this.mtu = 20;
        // The adapter refers back to this connection so queue timeouts can find its lock and
        // runtime.
        this.queue = new PacketBuffer(new CallbackAdapter(this, 23));

        /**
         * Each connection gets its own session, bound to the advertised nonce.
         */
        BleRuntime runtime = owner.host;
        BleSession s = new BleSession(new I1_2(21, owner, this, false), runtime.credentialStore, runtime.sink, owner.random);
        BeaconAdvertiser advertiser = owner.host.advertiser;

        // Copies the advertiser's nonce so a later advertisement cannot change it; without an
        // advertiser the 4 zero bytes still pass the length check in startHandshake.
        s.pairingNonce = (byte[]) (advertiser != null ? (byte[]) advertiser.nonce.clone() : new byte[4]).clone();
        this.session = s;
    }
}
