package app.mirror;

import android.os.IBinder;
import android.util.ArrayMap;
import android.view.DragAndDropPermissions;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Per-drag state shared with the session dispatcher. The drop and release flags are read and
 * written under the dispatcher lock.
 */
public final class DragRecord {
    public DragAndDropPermissions permissions;
    public final IBinder token;
    public boolean dropStarted;
    public boolean released;
    public boolean cancelled;
    public Future transferTask;
    public final String packageName;
    public final FileKey key;
    public DeathCallback state;
    public final ArrayList pendingItems = new ArrayList<>();
    public final ArrayList completedItems = new ArrayList<>();
    public final ArrayMap itemMap = new ArrayMap<>();
    public long startTime;
    public String label = "";

    public DragRecord(FileKey key, IBinder token, String packageName) {
        this.key = key;
        this.token = token;
        // Null is stored as "", so packageName comparisons never need a null check.
        this.packageName = packageName == null ? "" : packageName;
    }
}
