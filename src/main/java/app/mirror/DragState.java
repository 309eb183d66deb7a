/*
 * Enumerates the ten states a drag can be in; nothing here orders them or moves between them.
 */
package app.mirror;

public enum DragState {
    ARMING,
    CATCHER_READY,
    ANDROID_DRAG_LIVE,
    HANDOFF_PENDING,
    DROP_PENDING,
    AWAITING_MAC_DROP,
    TRANSFERRING,
    COMPLETED,
    CANCELLED,
    FAILED;
}
