package app.task;

/**
 * The home-screen widget's state: mode 1 agent unknown, 2 not ready, 3 ready (enabled tells
 * whether web access is on), 4 refreshing.
 */
public final class DisplayPowerControl {
    public final int mode;
    public final boolean enabled;

    public DisplayPowerControl(int mode, boolean enabled) {
        this.mode = mode;
        this.enabled = enabled;
    }
}
