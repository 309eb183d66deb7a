package app.mirror;

/** The watchdog's record of a heartbeat file: first or last sighting, the session, whether a client held it. */
public final class SessionState {
    public long startTime;
    public HeartbeatSession target;
    public boolean clientHolding;
}
