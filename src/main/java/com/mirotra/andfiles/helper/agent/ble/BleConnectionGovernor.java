/*
 * Counts unauthenticated and authenticated links and keeps a sliding window of
 * authentication-failure times. tryAcceptUnauthenticated takes one of two unauthenticated slots.
 * releaseUnauthenticated gives a slot back, and so does onAuthenticated, which also moves the
 * address into the authenticated map. That map holds each address with its last activity time and
 * may hand back an older address to evict once it exceeds four. Ten failures within the window set
 * a 60 s pause, during which new unauthenticated links are refused.
 */
package com.mirotra.andfiles.helper.agent.ble;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Connection-accounting policy for the GATT server: limits unauthenticated and authenticated
 * links and pauses new links after repeated authentication failures.
 */
final class BleConnectionGovernor {
    static final int MAX_UNAUTHENTICATED = 2;
    static final int MAX_AUTHENTICATED = 4;
    static final int FAILURES_PER_WINDOW = 10;
    static final long FAILURE_WINDOW_MS = 60_000L;
    static final long PAUSE_MS = 60_000L;

    /**
     * Insertion order changes only when onAuthenticated removes and re-adds an address.
     * touchAuthenticated updates the time in place without reordering.
     */
    private final Map<String, Long> authenticated = new LinkedHashMap<>();
    private final Deque<Long> failures = new ArrayDeque<>();
    private int unauthenticated;
    private long pauseUntilMs;

    boolean tryAcceptUnauthenticated(long nowMs) {
        // Refused while paused or when both unauthenticated slots are taken.
        if (nowMs < pauseUntilMs || unauthenticated >= MAX_UNAUTHENTICATED) return false;
        unauthenticated++;
        return true;
    }

    void releaseUnauthenticated() {
        // Clamped at zero, so an extra release never drives the count negative.
        if (unauthenticated > 0) unauthenticated--;
    }

    /** Returns a different oldest authenticated address when eviction is required. */
    String onAuthenticated(String address, long nowMs) {
        // Assumes the address was counted as unauthenticated; that slot is returned here.
        releaseUnauthenticated();
        authenticated.remove(address);
        authenticated.put(address, nowMs);
        // Example: a fifth distinct address makes the size 5, which exceeds 4. The other address
        // with the oldest time is then removed and returned for the caller to disconnect.
        return authenticated.size() > MAX_AUTHENTICATED ? oldestAuthenticatedExcept(address) : null;
    }

    void releaseAuthenticated(String address) { authenticated.remove(address); }
    void touchAuthenticated(String address, long nowMs) {
        // Only refreshes addresses already authenticated and never adds one.
        if (authenticated.containsKey(address)) authenticated.put(address, nowMs);
    }

    void recordAuthFailure(long nowMs) {
        failures.addLast(nowMs);
        // Drops failures more than 60 000 ms before now. One exactly 60 000 ms old still counts.
        while (!failures.isEmpty() && nowMs - failures.peekFirst() > FAILURE_WINDOW_MS)
            failures.pollFirst();
        // Example: the tenth failure inside the window sets the pause to now + 60 000 ms. Every
        // further failure while ten or more remain extends it again.
        if (failures.size() >= FAILURES_PER_WINDOW) pauseUntilMs = nowMs + PAUSE_MS;
    }

    boolean isRateLimited(long nowMs) { return nowMs < pauseUntilMs; }
    int unauthenticatedCount() { return unauthenticated; }
    int authenticatedCount() { return authenticated.size(); }
    void resetConnections() {
        unauthenticated = 0;
        authenticated.clear();
        // Authentication-failure history and any pause are retained.
    }

    private String oldestAuthenticatedExcept(String except) {
        String oldest = null;
        long oldestMs = Long.MAX_VALUE;
        for (Map.Entry<String, Long> entry : authenticated.entrySet()) {
            if (entry.getKey().equals(except)) continue;
            // The strict comparison means that, on equal times, the entry met first in iteration
            // order is chosen.
            if (entry.getValue() < oldestMs) {
                oldestMs = entry.getValue();
                oldest = entry.getKey();
            }
        }
        // The evicted address is already removed from the map here, before it is returned.
        if (oldest != null) authenticated.remove(oldest);
        return oldest;
    }
}
