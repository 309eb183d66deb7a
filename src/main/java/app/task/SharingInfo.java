package app.task;

/** The agent's mac.link reply. */
public final class SharingInfo {
    public final boolean active;
    public final boolean connected;
    public final boolean deviceConnected;
    public final boolean remote;

    public SharingInfo(boolean active, boolean connected, boolean deviceConnected, boolean remote) {
        this.active = active;
        this.connected = connected;
        this.deviceConnected = deviceConnected;
        this.remote = remote;
    }
}
