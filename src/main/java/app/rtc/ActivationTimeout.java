package app.rtc;

import agent.admin.RtcSessions;

/**
 * A PeerEndpoint task on its channel pool. Kind 0: the teardown (the peer is told on the ctrl
 * channel, every channel is closed, then the connection). Kind 1: closes the parked data
 * channels that are not served.
 */
public final class ActivationTimeout implements Runnable {
    public final PeerEndpoint endpoint;
    public final int kind;

    public ActivationTimeout(PeerEndpoint endpoint, int kind) {
        this.endpoint = endpoint;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            endpoint.closeDataChannels();
            return;
        }
        AgentLifecycle ctrl = endpoint.ctrlChannel;
        if (ctrl != null) {
            ctrl.sendFrame(PeerEndpoint.DISCONNECT_FRAME);
            ctrl.close();
        }
        endpoint.closeAmdpChannels();
        endpoint.peerConnection.close();
        endpoint.peerConnection.dispose();
        RtcSessions.active.decrementAndGet();
        PeerEndpoint.log(endpoint.name + " closed");
        endpoint.channelPool.shutdown();
    }
}
