/*
 * Timeout check for a ConnectionListener's DragRecord. Mode 0 cancels the record with code 11, but
 * only if it is unreleased, still the listener's current record for its key, and its drop has
 * started. Other modes cancel the record's key with code 11 once the current record's startTime is
 * positive and has been reached. The checks run under the listener lock; the cancel calls run
 * after the lock is released.
 */
package app.mirror;

import android.os.SystemClock;
import android.util.ArrayMap;

import app.drag.ConnectionListener;

public final class ExpiryCheckTask implements Runnable {
    public final int mode;
    public final ConnectionListener owner;
    public final DragRecord entry;

    public ExpiryCheckTask(ConnectionListener owner, DragRecord entry, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                ConnectionListener listener = owner;
                DragRecord key = entry;
                synchronized (listener.lock) {
                    // The identity comparison lets a stale task do nothing when a newer record has
                    // replaced this one under the same key.
                    if (key.released || ((ArrayMap) listener.records).get(key.key) != key || !key.dropStarted) {
                        return;
                    }
                }
                listener.cancelRecord(key, 11);
                return;
            }
            default: {
                ConnectionListener listener = owner;
                DragRecord key = entry;
                FileKey pointerKey = key.key;
                synchronized (listener.lock) {
                    DragRecord current = (DragRecord) ((ArrayMap) listener.records).get(pointerKey);
                    // startTime is compared with uptimeMillis as a deadline, and a zero or
                    // negative value means no deadline is set. The record is looked up again by
                    // key, so the check applies to whichever record is current.
                    if (current == null || current.startTime <= 0
                            || SystemClock.uptimeMillis() < current.startTime) {
                        return;
                    }
                }
                listener.cancelKey(pointerKey, 11);
            }
        }
    }
}
