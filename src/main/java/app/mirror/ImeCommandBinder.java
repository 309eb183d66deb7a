package app.mirror;

import android.os.Binder;
import android.os.Parcel;
import android.view.inputmethod.InputConnection;

import app.task.DeferredTask;
import app.task.DispatchRunnable;

import com.mirotra.andfiles.helper.MirrorImeProtocol;
import com.mirotra.andfiles.helper.MirrorInputMethodService;

/**
 * The binder that the input method registers with a mirror server's bridge, one per session: the
 * server calls it with 3 (register ack), 6 (commit text), 7 (set clipboard), 8 (editor command),
 * 13 (prepare the drag catcher) and 14 (cancel it). Work on the editor runs on the main thread.
 */
public final class ImeCommandBinder extends Binder {
    public final MirrorInputMethodService service;
    public final MirrorInputSession session;
    public final String sessionToken;
    public final int targetDisplay;

    public ImeCommandBinder(MirrorInputMethodService service, MirrorInputSession session) {
        this.service = service;
        this.session = session;
        this.sessionToken = session.name;
        this.targetDisplay = session.maxSize;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3: {
                // The server acknowledges the registration this session sent.
                MirrorImeProtocol.RouteHandshake handshake = MirrorImeProtocol.readRouteHandshake(data);
                synchronized (service.lock) {
                    if (service.sessions.get(session.name) != session || session.binder == null
                            || handshake.registerSeq != session.timeout
                            || handshake.generation != session.lastActive) {
                        return false;
                    }
                    session.ready = true;
                    session.holder = null;
                    service.routeDirty = true;
                }
                service.flushRoute();
                return true;
            }
            case 6: {
                String text = data.readString();
                // RunnableTask kind 2, inlined: app/mirror/RunnableTask is not in this build.
                MirrorInputMethodService.postIfAlive(service, () -> {
                    InputConnection connection = service.getCurrentInputConnection();
                    if (connection != null && text != null && !text.isEmpty()) {
                        connection.commitText(text, 1);
                    }
                });
                return true;
            }
            case 7: {
                MirrorImeProtocol.ClipboardPayload payload = MirrorImeProtocol.readClipboardPayload(data);
                String imagePath = data.readString();
                boolean paste = data.readInt() != 0;
                MirrorInputMethodService.postIfAlive(service,
                        () -> service.deliverClipboard(payload, imagePath, paste));
                return true;
            }
            case 8:
                MirrorInputMethodService.postIfAlive(service, new DispatchRunnable(this, data.readInt(), 4));
                return true;
            case 13: {
                long transactionId = data.readLong();
                int userId = data.readInt();
                MirrorInputMethodService.postIfAlive(service, () -> {
                    service.cancelDrag(16);
                    service.dragCatcher = new GestureState(transactionId, session.name, userId, session.maxSize);
                    service.refreshDragView();
                    service.requestInsetsRefresh();
                    service.mainHandler.postDelayed(new ImeStatusTask(service, 3), 600);
                });
                return true;
            }
            case 14:
                MirrorInputMethodService.postIfAlive(service, new DeferredTask(this, data.readLong(), 3));
                return true;
            default:
                return false;
        }
    }
}
