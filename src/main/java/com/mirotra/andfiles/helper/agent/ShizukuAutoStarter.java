/*
 * Launches the Shizuku server as a fire-and-forget shell job. run() delegates to runStarterScript,
 * which starts /system/bin/sh with the script from buildScript, ties all three standard streams to
 * /dev/null and waits up to the timeout. The script alone decides whether anything is launched, so
 * the Java side only tracks the shell process and never learns whether the server came up.
 */
package com.mirotra.andfiles.helper.agent;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Best-effort auto-start of Shizuku.
 *
 * <p>Runs a shell script that finds Shizuku's installed APK through {@code pm path} and launches
 * {@code libshizuku.so} from the APK's native library directory, unless {@code shizuku_server}
 * is already running. The script is given a bounded time before it is killed.
 */
public final class ShizukuAutoStarter implements Runnable {
    private static final String LOG_PREFIX = "[DraveTix Shizuku] ";
    private static final String SHIZUKU_PACKAGE = "moe.shizuku.privileged.api";
    private static final String SHIZUKU_SERVER_PROCESS = "shizuku_server";
    private static final long SCRIPT_TIMEOUT_SECONDS = 15L;

    private static final File DEV_NULL = new File("/dev/null");

    @Override
    public void run() {
        runStarterScript();
    }

    private static void runStarterScript() {
        Process process = null;
        try {
            process = new ProcessBuilder("/system/bin/sh", "-c", buildScript())
                    .redirectInput(DEV_NULL)
                    .redirectOutput(DEV_NULL)
                    .redirectError(DEV_NULL)
                    .start();
            // The wait covers pm, pidof and the file probes before the starter is backgrounded. On
            // timeout the shell is force-killed and the run ends without raising an error.
            if (!process.waitFor(SCRIPT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                System.err.println(LOG_PREFIX + "starter script timed out");
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the calling thread still sees the interruption, and
            // kills the shell rather than leave it unwatched.
            Thread.currentThread().interrupt();
            if (process != null) {
                process.destroyForcibly();
            }
        } catch (Throwable failure) {
            // Any other failure, such as the shell failing to start, is logged by class name only
            // and swallowed, so auto-start stays best effort.
            System.err.println(LOG_PREFIX + "auto-start unavailable: " + failure.getClass().getSimpleName());
        } finally {
            if (process != null) {
                closeQuietly(process.getInputStream());
                closeQuietly(process.getOutputStream());
                closeQuietly(process.getErrorStream());
            }
        }
    }

    private static String buildScript() {
        // Each exit path in the script returns 0, whether no package is installed, the server is
        // already running or no starter library is found.
        return "SHIZUKU_APK=$(pm path " + SHIZUKU_PACKAGE + " 2>/dev/null"
                + " | sed -n 's/^package://p' | head -n 1);\n"
                + "[ -z \"$SHIZUKU_APK\" ] && exit 0;\n"
                + "if pidof " + SHIZUKU_SERVER_PROCESS + " >/dev/null 2>&1; then exit 0; fi;\n"
                + "SHIZUKU_LIB_DIR=\"${SHIZUKU_APK%/*}/lib\";\n"
                + "SHIZUKU_STARTER=\"\";\n"
                + "for SHIZUKU_ABI in arm64 arm x86_64 x86; do\n"
                + "  if [ -f \"$SHIZUKU_LIB_DIR/$SHIZUKU_ABI/libshizuku.so\" ]; then\n"
                + "    SHIZUKU_STARTER=\"$SHIZUKU_LIB_DIR/$SHIZUKU_ABI/libshizuku.so\";\n"
                + "    break;\n"
                + "  fi;\n"
                + "done;\n"
                + "[ -z \"$SHIZUKU_STARTER\" ] && exit 0;\n"
                + "if command -v setsid >/dev/null 2>&1; then\n"
                + "  setsid \"$SHIZUKU_STARTER\" >/dev/null 2>&1 &\n"
                + "else\n"
                + "  \"$SHIZUKU_STARTER\" >/dev/null 2>&1 &\n"
                + "fi;\n"
                + "exit 0;\n";
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
            // Stream cleanup failures never affect the starter request.
        }
    }
}
