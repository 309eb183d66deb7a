/*
 * Acts as a transparent trampoline that launches another app's launcher activity for a given user,
 * on a given display. onCreate arms a 15-second timeout and reads the package, user and display
 * extras, then looks up the package's launcher activities through LauncherApps and starts the
 * first one. Once a launch has been requested, the next onPause or onStop finishes this activity;
 * invalid input, lookup errors and the timeout also finish it, with transitions suppressed.
 */
package com.mirotra.andfiles.helper;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.view.Display;
import android.view.Window;

import java.util.List;

public final class LaunchAppActivity extends Activity {
    public static final String EXTRA_PACKAGE_NAME = "anddrive_target_package";
    public static final String EXTRA_USER_ID = "anddrive_target_user";
    public static final String EXTRA_DISPLAY_ID = "anddrive_target_display";

    private static final long LAUNCH_TIMEOUT_MS = 15000L;
    /**
     * Size of each user's UID block, used to turn a user ID into a UserHandle.
     */
    private static final int USER_UID_RANGE = 100000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutRunnable = this::finishQuietly;
    /**
     * Set only just before starting the target, so lifecycle callbacks before then do not finish
     * the activity early.
     */
    private boolean launchRequested = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The timeout finishes the activity even if the launched app never moves it to the
        // background.
        handler.postDelayed(timeoutRunnable, LAUNCH_TIMEOUT_MS);
        launchTargetApp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The launched app covering this activity triggers onPause, which ends the trampoline.
        if (launchRequested) finishQuietly();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (launchRequested) finishQuietly();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    private void launchTargetApp() {
        final String packageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        final int userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        final int displayId = getIntent().getIntExtra(EXTRA_DISPLAY_ID, Display.DEFAULT_DISPLAY);
        // A missing or empty package, or a negative user ID, ends the activity without launching.
        if (packageName == null || packageName.isEmpty() || userId < 0) {
            finishQuietly();
            return;
        }

        final LauncherApps launcherApps = getSystemService(LauncherApps.class);
        if (launcherApps == null) {
            finishQuietly();
            return;
        }

        try {
            final UserHandle userHandle = userHandleForId(userId);
            final List<LauncherActivityInfo> activities = launcherApps.getActivityList(packageName, userHandle);
            if (activities == null || activities.isEmpty()) {
                finishQuietly();
                return;
            }
            launchRequested = true;
            final Bundle options = launchOptions(displayId);
            // When a package has several launcher activities, only the first returned is started;
            // null options mean a default launch.
            launcherApps.startMainActivity(activities.get(0).getComponentName(), userHandle, null, options);
        } catch (final ActivityNotFoundException
                       | IllegalArgumentException
                       | SecurityException
                       | IllegalStateException ignored) {
            finishQuietly();
        }
    }

    private Bundle launchOptions(final int displayId) {
        // The default display or any lower ID gives null options, so the system chooses the
        // display.
        if (displayId <= Display.DEFAULT_DISPLAY) return null;
        final ActivityOptions options = subtleAppOpenAnimationOptions();
        // When the custom-animation options cannot be built, plain options are used so the display
        // ID is still applied.
        final ActivityOptions launchOptions = options == null ? ActivityOptions.makeBasic() : options;
        launchOptions.setLaunchDisplayId(displayId);
        return launchOptions.toBundle();
    }

    private ActivityOptions subtleAppOpenAnimationOptions() {
        try {
            // The factory is found and invoked by reflection; any missing class or method, or a
            // failed call, returns null.
            return (ActivityOptions) ActivityOptions.class.getMethod(
                    "makeCustomTaskAnimation",
                    Context.class,
                    int.class,
                    int.class,
                    Handler.class,
                    Class.forName("android.app.ActivityOptions$OnAnimationStartedListener"),
                    Class.forName("android.app.ActivityOptions$OnAnimationFinishedListener")
            ).invoke(
                    null,
                    this,
                    R.anim.fusion_app_open_enter,
                    R.anim.fusion_app_open_exit,
                    null,
                    null,
                    null
            );
        } catch (final Throwable ignored) {
            return null;
        }
    }

    private UserHandle userHandleForId(final int userId) {
        // For userId 10 this builds UID 1000000, whose handle is user 10.
        return UserHandle.getUserHandleForUid(userId * USER_UID_RANGE);
    }

    private void finishQuietly() {
        handler.removeCallbacks(timeoutRunnable);
        // The guard makes finish and the transition override run only once across the timeout and
        // lifecycle calls.
        if (!isFinishing()) {
            finish();
            // Called after finish so the closing animation is also suppressed.
            overridePendingTransition(0, 0);
        }
    }
}
