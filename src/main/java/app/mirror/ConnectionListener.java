package app.mirror;

import com.mirotra.andfiles.helper.DeviceAgentMain;

/** Bound to the agent for one connection: gives it the pairing ticket pool and the mac-link broadcast. */
public final class ConnectionListener {
    public final DeviceAgentMain agent;

    public ConnectionListener(DeviceAgentMain agent) {
        this.agent = agent;
    }
}
