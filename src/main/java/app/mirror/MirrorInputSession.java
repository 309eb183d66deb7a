package app.mirror;

import android.os.IBinder;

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
        buffer = new ImeCommandBinder(service, this);
    }
}
