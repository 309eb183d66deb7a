package app.mirror;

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

    /** The number, or null when the text is not a whole number. */
    public static Long parseLongOrNull(String text) {
        try {
            return text == null ? null : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Adds each user id of a comma-separated list ("0,10"); other entries are skipped. */
    public static void parseUserList(String text, java.util.Set<Integer> users) {
        if (text == null) {
            return;
        }
        for (String part : text.split(",")) {
            Long user = parseLongOrNull(part);
            if (user != null && user >= 0 && user <= Integer.MAX_VALUE) {
                users.add(user.intValue());
            }
        }
    }

    /** Whether the pid is a running mirror server (its process name is one of the mirror's). */
    public static boolean isMirrorProcessAlive(int pid) {
        return ImeStateFiles.isMirrorProcessRunning(Integer.toString(pid));
    }

    /**
     * A session's watchdog heartbeat, KEY=value lines as MirrorCleanupWatchdogMain reads them; the
     * user lists are comma-separated.
     */
    public static String buildWatchdogHeartbeat(long uptimeMs, long timeoutMs, int pid, String token, int kind,
            boolean imeManaged, String imeUsers, String fusionUsers, String saveUsers) {
        return "UPTIME_MS=" + uptimeMs + "\nTIMEOUT_MS=" + timeoutMs + "\nMIRROR_PID=" + pid
                + "\nSESSION_TOKEN=" + token + "\nSESSION_KIND=" + kind + "\nIME_MANAGED=" + (imeManaged ? 1 : 0)
                + "\nIME_USERS=" + imeUsers + "\nFUSION_LINK_USERS=" + fusionUsers
                + "\nANDROID_FILE_SAVE_USERS=" + saveUsers + "\n";
    }

    /** Writes the text to a temporary file beside the path and renames it into place. */
    public static void writeFileAtomically(String path, String text) throws java.io.IOException {
        java.io.File file = new java.io.File(path);
        java.io.File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new java.io.IOException("cannot create " + parent);
        }
        java.io.File temporary = new java.io.File(parent, "." + file.getName() + ".tmp");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(temporary)) {
            out.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new java.io.IOException("cannot replace " + file);
        }
    }

    /**
     * Enables or disables the user's Android file-save activity with pm; enabling must succeed,
     * disabling is best effort.
     */
    public static void setFileSaveActivityEnabled(int userId, boolean enabled) {
        String component = com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.shellQuote(
                "com.mirotra.andfiles.helper/.AndroidFileSaveActivity");
        com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.runShell(15_000L, (enabled ? "pm enable" : "pm disable-user")
                + com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.userArg(userId) + " " + component
                + (enabled ? " >/dev/null 2>&1" : " >/dev/null 2>&1 || true"));
    }
}
