package app.mirror;

import android.content.ClipData;
import android.content.ClipDescription;
import android.net.Uri;
import android.util.Log;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.View;

import app.session.ConnectionListener;
import app.task.RelayTask;

import com.mirotra.andfiles.helper.MirrorInputMethodService;

import java.lang.reflect.Method;
import java.util.concurrent.Future;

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
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                DisplayPowerControl accept = TransferTask.hasSupportedMimeType(event.getClipDescription()) ? new DisplayPowerControl(true, 1) : new DisplayPowerControl(false, TransferTask.clampConcurrency(7));
                // Status 1 means accepted. A rejected mime type keeps its mode, and a present
                // route diagnosis gives 3.
                int statusCode = !accept.enabled ? accept.mode : ime.diagnoseRoute(state) == null ? 1 : 3;
                if (statusCode != 1) {
                    ShareInfoParcelable status = new ShareInfoParcelable(state, 1, -1, statusCode);
                    ime.sendToSession(state.label, 16, status);
                    ime.cancelDrag(statusCode);
                    return false;
                }
                state.phase = DragPhase.ANDROID_DRAG_LIVE;
                ShareInfoParcelable ack = new ShareInfoParcelable(state, 1, -1, 1);
                ime.sendToSession(state.label, 16, ack);
                ime.sessionDispatcher.beginDrop(new FileKey(state.stamp, state.label, state.rank, state.index), ime.getSessionBinder(state.label), state.pendingLabel);
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_EXITED:
                if (state.phase != DragPhase.ANDROID_DRAG_LIVE) return false;
                ime.dispatchDragEvent(state, event, 1);
                return true;
            case DragEvent.ACTION_DROP:
                if (state.phase != DragPhase.ANDROID_DRAG_LIVE) return false;
                // The mime type is checked before the clip items. Clip data that fails validation
                // gets code 8, and an unsupported type gets code 7.
                DisplayPowerControl drop = TransferTask.hasSupportedMimeType(event.getClipDescription()) ? hasValidClipData(event.getClipData()) ? new DisplayPowerControl(true, 1) : new DisplayPowerControl(false, TransferTask.clampConcurrency(8)) : new DisplayPowerControl(false, TransferTask.clampConcurrency(7));
                if (!drop.enabled) {
                    ime.dispatchDragEvent(state, event, drop.mode);
                    ime.cancelDrag(drop.mode);
                    return false;
                }
                state.phase = DragPhase.DROP_PENDING;
                ime.dispatchDragEvent(state, event, 1);
                ConnectionListener dispatcher = ime.sessionDispatcher;
                FileKey key = new FileKey(state.stamp, state.label, state.rank, state.index);
                String packageName = state.pendingLabel;
                DragRecord record;
                // Claims the drop under the lock. A missing, cancelled, already-started or
                // foreign-package record ends here, so at most one transfer starts per record.
                synchronized (dispatcher.lock) {
                    record = dispatcher.entries.get(key);
                    if (record == null || record.cancelled || record.dropStarted || !record.packageName.equals(packageName == null ? "" : packageName)) return true;
                    record.dropStarted = true;
                }
                ClipData clip = event.getClipData();
                ClipDescription description = event.getClipDescription();
                DragAndDropPermissions permissions = null;
                // Takes transient URI permissions through non-public methods. Any failure leaves
                // permissions null and fails the drop with code 9.
                try {
                    Method obtain = DragAndDropPermissions.class.getDeclaredMethod("obtain", DragEvent.class);
                    obtain.setAccessible(true);
                    DragAndDropPermissions candidate = (DragAndDropPermissions) obtain.invoke(null, event);
                    if (candidate != null) {
                        Method takeTransient = DragAndDropPermissions.class.getDeclaredMethod("takeTransient");
                        takeTransient.setAccessible(true);
                        if (Boolean.TRUE.equals(takeTransient.invoke(candidate))) permissions = candidate;
                    }
                } catch (Throwable ignored) {}
                if (permissions == null) {
                    dispatcher.failDrop(record, 9);
                    return true;
                }
                Future transfer;
                // The record may have been released while the permissions were being obtained. In
                // that case they are released here, since nothing else would own them.
                synchronized (dispatcher.lock) {
                    if (record.released || dispatcher.entries.get(key) != record || !record.dropStarted) {
                        permissions.release();
                        return true;
                    }
                    record.permissions = permissions;
                }
                try {
                    transfer = dispatcher.executor.submit(new RelayTask(dispatcher, clip, description, record, 4));
                } catch (Throwable transferError) {
                    dispatcher.failDrop(record, 13);
                    return true;
                }
                // The same recheck after submitting. A record released in the meantime has its
                // task cancelled rather than stored.
                synchronized (dispatcher.lock) {
                    if (record.released || dispatcher.entries.get(key) != record || !record.dropStarted) {
                        transfer.cancel(true);
                        return true;
                    }
                    record.transferTask = transfer;
                }
                // The expiry delay scales with the item count, and a null clip counts as one item.
                dispatcher.handler.postDelayed(new ExpiryCheckTask(dispatcher, record, 0), TransferTask.retryDelay(clip == null ? 1 : clip.getItemCount()));
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                ime.dispatchDragEvent(state, event, 1);
                ConnectionListener token = ime.sessionDispatcher;
                FileKey tokenKey = new FileKey(state.stamp, state.label, state.rank, state.index);
                boolean releaseEntry;
                synchronized (token.lock) {
                    DragRecord existing = token.entries.get(tokenKey);
                    // A record is released only when it exists, is not cancelled and has no drop
                    // started. A started drop keeps its entry for the transfer.
                    releaseEntry = !(existing == null || existing.cancelled || existing.dropStarted);
                }
                // A drag that ended before any drop started gives up its entry.
                if (releaseEntry) token.releaseEntry(tokenKey, null);
                if (state.phase == DragPhase.DROP_PENDING || state.phase == DragPhase.AWAITING_MAC_DROP) {
                    state.phase = DragPhase.AWAITING_MAC_DROP;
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

    /**
     * Accepts 1 to 256 items, each with a URI whose scheme is non-blank.
     */
    private static boolean hasValidClipData(ClipData data) {
        if (data == null || data.getItemCount() <= 0 || data.getItemCount() > 256) return false;
        for (int i = 0; i < data.getItemCount(); i++) {
            ClipData.Item item = data.getItemAt(i);
            Uri uri = item == null ? null : item.getUri();
            if (uri == null || uri.getScheme() == null || uri.getScheme().trim().isEmpty()) return false;
        }
        return true;
    }

}
