package app.session;

import app.mirror.ClipboardState;
import app.mirror.CleanupState;
import app.mirror.StateUpdate;

/**
 * An update of a user's IME state for one session token (ImeStateFiles.withStateLock). Kind 2
 * (registerSession) reports what the pruning of stale sessions left to clean up.
 */
public final class SessionTokenKey implements StateUpdate {
    public final String token;
    public final int kind;

    public SessionTokenKey(String token, int kind) {
        this.token = token;
        this.kind = kind;
    }

    @Override
    public Object apply(ClipboardState state) {
        return new CleanupState(state.activeTokenPruned || state.enabledTokenPruned, state.pending, state.reset,
                state.text);
    }
}
