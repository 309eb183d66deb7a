package app.dradenex;

/**
 * Runs once at {@code wake}: unless a later sweep replaced it, and when no window session or
 * reservation is left, it stops device audio and lets the RTC sidecar go idle.
 */
public final class OrphanSweepTask implements Runnable {
    public final WebGatewayService gateway;
    public final long delay;
    public final long wake;
    public final String reason;

    public OrphanSweepTask(WebGatewayService gateway, long delay, long wake, String reason) {
        this.gateway = gateway;
        this.delay = delay;
        this.wake = wake;
        this.reason = reason;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(Math.max(0L, delay));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        synchronized (gateway.orphanSweepLock) {
            if (gateway.lastSweepTime != wake) return;
        }
        synchronized (gateway.lock) {
            if (gateway.sessionCount() > 0) return;
        }
        gateway.stopIfIdle(reason);
        gateway.updateRtcChannel(false);
    }
}
