/*
 * Accepts broadcasts that carry a session token and a bridge binder, keeps each valid intent under
 * its trimmed token, and answers the bridge with a one-way transaction. onReceive touches the
 * static map and service field only while holding lock: it prunes dead entries, stores the intent
 * and copies the service reference, then makes the binder call and service hand-off after
 * releasing it.
 */
package com.mirotra.andfiles.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class MirrorImeBridgeReceiver extends BroadcastReceiver {

    public static final Object lock = new Object();
    /**
     * A repeated token replaces the earlier intent but keeps its first insertion position in this
     * LinkedHashMap.
     */
    public static final LinkedHashMap pendingIntents;
    public static final Binder receiverBinder;
    public static MirrorInputMethodService service;

    static {
        pendingIntents = new LinkedHashMap();
        receiverBinder = new Binder();
    }

    // Drops stored intents whose bridge binder is missing or dead.
    public static void removeDeadBridges() {
        Iterator iterator = pendingIntents.values().iterator();
        while (iterator.hasNext()) {
            Intent intent = (Intent) iterator.next();
            // The extra is a custom Parcelable, so the class loader is set before reading it.
            intent.setExtrasClassLoader(MirrorImeBridgeBinderParcel.class.getClassLoader());
            MirrorImeBridgeBinderParcel binderParcel =
                    intent.getParcelableExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_BRIDGE");
            IBinder binder = binderParcel != null ? binderParcel.binder : null;
            if (binder != null && binder.isBinderAlive()) {
                continue;
            }
            iterator.remove();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MirrorInputMethodService activeService;
        IBinder binder = null;
        synchronized(MirrorImeBridgeReceiver.lock) {
            MirrorImeBridgeReceiver.removeDeadBridges();
            String sessionToken = intent.getStringExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_SESSION_TOKEN");
            intent.setExtrasClassLoader(MirrorImeBridgeBinderParcel.class.getClassLoader());
            MirrorImeBridgeBinderParcel binderParcel =
                    intent.getParcelableExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_BRIDGE");
            if (binderParcel != null) {
                binder = binderParcel.binder;
            }
            // A blank token or missing binder clears binder so the code after the lock returns
            // early; a token " abc " is stored under "abc".
            if (sessionToken != null && !sessionToken.trim().isEmpty() && binder != null) {
                MirrorImeBridgeReceiver.pendingIntents.put(sessionToken.trim(), intent);
            }
            else {
                binder = null;
            }
            // Copied under the lock so the call below uses the value seen now, even if the field
            // changes meanwhile.
            activeService = MirrorImeBridgeReceiver.service;
        }

        if(binder == null) {
            return;
        }

        int userId = intent.getIntExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_USER_ID", 0);
        Parcel data = Parcel.obtain();
        try {
            // One-way call handing the user id and this process's binder to the bridge.
            data.writeInt(Math.max(0, userId));
            data.writeStrongBinder(MirrorImeBridgeReceiver.receiverBinder);
            // With FLAG_ONEWAY and a null reply this returns without waiting; a RemoteException
            // from a dead bridge is swallowed.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION + 22, data, null, IBinder.FLAG_ONEWAY);
        }
        catch(RemoteException ignored) {
        }
        finally {
            data.recycle();
        }

        if(activeService != null) {
            activeService.handleBridgeIntent(intent);
        }
    }
}
