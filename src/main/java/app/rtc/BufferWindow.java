/*
 * Gates sending on a channel's buffered byte count with hysteresis: the window shuts when pending
 * reaches highWater and reopens only once it falls to resumeMark. Levels arrive as signed deltas
 * through addPending or as absolute readings through updatePending, both applied under lock. The
 * same monitor wakes senders blocked in awaitDrain. A blocked sender gives up after
 * DRAIN_TIMEOUT_MS passes without a new low level. close opens the window for good and turns later
 * updates into no-ops.
 */
package app.rtc;

import org.webrtc.DataChannel;

public final class BufferWindow {
    public static final int DRAIN_TIMEOUT_MS = PeerEndpoint.DRAIN_TIMEOUT_MS;

    public final Object lock = new Object();
    public final int highWater;
    public final int resumeMark;
    public boolean open = true;
    /**
     * Volatile because ReliableChannel.send reads it without taking lock to stop a payload
     * mid-way.
     */
    public volatile long pending;
    /**
     * Lowest level seen since the window shut. It is reset to Long.MAX_VALUE on shutting, so the
     * first reading afterwards always counts as a new low.
     */
    public long lowWater = Long.MAX_VALUE;
    public long blockedSinceNanos;
    public boolean closed;
    public long peakPending;

    public volatile CallbackOptions listener;

    public boolean drainPending;

    public static int limitFor(String label) {
        if (PeerEndpoint.AMDP_LABEL.equals(label)) {
            return 524288;
        }
        if ("bulk".equals(label)) {
            return (int) PeerEndpoint.WATERMARK_BULK;
        }
        if ("ctrl".equals(label)) {
            return (int) PeerEndpoint.WATERMARK_CTRL;
        }
        return 524288;
    }

    public BufferWindow(int highWater) {
        this.highWater = highWater;
        // Integer division sets the reopen level to a quarter, so a highWater of 1048576 reopens
        // at 262144 and the window does not toggle on every small change.
        this.resumeMark = highWater / 4;
        this.listener = null;
    }

    public void addPending(long delta) {
        long nowNanos = System.nanoTime();
        synchronized (lock) {
            if (closed) {
                return;
            }
            pending = Math.max(0, pending + delta);
            if (pending > peakPending) {
                peakPending = pending;
            }
            if (open && pending >= highWater) {
                open = false;
                lowWater = Long.MAX_VALUE;
                blockedSinceNanos = nowNanos;
            }
        }
    }

    public void updatePending(long bufferedAmount) {
        long nowNanos = System.nanoTime();
        synchronized (lock) {
            if (closed) {
                return;
            }
            updateLevel(bufferedAmount, nowNanos);
        }
    }

    /**
     * The caller must hold lock, because notifyAll throws IllegalMonitorStateException otherwise.
     * With highWater 1048576, a reading of 1200000 shuts the window and each lower reading while
     * shut restarts the stall timer. A reading of 262144 or less reopens the window and clears
     * drainPending.
     */
    public void updateLevel(long bufferedAmount, long nowNanos) {
        pending = bufferedAmount;
        if (bufferedAmount > peakPending) {
            peakPending = bufferedAmount;
        }
        if (open && pending >= highWater) {
            open = false;
            lowWater = Long.MAX_VALUE;
            blockedSinceNanos = nowNanos;
        }
        // Each new low while blocked restarts the stall timer.
        boolean nowNearLow = !open && pending < lowWater;
        if (nowNearLow) {
            lowWater = pending;
            blockedSinceNanos = nowNanos;
        }
        if (pending <= resumeMark) {
            open = true;
            drainPending = false;
        }
        if (nowNearLow || pending <= resumeMark) {
            lock.notifyAll();
        }
    }

    /**
     * Returns true once the window is open or closed, and false after DRAIN_TIMEOUT_MS without a
     * new low. When resume is given, its owner's channel is sampled first, under that channel's
     * lock and outside this one. That fresh level can reopen the window at once, and a missing
     * channel counts as 0.
     */
    public boolean awaitDrain(CallbackOptions resume) throws InterruptedException {
        boolean isOpen;
        synchronized (lock) {
            if (closed) {
                return true;
            }
            isOpen = open;
        }
        if (!isOpen && resume != null) {
            AgentLifecycle peerConn = (AgentLifecycle) resume.owner;
            long level;
            synchronized (peerConn.channelLock) {
                DataChannel ch = (DataChannel) peerConn.channelRef.get();
                level = ch == null ? 0 : ch.bufferedAmount();
            }
            long nowNanos = System.nanoTime();
            synchronized (lock) {
                if (!closed && !open) {
                    updateLevel(level, nowNanos);
                }
            }
        }
        synchronized (lock) {
            while (!open) {
                long remainingNanos =
                        blockedSinceNanos + DRAIN_TIMEOUT_MS * 1_000_000L - System.nanoTime();
                if (remainingNanos <= 0) {
                    return false;
                }
                lock.wait(remainingNanos / 1_000_000L, (int) (remainingNanos % 1_000_000L));
            }
            return true;
        }
    }

    public void close() {
        synchronized (lock) {
            closed = true;
            pending = 0;
            open = true;
            lowWater = Long.MAX_VALUE;
            blockedSinceNanos = 0;
            lock.notifyAll();
        }
    }
}
