package app.rtc;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.SessionDescription;

/** Waits for one SDP step of the load probe: the description it produced, or its error. */
public final class SdpWaiter {
    public final CountDownLatch done;
    public final AtomicReference<SessionDescription> sessionResult = new AtomicReference<>();
    public final AtomicReference<String> errorResult = new AtomicReference<>();

    public SdpWaiter(int count) {
        this.done = new CountDownLatch(count);
    }
}
