package app.mirror;

/**
 * Clears a step of a user's IME state once it was done: the pending restore of the saved input
 * method (which is then forgotten when no session holds the IME) and the pending disable.
 */
public final class StateResetter implements StateUpdate {
    public final boolean restored;
    public final boolean disabled;

    public StateResetter(boolean restored, boolean disabled) {
        this.restored = restored;
        this.disabled = disabled;
    }

    @Override
    public Object apply(ClipboardState state) {
        if (restored) {
            state.pending = false;
            if (state.sentTexts.isEmpty()) {
                state.text = null;
            }
        }
        if (disabled) {
            state.reset = false;
        }
        state.timestamp = System.currentTimeMillis();
        return null;
    }
}
