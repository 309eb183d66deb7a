package app.dradenex;

/**
 * A reserved window slot while its session starts. Other starts wait on it; it ends when the
 * session is handed over or the reservation is closed.
 */
public final class ReadyWaiter {
    public final int slot;
    /** The owning client id. */
    public final String key;
    public final String sessionId;
    /** A phone-origin reservation, reported to the phone while it opens. */
    public final boolean persistent;
    public boolean closed;
    public MediaSession2 session;

    public ReadyWaiter(int slot, String key, String sessionId, boolean persistent) {
        this.slot = slot;
        this.key = key;
        this.sessionId = sessionId;
        this.persistent = persistent;
    }

    public synchronized boolean isPending() {
        return !closed && session == null;
    }

    public synchronized void markClosed() {
        closed = true;
        notifyAll();
    }

    /** Blocks until the session is handed over or the reservation is closed. */
    public synchronized void await() {
        while (!closed && session == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
