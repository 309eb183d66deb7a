package rtc;

/** A data channel of the RTC sidecar. */
public final class RtcChannel {
    public volatile boolean closed;

    public void close() {
        closed = true;
    }
}
