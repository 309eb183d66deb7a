package app.mirror;

import android.os.SystemClock;

import com.mirotra.andfiles.helper.MirrorServerMain;

/** Scheduled check that ends a drag still stuck in its arming or drop state. */
public final class DropCheckTask implements Runnable {
    public final int mode;
    public final MirrorServerMain mirrorServer;
    public final TransferTask transfer;

    public DropCheckTask(MirrorServerMain server, TransferTask transfer, int mode) {
        this.mode = mode;
        this.mirrorServer = server;
        this.transfer = transfer;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MirrorServerMain server = mirrorServer;
                TransferTask task = transfer;
                synchronized (server.dragLock) {
                    // Identity check skips a task that a newer drag replaced under the same
                    // request.
                    if ((TransferTask) server.activeDrags.get(task.request) == task
                            && task.state == DropState.ARMING
                            && SystemClock.uptimeMillis() - task.startTime >= 600L) {
                        server.terminateDrag(task, 11);
                    }
                }
                break;
            default:
                server = mirrorServer;
                task = transfer;
                synchronized (server.dragLock) {
                    if ((TransferTask) server.activeDrags.get(task.request) == task
                            && task.items.isEmpty()
                            && (task.state == DropState.DROP_PENDING
                            || task.state == DropState.AWAITING_MAC_DROP)) {
                        server.terminateDrag(task, 11);
                    }
                }
        }
    }
}
