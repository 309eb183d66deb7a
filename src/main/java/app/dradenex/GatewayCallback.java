package app.dradenex;

/**
 * Callbacks into the gateway: kind 0 from the RTC sidecar (its state changed), kind 1 from the
 * network watcher (the default network changed). Both make the gateway refresh its RTC channel.
 */
public final class GatewayCallback implements Runnable {
    public final WebGatewayService gateway;
    public final int kind;

    public GatewayCallback(WebGatewayService gateway, int kind) {
        this.gateway = gateway;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) gateway.publishStatus(false);
        gateway.notifyRtcChanged();
    }
}
