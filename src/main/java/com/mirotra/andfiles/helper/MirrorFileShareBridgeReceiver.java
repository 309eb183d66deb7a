/*
 * Receives a broadcast carrying a binder wrapped in a MirrorImeBridgeBinderParcel and passes it,
 * with the context, to MirrorFileShareBridgeStore.attachServer. The extras class loader is set
 * first so the parcel class can be unparcelled.
 */
package com.mirotra.andfiles.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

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
        // A missing protocol version defaults to 1 and is accepted; 0 or less ends the call, as
        // does a null context, parcel or binder.
        if (parcel == null || parcel.binder == null
                || intent.getIntExtra("com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_PROTOCOL_VERSION", 1) < 1
                || context == null) {
            return;
        }
        IBinder server = parcel.binder;
        // The share handler (codes 2 file, 3 commit) is MirrorFileShareBridgeStore's; it acks with
        // transaction code 1, handing its binder to the server.
        MirrorFileShareBridgeStore.attachServer(context, server);
    }
}
