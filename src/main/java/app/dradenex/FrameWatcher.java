package app.dradenex;

/** Watches the RTC carrier for the panel's frame pacing; nothing in the tree sets one (the sidecar does not). */
public final class FrameWatcher {
    public volatile long refreshedAt;

    public void refresh() {
        refreshedAt = System.currentTimeMillis();
    }
}
