/*
 * Cleans up after a mirror IME client process dies. It removes that user's client record, cancels
 * the user's sessions, clears the server's IME client, and restarts and reapplies the route while
 * the bridge is running.
 */
package app.mirror;

import android.os.IBinder;
import android.util.Log;

import com.mirotra.andfiles.helper.MirrorServerMain;
import routing.RouteTransition;

public final class ClientDeathRecipient implements IBinder.DeathRecipient {

    public final MirrorImeServerBridge owner;

    public final int userId;

    public final IBinder binder;

    public ClientDeathRecipient(MirrorImeServerBridge owner, int userId, IBinder binder) {
        this.owner = owner;
        this.userId = userId;
        this.binder = binder;
    }

    @Override
    public final void binderDied() {
        MirrorImeServerBridge imeBridge = owner;
        int user = userId;
        IBinder clientBinder = binder;

        Log.w("AndDriveMirrorIme", "Mirror IME client binder died for session=" + imeBridge.session.id + " user=" + user);
        ClientRecord removed = null;
        synchronized (imeBridge.lock) {
            ClientRecord record = imeBridge.clientRecords.get(user);
            // The record must still hold this exact binder; otherwise a newer client registered
            // for the same user has replaced it and is left alone.
            if (record == null || record.binder != clientBinder) return;
            removed = record;
            MirrorImeServerBridge.unlinkClient(removed);
        }
        MirrorServerMain server = imeBridge.bridge.server;

        MirrorServerMain.cancelSessionsForUser(server, user);
        server.imeClient = null;

        // Route restart runs only while the bridge is running and targets its current display.
        if (imeBridge.running) {
            RouteTransition transition = imeBridge.routeTracker.restart(user, (int) imeBridge.targetDisplay);
            imeBridge.releaseRoute(transition.route, "client binder died");
            imeBridge.applyTransition(transition, "client binder died", true);
        }
    }

}
