package agent.admin;

/** A peer's answer to an offer: the answer SDP, its DTLS fingerprint and that fingerprint's MAC. */
public final class AnswerResult {
    /** The answer SDP. */
    public final String first;
    /** The sha-256 DTLS fingerprint of the answer. */
    public final String second;
    /** The fingerprint's MAC under the peer's shared key. */
    public final String third;

    public AnswerResult(String sdp, String fingerprint, String mac) {
        this.first = sdp;
        this.second = fingerprint;
        this.third = mac;
    }
}
