package app.rtc;

/**
 * Kind 0, on a PeerEndpoint's channel pool: hands a new "amdp" data channel to the endpoint's
 * request filter, which serves it as an agent connection; a refused channel is closed.
 */
public final class ActivityAction implements Runnable {
    public final PeerEndpoint endpoint;
    public final AgentLifecycle channel;
    public final int kind;

    public ActivityAction(PeerEndpoint endpoint, AgentLifecycle channel, int kind) {
        this.endpoint = endpoint;
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public void run() {
        boolean accepted;
        try {
            accepted = endpoint.requestFilter.accept(channel, endpoint);
        } catch (Throwable t) {
            PeerEndpoint.log("amdp channel setup failed: " + t);
            accepted = false;
        }
        if (!accepted) {
            PeerEndpoint.log("amdp channel refused on " + endpoint.name);
            channel.close();
        }
    }
}
