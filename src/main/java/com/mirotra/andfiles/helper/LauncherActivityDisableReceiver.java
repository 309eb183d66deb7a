/*
 * Broadcast receiver that acts only on the disable-launcher action. It hides the launcher entry
 * through LauncherEntryVisibility, then answers the ordered broadcast with RESULT_OK and a fixed
 * result string.
 */
package com.mirotra.andfiles.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class LauncherActivityDisableReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"com.mirotra.andfiles.helper.action.DISABLE_LAUNCHER"
                .equals(intent.getAction())) {
            return;
        }

        LauncherEntryVisibility.hide(context);
        setResultCode(Activity.RESULT_OK);
        setResultData("dravetix-secondary-launcher-disabled");
    }
}
