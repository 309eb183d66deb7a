/*
 * Pairs a callback with the contract that ActivityResultObserver stores under a key in registry.e
 * on ON_START.
 */
package activity.result;

import app.util.core.CameraCatalog;

public final class CallbackEntry {
    public final ResultCallback callback;
    public final CameraCatalog contract;

    public CallbackEntry(ResultCallback callback, CameraCatalog contract) {
        this.callback = callback;
        this.contract = contract;
    }
}
