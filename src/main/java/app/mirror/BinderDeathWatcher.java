/*
 * Watches one server binder on behalf of one session id and reacts when that binder dies. Under
 * the service lock it finds the session and releases and removes it only if the session still
 * holds this exact binder, then marks the route dirty. The route is flushed after the lock is
 * released. Nothing happens once the service is destroyed.
 */
package app.mirror;

import android.os.IBinder;
import android.util.Log;

import com.mirotra.andfiles.helper.MirrorInputMethodService;

// Drops a mirror session when the server binder it belongs to dies.
public final class BinderDeathWatcher implements IBinder.DeathRecipient {
    public final MirrorInputMethodService service;
    public final String sessionId;
    public final IBinder binder;

    public BinderDeathWatcher(MirrorInputMethodService s, String id, IBinder b) {
        service = s;
        sessionId = id;
        binder = b;
    }

    @Override public void binderDied() {
        MirrorInputMethodService self = service;
        String id = sessionId;
        IBinder token = binder;
        if (self.destroyed) return;
        synchronized (self.lock) {
            MirrorInputSession session = (MirrorInputSession) self.sessions.get(id);
            if (session == null) return;
            // A session re-created under the same id with a new binder is left alone, because only
            // the binder this watcher was built with counts.
            if (session.binder != token) return;
            Log.w("AndDriveMirrorIme",
                    "Mirror server binder died for session=" + session.hash);
            self.releaseSession(session);
            self.sessions.remove(id);
            self.routeDirty = true;
        }
        // This is reached only after a removal, because both early returns inside the lock leave
        // the whole method.
        self.flushRoute();
    }
}
