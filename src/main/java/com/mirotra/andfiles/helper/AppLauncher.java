/*
 * Starts activities as a chosen user on a chosen display, either by resolving a package's launcher
 * activity or by forwarding a notification's PendingIntent. Each path gets the helper package
 * context from getHelperContext, which stores it in cachedContext after the first success.
 * launchPackage and launchIntent fall back to the shell context when it is missing, while both
 * notification paths throw instead. buildActivityOptions turns a display id into the options
 * bundle that launchPackage and launchIntent pass to
 * SystemActivityManagerCompat.startActivityAsUser. launchIntent, and the direct notification path,
 * ask the tracker's server to prepare the user before acting, when a tracker is set.
 */
package com.mirotra.andfiles.helper;

import text.MessageFormatter;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;

import java.util.List;

import app.Log2;

import com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat;

import app.mirror.CompletionCallback;
import app.mirror.ControlHandler;
import app.mirror.ShellContext;

public final class AppLauncher {

    /**
     * Passed to each NotificationSendFailureReceiver that sendNotificationIntent creates; nothing
     * else in this class uses it.
     */
    public final Handler handler;
    /**
     * When true, launchPackage and launchIntent throw IllegalStateException for display ids of 0
     * or less rather than starting with null options.
     */
    public final boolean ownContentRequired;
    /**
     * May be null; then no user preparation is requested before a launch or a direct send.
     */
    public final ControlHandler tracker;

    /** Cached helper package context. */
    public volatile Context cachedContext;

    public AppLauncher(Handler handler, boolean ownContentRequired,
            ControlHandler tracker) {
        this.handler = handler;
        this.ownContentRequired = ownContentRequired;
        this.tracker = tracker;
    }

    /**
     * Builds launch options for the given display, using the custom task-open
     * animation when it is available and basic options otherwise. Returns
     * null for display ids of 0 or less.
     */
    public final Bundle buildActivityOptions(int visualDisplayId) {
        // Ids of 0 or less give null, so callers pass no options bundle and no launch display is
        // set.
        if (visualDisplayId <= 0) {
            return null;
        }
        // The animation resources belong to the helper package, so its context is needed; without
        // it the code goes straight to basic options.
        final Context fusionContext = getHelperContext();
        ActivityOptions options = null;
        if (fusionContext != null) {
            try {
                // Both listener interfaces are looked up by name because makeCustomTaskAnimation
                // is called reflectively, and getMethod needs the exact parameter types to find
                // it.
                final Class<?> listenerInterface =
                        Class.forName("android.app.ActivityOptions$"
                                + "OnAnimationStartedListener");
                final Class<?> finishListenerInterface =
                        Class.forName("android.app.ActivityOptions$"
                                + "OnAnimationFinishedListener");
                // The handler and both listeners are passed as null; only the enter and exit
                // animations are supplied.
                options = (ActivityOptions) ActivityOptions.class.getMethod(
                                "makeCustomTaskAnimation", Context.class,
                                int.class, int.class, Handler.class,
                                listenerInterface, finishListenerInterface)
                        .invoke(null, fusionContext,
                                R.anim.obsidian_task_open_enter,
                                R.anim.obsidian_task_open_exit,
                                null, null, null);
            } catch (Throwable compatibilityError) {
                // Any failure, from a missing class or method to an error inside the call, leaves
                // options null so makeBasic is used below.
                Log2.warn("Fusion app-open animation unavailable, using default transition: ",
                        compatibilityError);
            }
        }
        if (options == null) {
            options = ActivityOptions.makeBasic();
        }
        // Set on whichever options were built, so the activity targets the requested display even
        // without the custom animation.
        options.setLaunchDisplayId(visualDisplayId);
        return options.toBundle();
    }

