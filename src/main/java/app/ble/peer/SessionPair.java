package app.ble.peer;

/**
 * A session together with its peer info.
 */
public final class SessionPair {
    /**
     * Pairs a session with the peer info it belongs to.
     */
    public final BleSession session;
    public final PeerInfo context;

    public SessionPair(BleSession session, PeerInfo context) {
        this.session = session;
        this.context = context;
    }
}
