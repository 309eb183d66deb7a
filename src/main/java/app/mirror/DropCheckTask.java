/*
 * Runs under the server's drag lock and terminates a drag-out session with code 11, but only if it
 * is still the route's active session and still waiting; mode 0 checks arming, and other modes
 * check a pending drop.
 */
package app.mirror;

import android.os.SystemClock;

import com.mirotra.andfiles.helper.MirrorDragOutSession;
import com.mirotra.andfiles.helper.MirrorServerMain;

/** Scheduled check that ends a drag still stuck in its arming or drop state. */
public final class DropCheckTask implements Runnable {
    public final int mode;
    public final MirrorServerMain mirrorServer;
    public final MirrorDragOutSession transfer;

    public DropCheckTask(MirrorServerMain server, MirrorDragOutSession transfer, int mode) {
        this.mode = mode;
        this.mirrorServer = server;
        this.transfer = transfer;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MirrorServerMain server = mirrorServer;
                MirrorDragOutSession task = transfer;
                synchronized (server.dragLock) {
                    // Mode 0 ends a session still arming at least 600 ms after it was armed; a
                    // check at 550 ms leaves it alone.
                    if (server.activeDrags.get(task.route) == task
                            && task.state == MirrorDragOutSession.State.ARMING
                            && SystemClock.uptimeMillis() - task.armedAtMs >= 600L) {
                        server.terminateDrag(task, 11);
                    }
                }
                break;
            default:
                server = mirrorServer;
                task = transfer;
                synchronized (server.dragLock) {
                    // Other modes end a session that has no metadata yet while it waits for a
                    // drop; the identity check spares a newer session on the same route.
                    if (server.activeDrags.get(task.route) == task
                            && task.metadata.isEmpty()
                            && (task.state == MirrorDragOutSession.State.DROP_PENDING
                            || task.state == MirrorDragOutSession.State.AWAITING_MAC_DROP)) {
                        server.terminateDrag(task, 11);
                    }
                }
        }
    }
}