    /**
     * Returns the cached context, or builds it from the shell context on first use; returns null
     * without caching when creation fails or yields another package's context, so a later call
     * tries again.
     */
    public final Context getHelperContext() {
        Context current = cachedContext;
        if (current == null) {
            try {
                final Context systemContext = ShellContext.obtain();
                // CONTEXT_IGNORE_SECURITY lets this process create a context for a package it does
                // not run as.
                current = systemContext.createPackageContext(
                        "com.mirotra.andfiles.helper", Context.CONTEXT_IGNORE_SECURITY);
                if (!"com.mirotra.andfiles.helper".equals(current.getPackageName())) {
                    // Only a context of the helper package itself is used.
                    return null;
                }
                // Cached only after the package check passes; the volatile write makes it visible
                // to later calls on other threads.
                cachedContext = current;
            } catch (Throwable contextError) {
                Log2.appendAndWarn(contextError, new StringBuilder("Helper package context unavailable: "));
                return null;
            }
        }
        return current;
    }

    /**
     * Launches the package's launcher activity for the given user on the
     * given display.
     */
    public final void launchPackage(int userId, int displayId,
            String packageName)
            throws Exception {
        // Checked before any lookup, so a missing own-content display fails before the package is
        // resolved.
        if (ownContentRequired && displayId <= 0) {
            throw new IllegalStateException(
                    "no own-content display for notification intent");
        }
        final Context helperContext = getHelperContext();
        // The shell context fallback keeps resolution working when the helper context cannot be
        // made.
        final Context launchContext =
                helperContext != null ? helperContext : ShellContext.obtain();

        Intent actionIntent = null;
        final LauncherApps launcherApps =
                launchContext.getSystemService(LauncherApps.class);
        if (launcherApps != null) {
            try {
                // Multiplies by the per-user uid range of 100000 to get that user's first uid, so
                // user 10 maps to uid 1000000, whose handle is user 10; negative ids are clamped
                // to user 0.
                UserHandle targetUser =
                        UserHandle.getUserHandleForUid(
                                Math.max(0, userId) * 100000);
                final List<LauncherActivityInfo> apps =
                        launcherApps.getActivityList(packageName, targetUser);
                if (apps != null && !apps.isEmpty()) {
                    // When the package has several launcher activities, only the first listed is
                    // used.
                    LauncherActivityInfo app = apps.get(0);
                    actionIntent = new Intent(Intent.ACTION_MAIN);
                    actionIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    actionIntent.setComponent(app.getComponentName());
                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } catch (Throwable launcherAppsError) {
                // A resolution error is only logged; actionIntent stays null, so the
                // PackageManager route below is tried.
                Log2.appendAndWarn(launcherAppsError, MessageFormatter.builderOf("Failed to resolve launch activity via LauncherApps for ", packageName, ": "));
            }
        }
        // Used when LauncherApps is absent, fails or lists nothing: the regular launch intent
        // first, then the leanback (TV) launch intent.
        if (actionIntent == null) {
            final PackageManager packageManager = launchContext.getPackageManager();
            if (packageManager != null) {
                actionIntent = packageManager.getLaunchIntentForPackage(packageName);
                if (actionIntent == null) {
                    actionIntent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
                }
                if (actionIntent != null) {
                    // NEW_TASK is required because the start does not come from an activity
                    // context.
                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
        }
        if (actionIntent == null) {
            throw new ActivityNotFoundException(
                    "No launchable activity found for " + packageName
                            + " user " + userId);
        }
        MirrorServerMain.logInfo("Launching package " + packageName
                + " for user " + userId + " on display " + displayId);
        final SystemActivityManagerCompat activityService = SystemActivityManagerCompat.create();
        final Context startContext = getHelperContext();
        // The user is clamped as in resolution, and a displayId of 0 or less reaches the activity
        // manager as null options.
        activityService.startActivityAsUser(
                startContext != null ? startContext : ShellContext.obtain(),
                actionIntent, buildActivityOptions(displayId), Math.max(0, userId));
    }

    /**
     * Sends the notification's PendingIntent directly, or, for an own-content
     * launch, through NotificationPendingIntentActivity on the given display.
     */
    public final void sendNotificationIntent(PendingIntent sourcePendingIntent,
            Intent fillInIntent, int visualDisplayId,
            int userId, boolean ownContentLaunch,
            CompletionCallback completionCallback)
            throws Exception {
        if (sourcePendingIntent == null) {
            throw new IllegalArgumentException("PendingIntent is unavailable");
        }
        // Negative ids such as -1 become user 0 on both the direct and the forwarded path.
        final int launchUser = Math.max(0, userId);
        // Direct path: the PendingIntent is sent from this process with no display targeting, so
        // visualDisplayId and completionCallback are not used.
        if (!ownContentLaunch) {
            ControlHandler lifecycleController = tracker;
            if (lifecycleController != null) {
                lifecycleController.server.prepareUser(launchUser);
            }
            MirrorServerMain.logInfo(
                    MessageFormatter.builderWithValue(launchUser, "Sending notification PendingIntent directly user=", " hasFillInIntent=").append(fillInIntent != null).toString());
            final Context sendContext = getHelperContext();
            // Unlike the launch paths, sending needs the helper context and has no shell fallback.
            if (sendContext == null) {
                throw new IllegalStateException(
                        "helper package context is unavailable");
            }
            // Request code 0 with the optional fill-in intent; no completion callback is
            // registered, so a canceled PendingIntent surfaces only as an exception from send.
            sourcePendingIntent.send(sendContext, 0, fillInIntent);
            return;
        }
        MirrorServerMain.logInfo(
                "Launching NotificationPendingIntentActivity on display "
                        + visualDisplayId + " user=" + launchUser);
        // The receiver, built from handler and completionCallback, is put into the forwarding
        // intent as an extra below.
        final NotificationSendFailureReceiver resultReceiver =
                new NotificationSendFailureReceiver(
                        handler, completionCallback);
        final Context helperContext = getHelperContext();
        if (helperContext == null) {
            throw new IllegalStateException(
                    "helper package context is unavailable");
        }
        // The PendingIntent, the display id clamped to 0 or more and the receiver travel as
        // extras; CLEAR_TOP closes activities above an existing forwarder in its task, and
        // NO_ANIMATION skips the transition for this hop.
        final Intent forwarder = new Intent(helperContext,
                NotificationPendingIntentActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("anddrive_notification_pending_intent",
                        sourcePendingIntent)
                .putExtra("anddrive_notification_display_id",
                        Math.max(0, visualDisplayId))
                .putExtra("anddrive_notification_result_receiver",
                        resultReceiver);
        // The fill-in extra is added only when a fill-in intent was given.
        if (fillInIntent != null) {
            forwarder.putExtra("anddrive_notification_fill_in_intent",
                    fillInIntent);
        }
        // launchIntent applies the own-content display check, user preparation and display options
        // to the forwarder itself.
        launchIntent(visualDisplayId, launchUser, forwarder);
    }

    /**
     * Starts the intent as the given user on the given display.
     */
    public final void launchIntent(int visualDisplayId, int userId, Intent intent)
            throws Exception {
        if (intent == null) {
            throw new IllegalArgumentException("Intent must not be null");
        }
        if (ownContentRequired && visualDisplayId <= 0) {
            throw new IllegalStateException(
                    "no own-content display for notification intent");
        }
        // Negative ids are clamped to user 0 for both preparation and the start.
        final int launchUser = Math.max(0, userId);
        ControlHandler lifecycleController = tracker;
        // Preparation is requested before the start call, and only when a tracker is set.
        if (lifecycleController != null) {
            lifecycleController.server.prepareUser(launchUser);
        }
        final SystemActivityManagerCompat activityService = SystemActivityManagerCompat.create();
        final Context launchContext = getHelperContext();
        activityService.startActivityAsUser(
                launchContext != null ? launchContext : ShellContext.obtain(),
                intent, buildActivityOptions(visualDisplayId), launchUser);
    }

}
