package app.sync;

import java.util.concurrent.CountDownLatch;

/**
 * The completion of one SDP step of a peer connection (BridgeHandler kinds 25, set, and 26,
 * create): its result or error, and a latch released when either arrives.
 */
public final class DeviceIdentity {
    public final int kind;
    public final CountDownLatch latch = new CountDownLatch(1);
    public volatile Object result;
    public volatile String error;

    public DeviceIdentity(int kind) {
        this.kind = kind;
    }
}
