package com.mirotra.andfiles.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class LauncherActivityDisableReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"com.mirotra.andfiles.helper.action.DISABLE_LAUNCHER"
                .equals(intent.getAction())) {
            return;
        }

        context.getPackageManager().setComponentEnabledSetting(
                // DraveTixMainActivity by name: the main screen is not in this build.
                new ComponentName(context, "com.mirotra.andfiles.helper.DraveTixMainActivity"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
        setResultCode(Activity.RESULT_OK);
        setResultData("dravetix-secondary-launcher-disabled");
    }
}
