package app.mirror;

/**
 * What a user's IME state asks of a new session after stale sessions were pruned: whether any was
 * pruned, whether the saved input method is to be restored and the mirror input method disabled.
 */
public final class CleanupState {
    public final boolean stale;
    public final boolean needsRestore;
    public final boolean needsDisable;
    public final String savedInputMethod;

    public CleanupState(boolean stale, boolean needsRestore, boolean needsDisable, String savedInputMethod) {
        this.stale = stale;
        this.needsRestore = needsRestore;
        this.needsDisable = needsDisable;
        this.savedInputMethod = savedInputMethod;
    }
}
