package com.mirotra.andfiles.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import mirror.BridgeBinder;
import app.mirror.MirrorUtils;

public final class MirrorFileShareBridgeReceiver extends BroadcastReceiver {
    private static final String TAG = "DraveTixFileShare";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            intent.setExtrasClassLoader(MirrorImeBridgeBinderParcel.class.getClassLoader());
        } catch (Throwable ignored) {
        }
        MirrorImeBridgeBinderParcel parcel = intent.getParcelableExtra(
                "com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_BRIDGE");
        // A missing bridge, a protocol version below 1 or a null context ends the handling
        // silently; an absent version extra counts as 1.
        if (parcel == null || parcel.binder == null
                || intent.getIntExtra("com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_PROTOCOL_VERSION", 1) < 1
                || context == null) {
            return;
        }
        IBinder server = parcel.binder;
        IBinder callback = new BridgeBinder(4,
                context.getApplicationContext(), false);
        // The empty synchronized block only waits until any current holder of stateLock has
        // released it before the ack is sent.
        synchronized (MirrorUtils.stateLock) {
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeStrongBinder(callback);
            // Transaction code 1 hands the callback binder to the server; a failure is logged, and
            // both parcels are always recycled.
            server.transact(1, data, reply, 0);
        } catch (RemoteException | RuntimeException exception) {
            Log.w(TAG, "Failed to ack file share server: " + exception.getMessage());
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
