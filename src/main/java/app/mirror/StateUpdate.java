package app.mirror;

/** Update applied to a clipboard state. */
public interface StateUpdate {
    /**
     * Returns a result object or null, depending on the update.
     */
    Object apply(ClipboardState state);
}
