/*
 * Declares what the control session reads: the active client credentials it checks proofs against,
 * and the device identity it reports and uses to gate RTC.
 */
package com.mirotra.andfiles.helper.agent.ble;

import java.util.List;

/**
 * Supplies BLE credentials and the device identity to the control session.
 */
public interface BleCredentialProvider {

    List<BleCredential> activeCredentials();

    DeviceIdentity deviceIdentity();

    /**
     * The session skips credentials whose secret is null or not 32 bytes long.
     */
    final class BleCredential {
        public final String clientId;
        public final byte[] bleSecret;

        public BleCredential(String clientId, byte[] bleSecret) {
            this.clientId = clientId;
            this.bleSecret = bleSecret;
        }
    }

    /**
     * All four fields go into the capabilities response. Bit 0x10 of capabilityBits enables RTC
     * signalling.
     */
    final class DeviceIdentity {
        public final int capabilityBits;
        public final int buildFlavor;
        public final String serial;
        public final String deviceName;

        public DeviceIdentity(int capabilityBits, int buildFlavor, String serial, String deviceName) {
            this.capabilityBits = capabilityBits;
            this.buildFlavor = buildFlavor;
            this.serial = serial;
            this.deviceName = deviceName;
        }
    }
}
