/*
 * An immutable snapshot whose constructor normalises its inputs. Negative times and counts are
 * clamped to 0, and a null id becomes an empty string.
 */
package app.mirror;

public final class StateSnapshot {
    public final String id;
    public final long timeoutMs;
    public final long pollIntervalMs;
    public final long lastUpdatedAtMs;
    public final int maxSessions;
    public final int retryCount;
    public final boolean pendingRestore;
    public final boolean pendingDisable;
    public final boolean enabled;


    /**
     * The long arguments map out of declaration order: j is lastUpdatedAtMs, j2 is timeoutMs and
     * j3 is pollIntervalMs. For example, j = -5 is stored as 0.
     */
    public StateSnapshot(String str, long j, long j2, long j3, int i, int i2, boolean z, boolean z2, boolean z3) {
        this.id = str != null ? str.trim() : "";
        this.lastUpdatedAtMs = Math.max(0L, j);
        this.timeoutMs = Math.max(0L, j2);
        this.pollIntervalMs = Math.max(0L, j3);
        this.maxSessions = Math.max(0, i);
        this.retryCount = Math.max(0, i2);
        this.pendingRestore = z;
        this.pendingDisable = z2;
        this.enabled = z3;
    }
}
