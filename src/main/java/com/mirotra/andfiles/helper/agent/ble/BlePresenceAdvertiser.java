/*
 * Starts a connectable LE advertisement with no time limit that carries only the presence service
 * UUID. Its scan response holds service data: a version byte of 1, the capability byte, then the
 * advert nonce. start and stop each take effect once. stop calls stopAdvertising only if start
 * obtained an advertiser, and reuses the same callback instance.
 */
package com.mirotra.andfiles.helper.agent.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Advertises the presence service UUID, with a scan response carrying
 * service data of a version byte, the capability byte and the advertNonce.
 */
final class BlePresenceAdvertiser {
    private final BluetoothAdapter adapter;
    private final int capabilityBits;
    private final byte[] advertNonce;
    private final int advertiseMode;
    /**
     * An empty callback, passed again to stopAdvertising so the platform stops this advertisement.
     */
    private final AdvertiseCallback callback = new AdvertiseCallback() {
    };
    private boolean startRequested;
    private boolean stopped;
    private BluetoothLeAdvertiser advertiser;

    BlePresenceAdvertiser(
            BluetoothAdapter adapter,
            int capabilityBits,
            byte[] advertNonce,
            int advertiseMode) {
        this.adapter = adapter;
        this.capabilityBits = capabilityBits;
        // Copied, so later changes to the caller's array do not alter what is advertised.
        this.advertNonce = advertNonce.clone();
        this.advertiseMode = advertiseMode;
    }

    byte[] advertNonce() {
        return advertNonce.clone();
    }

    void start() throws Exception {
        if (startRequested) {
            return;
        }
        // Set before the lookup, so a start that fails because no advertiser exists is not
        // retried.
        startRequested = true;
        advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            throw new IllegalStateException("BluetoothLeAdvertiser unavailable");
        }

        ParcelUuid presenceUuid = new ParcelUuid(UUID.fromString("95e619f9-e93d-42d7-b284-f301e85b3add"));
        // The service data uses the capability and nonce values as they come back from decoding
        // the encoded scan response.
        AgentBluetoothProtocol.ScanResponse scanResponse = AgentBluetoothProtocol.decodeScanResponse(
                AgentBluetoothProtocol.encodeScanResponse(capabilityBits, advertNonce));
        // A 4-byte nonce gives 6 bytes: the version, the capability byte, then the nonce bytes.
        byte[] serviceData = new byte[2 + scanResponse.advertNonce.length];
        serviceData[0] = 1;
        // The cast keeps the low 8 bits, so 0x110 becomes 0x10.
        serviceData[1] = (byte) scanResponse.capabilityBits;
        System.arraycopy(scanResponse.advertNonce, 0, serviceData, 2, scanResponse.advertNonce.length);

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(advertiseMode)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true)
                .setTimeout(0)
                .build();

        // The primary advertisement carries only the service UUID.
        AdvertiseData advertise = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(presenceUuid)
                .build();
        AdvertiseData response = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceData(presenceUuid, serviceData)
                .build();
        advertiser.startAdvertising(settings, advertise, response, callback);
    }

    void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        BluetoothLeAdvertiser local = advertiser;
        // The check on startRequested keeps stop from calling stopAdvertising when start never
        // ran.
        if (local != null && startRequested) {
            try {
                local.stopAdvertising(callback);
            } catch (Throwable ignored) {
                // Teardown stays quiet.
            }
        }
        advertiser = null;
    }
}
