package app.mirror;

import java.util.Set;

/** One mirror session as its heartbeat file describes it (MirrorCleanupWatchdogMain). */
public final class HeartbeatSession {
    public final long uptimeMs;
    public final long timeoutMs;
    public final Integer serverPid;
    public final String token;
    public final int kind;
    public final boolean imeManaged;
    /** The session drove the mirror input method (IME_MANAGED). */
    public final boolean usesIme;
    public final Set<Integer> imeUsers;
    public final Set<Integer> fusionUsers;
    public final Set<Integer> androidSaveUsers;

    public HeartbeatSession(long uptimeMs, long timeoutMs, Integer serverPid, String token, int kind,
            boolean imeManaged, Set<Integer> imeUsers, Set<Integer> fusionUsers, Set<Integer> androidSaveUsers) {
        this.uptimeMs = uptimeMs;
        this.timeoutMs = timeoutMs;
        this.serverPid = serverPid;
        this.token = token;
        this.kind = kind;
        this.imeManaged = imeManaged;
        this.usesIme = imeManaged;
        this.imeUsers = imeUsers;
        this.fusionUsers = fusionUsers;
        this.androidSaveUsers = androidSaveUsers;
    }
}
