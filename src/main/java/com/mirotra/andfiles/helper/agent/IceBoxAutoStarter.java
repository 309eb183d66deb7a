/*
 * Runs a fixed shell script with all stdio sent to /dev/null; the script starts another app's
 * start script in the background when that app is installed with a high enough version code. run
 * waits up to 15 seconds for the outer shell only, because the start script is detached with & and
 * also with setsid when that command exists. Failures go to stderr with LOG_PREFIX and are never
 * thrown to the caller.
 */
package com.mirotra.andfiles.helper.agent;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Best-effort attempt to run IceBox's start script in silent mode, if a recent enough IceBox is installed.
 */
public final class IceBoxAutoStarter implements Runnable {

    private static final String ICEBOX_PACKAGE = "com.mirotra.icebox";
    private static final String START_SCRIPT = "/sdcard/Android/data/" + ICEBOX_PACKAGE + "/files/start.sh";
    private static final long MIN_SILENT_VERSION_CODE = 141768000L;
    private static final long SCRIPT_TIMEOUT_SECONDS = 15L;
    private static final String LOG_PREFIX = "[DraveTix IceBox] ";
    private static final File DEV_NULL = new File("/dev/null");

    @Override
    public void run() {
        Process process = null;
        try {
            process = new ProcessBuilder("/system/bin/sh", "-c", buildScript())
                    .redirectInput(DEV_NULL)
                    .redirectOutput(DEV_NULL)
                    .redirectError(DEV_NULL)
                    .start();
            if (!process.waitFor(SCRIPT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                System.err.println(LOG_PREFIX + "start script timed out");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            if (process != null) {
                process.destroyForcibly();
            }
        } catch (Throwable throwable) {
            System.err.println(LOG_PREFIX + "auto-start unavailable: " + throwable.getClass().getSimpleName());
        } finally {
            if (process != null) {
                closeQuietly(process.getInputStream());
                closeQuietly(process.getOutputStream());
                closeQuietly(process.getErrorStream());
            }
        }
    }

    /**
     * Each check quietly exits 0 when it fails: no APK path from pm, no versionCode from dumpsys,
     * a versionCode below MIN_SILENT_VERSION_CODE, or a missing START_SCRIPT; only the first
     * matching output line is used.
     */
    private static String buildScript() {
        return "ICEBOX_APK=$(pm path " + ICEBOX_PACKAGE + " 2>/dev/null | sed -n 's/^package://p' | head -n 1);\n"
                + "[ -z \"$ICEBOX_APK\" ] && exit 0;\n"
                + "ICEBOX_VC=$(dumpsys package " + ICEBOX_PACKAGE
                + " 2>/dev/null | sed -n 's/.*versionCode=\\([0-9][0-9]*\\).*/\\1/p' | head -n 1);\n"
                + "[ -z \"$ICEBOX_VC\" ] && exit 0;\n"
                + "[ \"$ICEBOX_VC\" -ge " + MIN_SILENT_VERSION_CODE + " ] || exit 0;\n"
                + "[ -f \"" + START_SCRIPT + "\" ] || exit 0;\n"
                + "if command -v setsid >/dev/null 2>&1; then\n"
                + "  setsid sh \"" + START_SCRIPT + "\" --silent >/dev/null 2>&1 &\n"
                + "else\n"
                + "  sh \"" + START_SCRIPT + "\" --silent >/dev/null 2>&1 &\n"
                + "fi;\n"
                + "exit 0;\n";
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
