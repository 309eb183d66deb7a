/*
 * Holds three values fixed at construction. The constructor takes priority first, then enabled,
 * then visible, which differs from the field order.
 */
package app.mirror;

/** Immutable enabled/priority/visible triple. */
public final class StateFlags {
    public final boolean enabled;
    public final int priority;
    public final boolean visible;
    public StateFlags(int priority, boolean enabled, boolean visible) {
        this.enabled = enabled;
        this.priority = priority;
        this.visible = visible;
    }
}
