package app.mirror;

/** One throttle decision: whether to log, and how many repeats were skipped before it. */
public final class DisplayPowerControl {
    public final boolean enabled;
    public final int suppressed;

    public DisplayPowerControl(boolean enabled, int suppressed) {
        this.enabled = enabled;
        this.suppressed = suppressed;
    }
}
