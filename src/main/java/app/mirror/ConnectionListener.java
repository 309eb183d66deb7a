package app.mirror;

import com.mirotra.andfiles.helper.DeviceAgentMain;

import app.dradenex.LanHost;

/**
 * Bound to the agent for one connection: gives it the pairing ticket pool and the mac-link
 * broadcast. The Mac link's own listener also names the link's rooms ({@code watcher}), which
 * reopen after the last one closed.
 */
public final class ConnectionListener {
    public final DeviceAgentMain agent;
    public final LanHost watcher;

    public ConnectionListener(DeviceAgentMain agent) {
        this(agent, null);
    }

    public ConnectionListener(DeviceAgentMain agent, LanHost watcher) {
        this.agent = agent;
        this.watcher = watcher;
    }
}
