/*
 * Reacts to a remote binder dying, and the mode decides what happens. In mode 0 it removes a
 * FileKey record from a ConnectionListener. In any other mode it fails the drag route of a
 * TransferTask's request on a MirrorServerMain with code 16. The target and payload must have the
 * types that mode expects, or the casts throw.
 */
package app.mirror;

import android.os.IBinder;

import app.drag.ConnectionListener;

import com.mirotra.andfiles.helper.MirrorServerMain;

public final class DeathCallback implements IBinder.DeathRecipient {
    public final int mode;
    public final Object payload;
    public final Object target;

    public DeathCallback(int mode, Object target, Object payload) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void binderDied() {
        switch (mode) {
            case 0:
                ConnectionListener listener = (ConnectionListener) target;
                listener.removeRecord((FileKey) payload, null);
                return;
            default:
                MirrorServerMain server = (MirrorServerMain) target;
                TransferTask task = (TransferTask) payload;
                server.failDragRoute(task.request, 16);
        }
    }
}
