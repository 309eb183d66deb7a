package app.mirror;

import android.util.Log;

/** Shared helpers of the app and the programs it runs with app_process. */
public final class MirrorUtils {
    private MirrorUtils() {
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
