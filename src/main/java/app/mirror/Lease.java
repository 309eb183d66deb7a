/*
 * Represents one client's hold on an AgentServer. Releasing it updates the server's counters under
 * the server's monitor and wakes any waiters. For a registered lease it then runs the server's
 * owner callback outside the lock, but only if the tag set changed or no registered lease is left.
 */
package app.mirror;

import java.util.Set;

import agent.admin.Token;

/** One client of an AgentServer; release() runs only once. */
public final class Lease {
    public final AgentServer owner;
    public final Token entry;
    public boolean released;
    public boolean registered;
    public String tag;
    public Lease(AgentServer owner, Token entry) {
        this.owner = owner;
        this.entry = entry;
    }
    public void release() {
        AgentServer srv = owner;
        boolean changed = false;
        Runnable cb;
        synchronized (srv) {
            // A repeated call returns here, so the counters drop only once.
            if (released) return;
            released = true;
            --srv.openCount;
            if (registered) {
                Set<String> before = srv.registeredTags();
                srv.entries.remove(this);
                --srv.spare;
                // Notify when the last registered lease goes or the tags change.
                changed = srv.spare == 0 || !before.equals(srv.registeredTags());
            } else --srv.pendingCount;
            srv.notifyAll();
        }
        // The callback runs after the monitor is released, so it can take the server lock itself.
        if (changed && (cb = srv.owner) != null) cb.run();
    }
}
