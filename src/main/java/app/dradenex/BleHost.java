package app.dradenex;

/**
 * The discovery switches the admin server sets ({@code discovery.set}) and reports ({@code
 * lanMode}, {@code bleMode}): {@code modes[0]} LAN (mDNS), {@code modes[1]} BLE, each on or off.
 * No file of the tree gives the modes another reader than the status (the built BLE link,
 * BleAgentLink, takes none), so they are kept for status.
 */
public final class BleHost {
    public final DeviceSelection[] modes;

    public BleHost() {
        this(new DeviceSelection[] {DeviceSelection.ON, DeviceSelection.ON});
    }

    public BleHost(DeviceSelection[] modes) {
        this.modes = modes;
    }

    public void setMode(boolean ble, DeviceSelection mode) {
        modes[ble ? 1 : 0] = mode;
    }

    public DeviceSelection state() {
        return modes[0];
    }

    public DeviceSelection bleState() {
        return modes[1];
    }

    /** Re-reads the runtime's state after a status report; nothing to re-read without BLE. */
    public void refresh() {
    }
}
