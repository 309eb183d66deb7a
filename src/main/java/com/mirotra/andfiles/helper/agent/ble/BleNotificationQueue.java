package com.mirotra.andfiles.helper.agent.ble;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Serial notification queue for the BLE control enhancement.
 *
 * At most one {@code ATT_NOTIFY} is in flight at a time and
 * the next notification may only be sent after the previous one has completed.
 */
final class BleNotificationQueue {
    private final Deque<byte[]> pending = new ArrayDeque<>();
    private boolean inFlight;
    private int staleCompletions;

    /**
     * Frames are copied, so later changes by the caller do not affect what gets sent.
     */
    void enqueue(List<byte[]> frames) {
        for (byte[] frame : frames) {
            pending.addLast(frame.clone());
        }
    }

    /**
     * Returns null while a notify is in flight. The caller must call onSent before the next frame
     * is released.
     */
    byte[] beginNext() {
        if (inFlight || pending.isEmpty()) {
            return null;
        }
        inFlight = true;
        return pending.removeFirst();
    }

    void onSent() {
        if (staleCompletions > 0) {
            staleCompletions--;
            return;
        }
        inFlight = false;
    }

    /** The frame taken by beginNext never reached the stack, so no completion will come for it. */
    void abortUnsent() {
        inFlight = false;
        pending.clear();
    }

    /**
     * Also drops the in-flight mark; the completion of a notify that was in flight at clear is
     * ignored when it arrives.
     */
    void clear() {
        if (inFlight) {
            staleCompletions++;
        }
        inFlight = false;
        pending.clear();
    }

    boolean isInFlight() {
        return inFlight;
    }

    int pendingCount() {
        return pending.size();
    }
}
