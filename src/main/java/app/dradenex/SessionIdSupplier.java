package app.dradenex;

import java.util.function.IntSupplier;

/**
 * Supplies the session's priority, or -1 once the session is stopped, so stopped sessions rank
 * below live ones.
 */
public final class SessionIdSupplier implements IntSupplier {
    public final HelperSession session;

    public SessionIdSupplier(HelperSession helperSession) {
        this.session = helperSession;
    }

    @Override // java.util.function.IntSupplier
    public final int getAsInt() {
        HelperSession helperSession = this.session;
        return helperSession.stopped.get() ? -1 : helperSession.priority;
    }
}
