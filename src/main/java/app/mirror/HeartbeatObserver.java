package app.mirror;

import android.os.FileObserver;

import com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain;

import java.io.File;
import java.util.ArrayDeque;

/**
 * Watches the heartbeat folder: the name of each heartbeat file written, moved or deleted there
 * is queued under the lock, and the watchdog loop waiting on it is woken.
 */
public final class HeartbeatObserver extends FileObserver {
    public final Object lock;
    public final ArrayDeque<String> pending;

    public HeartbeatObserver(Object lock, ArrayDeque<String> pending) {
        super(new File(MirrorCleanupWatchdogMain.heartbeatDir),
                CLOSE_WRITE | MOVED_TO | MOVED_FROM | DELETE | CREATE | MODIFY);
        this.lock = lock;
        this.pending = pending;
    }

    @Override
    public void onEvent(int event, String path) {
        if (path == null || !path.startsWith("anddrive-mirror-watchdog-heartbeat-") || !path.endsWith(".txt")) {
            return;
        }
        synchronized (lock) {
            if (!pending.contains(path)) {
                pending.add(path);
            }
            lock.notifyAll();
        }
    }
}
