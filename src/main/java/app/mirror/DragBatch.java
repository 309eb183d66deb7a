package app.mirror;

import java.util.ArrayList;

/**
 * Groups drag items under one owner and time.
 */
public final class DragBatch {
    public long timestamp;
    public DragOwner owner;
    public final ArrayList items = new ArrayList<>();
}
