/*
 * Writes fatal errors under fixed tags to both logcat and standard error, after passing the
 * throwable through LogRedaction. installDefaultUncaughtExceptionLogger puts a logging handler in
 * front of whatever default handler was set before it.
 */
package com.mirotra.andfiles.helper;

import android.util.Log;

final class AndroidCrashLogger {
    static final String TAG_HELPER_CRASH = "AndDriveHelperCrash";
    static final String TAG_APP_PROCESS_CRASH = "AndDriveAppProcessCrash";
    static final String TAG_WATCHDOG_CRASH = "AndDriveWatchdogCrash";

    private AndroidCrashLogger() {
    }

    static void installDefaultUncaughtExceptionLogger(final String tag, final String component) {
        // Captured before replacement, so calling this twice chains two loggers and each crash is
        // logged twice.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            logFatal(tag, component + " uncaught exception on thread " + thread.getName(), error);
            // Forwarding keeps the earlier handler's behaviour; with no earlier handler the thread
            // simply ends after logging.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, error);
            }
        });
    }

    static void logFatal(String tag, String message, Throwable error) {
        Throwable safeError = LogRedaction.redactThrowable(error);
        Log.e(tag, message, safeError);
        System.err.println('[' + tag + "] " + message);
        // Guarded because the redacted throwable can be null.
        if (safeError != null) {
            safeError.printStackTrace(System.err);
        }
    }
}
