package com.mirotra.andfiles.helper;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * What notification commands do on the device: open, action and reply send the notification's
 * PendingIntent through AppLauncher (directly, or through NotificationPendingIntentActivity on the
 * session's display, whose failure runs the fallback), and a fallback launches the app.
 */
final class MirrorNotificationSideEffects implements MirrorServerNotificationController.SideEffects {
    private final AppLauncher launcher;

    MirrorNotificationSideEffects(boolean ownContentRequired) {
        launcher = new AppLauncher(new Handler(Looper.getMainLooper()), ownContentRequired, null);
    }

    @Override
    public void sendPendingIntent(PendingIntent intent, Intent fillInIntent, int displayId, int userId,
            boolean shouldLaunchActivityProxy, Runnable fallback) throws Exception {
        launcher.sendNotificationIntent(intent, fillInIntent, displayId, userId, shouldLaunchActivityProxy,
                fallback == null ? null : fallback::run);
    }

    @Override
    public void launchFallbackApp(String packageName, int userId, int displayId) throws Exception {
        launcher.launchPackage(userId, displayId, packageName);
    }
}
