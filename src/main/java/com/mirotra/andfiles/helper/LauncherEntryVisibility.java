/*
 * Disables the DraveTixMainActivity component of this app through PackageManager; DONT_KILL_APP
 * keeps the running process alive while the component state changes.
 */
package com.mirotra.andfiles.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class LauncherEntryVisibility {
    private LauncherEntryVisibility() {
    }

    public static void hide(final Context context) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, DraveTixMainActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
    }
}
