package app.mirror;

import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import com.mirotra.andfiles.helper.MirrorDragOutSession;
import com.mirotra.andfiles.helper.MirrorInputMethodService;

public final class DragEventListener implements View.OnDragListener {
    public final MirrorInputMethodService ime;
    public DragEventListener(MirrorInputMethodService ime) { this.ime = ime; }
    @Override
    public final boolean onDrag(View view, DragEvent event) { return handleDragEnvelope(ime, view, event); }

    /**
     * Drives the drag state machine. The drag must be accepted at start (phase ANDROID_DRAG_LIVE)
     * before location or drop events are handled. A drop moves to DROP_PENDING, and the end of the
     * drag moves to AWAITING_MAC_DROP or cancels.
     */
    private static boolean handleDragEnvelope(MirrorInputMethodService ime, View view, DragEvent event) {
        GestureState state = ime.dragCatcher;
        if (state == null || event == null) return false;
        // Location events are frequent, so they are left out of the log.
        if (event.getAction() != DragEvent.ACTION_DRAG_LOCATION) {
            Log.i("AndDriveMirrorIme", "dragCatcher event action=" + event.getAction() + " state=" + state.phase + " at=" + event.getX() + "," + event.getY() + " result=" + event.getResult());
        }
        // The drag host is MirrorDragOutHost (the dispatcher); the route is the catcher's.
        MirrorDragOutSession.Route route = new MirrorDragOutSession.Route(state.key, state.height, state.width, state.deadline);
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                MirrorDragOutSession.Validation accept = MirrorDragOutSession.validateDragStarted(event);
                // Status 1 means accepted. A rejected mime type keeps its status, and a present
                // route diagnosis gives 3.
                int statusCode = !accept.accepted ? accept.status : ime.diagnoseRoute(state) == null ? 1 : 3;
                if (statusCode != 1) {
                    ShareInfoParcelable status = new ShareInfoParcelable(state, 1, -1, statusCode);
                    ime.sendToSession(state.key, 16, status);
                    ime.cancelDrag(statusCode);
                    return false;
                }
                state.phase = DragState.ANDROID_DRAG_LIVE;
                ShareInfoParcelable ack = new ShareInfoParcelable(state, 1, -1, 1);
                ime.sendToSession(state.key, 16, ack);
                ime.sessionDispatcher.handleDragStarted(route, ime.getSessionBinder(state.key), state.pendingLabel);
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_EXITED:
                if (state.phase != DragState.ANDROID_DRAG_LIVE) return false;
                ime.dispatchDragEvent(state, event, 1);
                return true;
            case DragEvent.ACTION_DROP:
                if (state.phase != DragState.ANDROID_DRAG_LIVE) return false;
                // The mime type is checked before the clip items (each needs a URI with a scheme).
                MirrorDragOutSession.Validation drop = MirrorDragOutSession.validateDrop(event);
                if (!drop.accepted) {
                    ime.dispatchDragEvent(state, event, drop.status);
                    ime.cancelDrag(drop.status);
                    return false;
                }
                state.phase = DragState.DROP_PENDING;
                ime.dispatchDragEvent(state, event, 1);
                // The host claims the drop once, takes the transient URI grant and reads the
                // metadata off the main thread.
                ime.sessionDispatcher.handleDrop(route, event, state.pendingLabel);
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                ime.dispatchDragEvent(state, event, 1);
                // A drag that ended before any drop started gives up its entry.
                ime.sessionDispatcher.handleDragEnded(route);
                if (state.phase == DragState.DROP_PENDING || state.phase == DragState.AWAITING_MAC_DROP) {
                    state.phase = DragState.AWAITING_MAC_DROP;
                    ime.refreshDragView();
                    ime.requestInsetsRefresh();
                    if (!ime.hasEditableField) ime.requestHideSelf(0);
                } else {
                    ime.cancelDrag(17);
                }
                return true;
            default:
                return false;
        }
    }
}
