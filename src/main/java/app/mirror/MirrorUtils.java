package app.mirror;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.mirotra.andfiles.helper.MirrorRuntimeWorkarounds;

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

    private static Object activityThread;

    /**
     * Prepares a looper on the calling thread and registers it as the main looper when the
     * process has none (an app_process program starts without one).
     */
    public static void prepareMainLooper() {
        MirrorRuntimeWorkarounds.prepareMainLooper();
    }

    /**
     * Makes sure the process has a current ActivityThread (a system one is created when there is
     * none), so that a system context can be had.
     */
    public static synchronized void prepareActivityThread() {
        if (activityThread != null) {
            return;
        }
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object current = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            if (current == null) {
                Constructor<?> cons = activityThreadClass.getDeclaredConstructor();
                cons.setAccessible(true);
                current = cons.newInstance();
                Field sCurrentActivityThread = activityThreadClass.getDeclaredField("sCurrentActivityThread");
                sCurrentActivityThread.setAccessible(true);
                sCurrentActivityThread.set(null, current);
                Field mSystemThread = activityThreadClass.getDeclaredField("mSystemThread");
                mSystemThread.setAccessible(true);
                mSystemThread.setBoolean(current, true);
            }
            activityThread = current;
        } catch (Throwable error) {
            Log.w("MirrorUtils", "Could not prepare ActivityThread: " + error.getMessage());
        }
    }

    /** The system context of this process's ActivityThread, or null when there is none. */
    public static Context getSystemContext() {
        prepareActivityThread();
        Object thread = activityThread;
        if (thread == null) {
            return null;
        }
        try {
            Method getSystemContext = thread.getClass().getDeclaredMethod("getSystemContext");
            getSystemContext.setAccessible(true);
            return (Context) getSystemContext.invoke(thread);
        } catch (Throwable error) {
            Log.w("MirrorUtils", "Could not resolve system context: " + error.getMessage());
            return null;
        }
    }
}
