package app.dradenex;

/** Watches the RTC carrier for the panel's frame pacing; set only by the RTC sidecar (not in this build). */
public final class FrameWatcher {
    public volatile long refreshedAt;

    public void refresh() {
        refreshedAt = System.currentTimeMillis();
    }
}
