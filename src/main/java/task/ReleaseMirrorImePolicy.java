package task;

import java.io.IOException;

import org.json.JSONException;

import app.mirror.CleanupState;
import app.mirror.ClipboardState;
import app.mirror.ImeStateFiles;
import app.mirror.StateUpdate;
import app.mirror.ThrowingTask;
import app.task.SignalRequest;

/**
 * Releases an ended session's hold on a user's mirror input method (run under the user's IME
 * operation lock): its token leaves the IME state; when no session holds the IME any more, the
 * saved input method is restored and then the mirror input method disabled, each step cleared from
 * the state only once it succeeded.
 */
public final class ReleaseMirrorImePolicy implements ThrowingTask, StateUpdate {
    public final int userId;
    public final String token;

    public ReleaseMirrorImePolicy(int userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    @Override
    public Object run() throws IOException, JSONException {
        SignalRequest.restoreThenDisable(userId, (CleanupState) ImeStateFiles.withStateLock(userId, token, this));
        return null;
    }

    @Override
    public Object apply(ClipboardState state) {
        boolean wasActive = state.sentTexts.remove(token);
        boolean wasEnabled = state.seenTexts.remove(token);
        if ((wasActive || state.activeTokenPruned) && state.sentTexts.isEmpty()
                && ImeStateFiles.trimToNull(state.text) != null) {
            state.pending = true;
        }
        if ((wasEnabled || state.enabledTokenPruned) && state.seenTexts.isEmpty()) {
            state.reset = true;
        }
        state.timestamp = System.currentTimeMillis();
        return new CleanupState(wasActive || wasEnabled, state.pending, state.reset, state.text);
    }
}
