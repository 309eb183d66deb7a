package app.task;

import app.dradenex.DeviceSelection;

/** The agent's web.status reply, as AgentAdminClient.parseStatus reads it. */
public final class ActivationState {
    public final long agentVersionCode;
    public final int webVersionCode;
    public final boolean enabled;
    public final boolean macEnabled;
    public final int port;
    public final String connectedName;
    public final boolean connected;
    public final DeviceSelection lanMode;
    public final DeviceSelection bleMode;
    public final boolean bleSupported;
    public final boolean rtcAvailable;
    /** The agent answered with its version: web access can be switched. */
    public final boolean ready;

    public ActivationState(long agentVersionCode, int webVersionCode, boolean enabled, boolean macEnabled, int port,
            String connectedName, boolean connected, DeviceSelection lanMode, DeviceSelection bleMode,
            boolean bleSupported, boolean rtcAvailable) {
        this.agentVersionCode = agentVersionCode;
        this.webVersionCode = webVersionCode;
        this.enabled = enabled;
        this.macEnabled = macEnabled;
        this.port = port;
        this.connectedName = connectedName;
        this.connected = connected;
        this.lanMode = lanMode;
        this.bleMode = bleMode;
        this.bleSupported = bleSupported;
        this.rtcAvailable = rtcAvailable;
        this.ready = agentVersionCode > 0;
    }

    /** A web client is connected. */
    public boolean isConnected() {
        return connected;
    }
}
