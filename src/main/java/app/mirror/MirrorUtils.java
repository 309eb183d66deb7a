package app.mirror;

import android.app.ActivityManager;
import android.util.Log;

/** Shared helpers of the app and the programs it runs with app_process. */
public final class MirrorUtils {
    private MirrorUtils() {
    }

    /** The user in the foreground, as the shell and system processes see it. */
    public static int getCurrentUserId() {
        return ActivityManager.getCurrentUser();
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
