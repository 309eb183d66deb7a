package app.task;

/** A one-time ticket signed by the agent (ticket.sign) and how long it stays valid. */
public final class TurnCredential {
    public final String ticket;
    public final long ttlMs;

    public TurnCredential(String ticket, long ttlMs) {
        this.ticket = ticket;
        this.ttlMs = ttlMs;
    }
}
