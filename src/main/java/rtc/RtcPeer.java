package rtc;

/** The RTC sidecar's peer connection and its not yet claimed data channel. */
public final class RtcPeer {
    public final RtcSidecar sidecar;
    public RtcChannel pendingChannel;

    public RtcPeer(RtcSidecar sidecar) {
        this.sidecar = sidecar;
    }
}
