/*
 * When run, removes its SessionPair from the owner's items list; every kind performs the same
 * removal.
 */
package app.mirror;

public final class ListenerRemover implements Runnable {
    public final int kind;
    public final DragBatch owner;
    public final app.ble.peer.SessionPair listener;

    public ListenerRemover(DragBatch owner, app.ble.peer.SessionPair listener, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.items.remove(listener);
                return;
            default:
                owner.items.remove(listener);
                return;
        }
    }
}
