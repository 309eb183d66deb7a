package app.dradenex;

import java.util.function.IntSupplier;

/**
 * Supplies the session's priority, or -1 once the session is stopped, so stopped sessions rank
 * below live ones.
 */
public final class SessionIdSupplier implements IntSupplier {
    public final MediaSession2 session;

    public SessionIdSupplier(MediaSession2 helperSession) {
        this.session = helperSession;
    }

    @Override // java.util.function.IntSupplier
    public final int getAsInt() {
        MediaSession2 helperSession = this.session;
        return helperSession.stopped.get() ? -1 : helperSession.priority;
    }
}
