/*
 * Receives a broadcast carrying a MirrorImeBridgeBinderParcel and passes its binder to
 * AndroidFileSaveBridgeStore.attach. The session token, display id and video-session flag from the
 * intent's extras go with it. When no parcel or binder arrives, attach still gets the same fields
 * with a null binder.
 */
package com.mirotra.andfiles.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class AndroidFileSaveBridgeReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // The extras class loader is set before getParcelableExtra so the parcel's class can
            // be unmarshalled; a failure to set it is ignored.
            intent.setExtrasClassLoader(MirrorImeBridgeBinderParcel.class.getClassLoader());
        }
        catch (Throwable t) {}
        final MirrorImeBridgeBinderParcel mirrorImeBridgeBinderParcel = (MirrorImeBridgeBinderParcel)intent.getParcelableExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_BRIDGE");
        if (mirrorImeBridgeBinderParcel != null) {
            final IBinder binder = mirrorImeBridgeBinderParcel.binder;
            if (binder != null) {
                // A missing version counts as 2. A binder with a version below 2 is dropped
                // without any call to attach, unlike the no-binder case.
                final int intExtra = intent.getIntExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_PROTOCOL_VERSION", 2);

                if (!(intExtra < 2)) {
                    AndroidFileSaveBridgeStore.attach(binder, intent.getStringExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_SESSION_TOKEN"), intent.getIntExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_DISPLAY_ID", 0), intent.getBooleanExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_VIDEO_SESSION", false));
                }
                return;
            }
        }
        AndroidFileSaveBridgeStore.attach(null, intent.getStringExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_SESSION_TOKEN"), intent.getIntExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_DISPLAY_ID", 0), intent.getBooleanExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_VIDEO_SESSION", false));
    }
}
