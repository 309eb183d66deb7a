/*
 * Turns the outcome of startTethering into status strings posted on the dispatcher: "started" on
 * success, or "failed:" followed by the error code, so error 5 gives "failed:5".
 */
package app.ble.peer;

import android.net.TetheringManager;

import app.task.MultiTaskDispatcher;

/**
 * Forwards the results of TetheringManager.startTethering to the dispatcher
 * as status strings.
 */
public final class StartTetheringCallbackAdapter implements TetheringManager.StartTetheringCallback {
    public final MultiTaskDispatcher callback;

    public StartTetheringCallbackAdapter(MultiTaskDispatcher callback) {
        this.callback = callback;
    }

    @Override public void onTetheringStarted() {
        callback.postStatus("started");
    }

    @Override public void onTetheringFailed(int error) {
        callback.postStatus("failed:" + error);
    }
}
