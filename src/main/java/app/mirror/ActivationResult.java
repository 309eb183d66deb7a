package app.mirror;

/**
 * What recording a session's activation of the mirror input method (SessionValueUpdate mode 0)
 * leaves: whether the default to switch away from was another input method, and the input method
 * the user's state keeps for the restore.
 */
public final class ActivationResult {
    public final boolean switched;
    public final String savedInputMethod;

    public ActivationResult(boolean switched, String savedInputMethod) {
        this.switched = switched;
        this.savedInputMethod = savedInputMethod;
    }
}
