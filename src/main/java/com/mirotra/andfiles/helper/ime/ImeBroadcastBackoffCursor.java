package com.mirotra.andfiles.helper.ime;

/**
 * Spaces the bridge broadcasts of one route. A periodic broadcast waits the current interval,
 * which doubles up to the maximum; an immediate (event) broadcast starts the interval again and
 * holds the next one back for the minimum event interval.
 */
public final class ImeBroadcastBackoffCursor {
    private final long initialMs;
    private final long maxMs;
    private final long minEventMs;
    private long intervalMs;
    public String lastReason;
    public long nextAllowedBroadcastAtMs;

    public ImeBroadcastBackoffCursor(long initialMs, long maxMs, long minEventMs) {
        this.initialMs = initialMs;
        this.maxMs = maxMs;
        this.minEventMs = minEventMs;
        this.intervalMs = initialMs;
    }

    public boolean shouldSuppress(long nowMs) {
        return nowMs < nextAllowedBroadcastAtMs;
    }

    public void markBroadcast(long nowMs, String reason, boolean immediate) {
        lastReason = reason;
        if (immediate) {
            intervalMs = initialMs;
            nextAllowedBroadcastAtMs = nowMs + minEventMs;
        } else {
            nextAllowedBroadcastAtMs = nowMs + intervalMs;
            intervalMs = Math.min(maxMs, intervalMs * 2);
        }
    }

    public long nextEligibleBroadcastAtMs(long nowMs) {
        return Math.max(nowMs, nextAllowedBroadcastAtMs);
    }
}
