package app.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.mirotra.andfiles.helper.MirrorImeProtocol;
import com.mirotra.andfiles.helper.MirrorInputMethodService;

/**
 * One mirror server's bridge as the input method holds it, per session token: the server's binder,
 * its route (user in maxCount, display in maxSize, epoch, generation and register sequence in
 * startTime, lastActive and timeout), its flags, the last status sent (holder), and the command
 * binder (buffer) that the server calls with codes 3, 6, 7, 8, 13 and 14.
 */
public final class MirrorInputSession {
    public final String name;
    public final String hash;
    public IBinder binder;
    public boolean ready;
    public boolean released;
    public boolean suspended;
    public boolean enabled;
    public int maxCount;
    public int maxSize;
    public int flags;
    public long startTime;
    public long lastActive;
    public long timeout;
    public BinderDeathWatcher callback;
    public MirrorImeProtocol.StatusUpdate holder;
    public final IBinder buffer;

    public MirrorInputSession(MirrorInputMethodService service, String token, int userId, int displayId, int protocol) {
        name = token;
        hash = Integer.toHexString(token.hashCode());
        maxCount = Math.max(0, userId);
        maxSize = Math.max(0, displayId);
        flags = protocol;
        buffer = new CommandBinder(service, this);
    }

    private static final class CommandBinder extends Binder {
        private final MirrorInputMethodService service;
        private final MirrorInputSession session;

        CommandBinder(MirrorInputMethodService service, MirrorInputSession session) {
            this.service = service;
            this.session = session;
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
                    MirrorInputMethodService.postIfAlive(service, () -> {
                        InputConnection connection = service.getCurrentInputConnection();
                        if (connection != null && text != null) {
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
                case 8: {
                    int command = data.readInt();
                    MirrorInputMethodService.postIfAlive(service, () -> runEditorCommand(command));
                    return true;
                }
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
                case 14: {
                    long transactionId = data.readLong();
                    MirrorInputMethodService.postIfAlive(service, () -> {
                        GestureState state = service.dragCatcher;
                        if (state != null && state.deadline == transactionId) {
                            service.cancelDrag(16);
                        }
                    });
                    return true;
                }
                default:
                    return false;
            }
        }

        private void runEditorCommand(int command) {
            InputConnection connection = service.getCurrentInputConnection();
            switch (command) {
                case 1:
                    if (connection != null) connection.performContextMenuAction(android.R.id.copy);
                    return;
                case 2:
                    service.shareOrPaste();
                    return;
                case 3:
                    if (connection != null) connection.performContextMenuAction(android.R.id.selectAll);
                    return;
                case 4:
                    service.moveSelection(KeyEvent.KEYCODE_DPAD_LEFT);
                    return;
                case 5:
                    service.moveSelection(KeyEvent.KEYCODE_DPAD_RIGHT);
                    return;
                case 6:
                    service.moveSelection(KeyEvent.KEYCODE_DPAD_UP);
                    return;
                case 7:
                    service.moveSelection(KeyEvent.KEYCODE_DPAD_DOWN);
                    return;
                case 8:
                    if (connection != null) connection.performContextMenuAction(android.R.id.cut);
                    return;
                case 9:
                    service.sendKeyWithMeta(KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
                    return;
                case 10:
                    service.sendKeyWithMeta(KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON
                            | KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
                    return;
                default:
            }
        }
    }
}
