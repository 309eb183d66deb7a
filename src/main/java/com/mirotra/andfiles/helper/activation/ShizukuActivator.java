/*
 * Runs the activation script as a Shizuku-spawned shell process and reports the result through a
 * Callback. activate first checks that the binder responds, then that Shizuku permission is held.
 * Without permission it registers a one-shot result listener and requests permission; a grant
 * calls activate again, which then reaches the script. The script runs on a worker thread while a
 * second thread drains its output, and success requires a finished process, exit code 0 and the
 * success marker in the output. The pending listener is static state shared by every caller, so
 * only one permission request is tracked at a time.
 */
package com.mirotra.andfiles.helper.activation;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import rikka.shizuku.Shizuku;

/**
 * Runs the activation script through Shizuku's hidden {@code Shizuku.newProcess}
 * API, which is called via reflection.
 */
public final class ShizukuActivator {
    /**
     * Lets the listener tell this class's permission result from others delivered to it.
     */
    public static final int PERMISSION_REQUEST_CODE = 23063;
    private static final String TAG = "DraveTixShizuku";
    /**
     * How long the script may run; after that the process is destroyed and the run counts as
     * incomplete.
     */
    private static final long PROCESS_TIMEOUT_SECONDS = 20;

    /**
     * Results of {@link #activate}. {@code onActivationStarted} runs on the
     * calling thread; the others are posted to the main thread.
     */
    public interface Callback {
        void onUnavailable();

        void onPermissionRequested();

        void onActivationStarted();

        /**
         * success is false when the script timed out, exited nonzero or printed no success marker;
         * output holds whatever was read, possibly empty.
         */
        void onActivated(boolean success, String output);

        void onError(Throwable error);
    }

    /**
     * At most one listener at a time, replaced or cleared only through
     * cancelPendingPermissionRequest.
     */
    private static Shizuku.OnRequestPermissionResultListener pendingPermissionListener;

    private ShizukuActivator() {
    }

    /** Is the Shizuku binder reachable at all? */
    public static boolean isBinderAvailable() {
        try {
            return Shizuku.pingBinder();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Whether Shizuku has granted this app permission. */
    public static boolean isAuthorized() {
        try {
            // Pre-v11 Shizuku servers are treated as unauthorized, as is any exception from the
            // check.
            return !Shizuku.isPreV11()
                    && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Callable from any thread; every callback except onActivationStarted is posted to the main
     * looper.
     */
    public static void activate(Callback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (!isBinderAvailable()) {
            mainHandler.post(callback::onUnavailable);
            return;
        }
        if (!isAuthorized()) {
            try {
                // The listener is added before the request so a result delivered immediately is
                // not missed.
                awaitPermissionThenActivate(callback);
                Shizuku.requestPermission(PERMISSION_REQUEST_CODE);
            } catch (Throwable permissionFailure) {
                // Report the failure so the caller's pending state resolves.
                cancelPendingPermissionRequest();
                mainHandler.post(() -> callback.onError(permissionFailure));
                return;
            }
            // Only reports that the request is pending; a denial removes the listener and posts
            // nothing more.
            mainHandler.post(callback::onPermissionRequested);
            return;
        }
        // Runs synchronously on the caller's thread, before the worker starts.
        callback.onActivationStarted();
        new Thread(() -> {
            try {
                ScriptResult result = runActivationScript();
                // A timeout or failed exitValue leaves exitCode at -1, and the marker shows the
                // script reached its final echo rather than an abort.
                boolean success = result.completed
                        && result.exitCode == 0
                        && result.output != null
                        && result.output.contains(ActivationCommandBuilder.SUCCESS_MARKER);
                mainHandler.post(() -> callback.onActivated(success, result.output));
            } catch (Throwable failure) {
                mainHandler.post(() -> callback.onError(failure));
            }
        }, "shizuku-activator").start();
    }

    private static void awaitPermissionThenActivate(Callback callback) {
        // Drops any earlier listener so two requests never both trigger activation.
        cancelPendingPermissionRequest();
        pendingPermissionListener = (requestCode, grantResult) -> {
            // Results for other request codes are ignored and leave the listener in place.
            if (requestCode != PERMISSION_REQUEST_CODE) return;
            cancelPendingPermissionRequest();
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                activate(callback);
            }
        };
        Shizuku.addRequestPermissionResultListener(pendingPermissionListener);
    }

    /** Removes the pending permission result listener, if any. */
    public static void cancelPendingPermissionRequest() {
        // Copied to a local so the listener removed is the same one that is then cleared.
        Shizuku.OnRequestPermissionResultListener listener = pendingPermissionListener;
        if (listener == null) return;
        try {
            Shizuku.removeRequestPermissionResultListener(listener);
        } catch (Throwable ignored) {
        }
        pendingPermissionListener = null;
    }

    private static ScriptResult runActivationScript() throws Exception {
        // The whole script is one sh -c argument, with no environment override and no working
        // directory.
        Object process = newShizukuProcess(
                new String[]{"sh", "-c", ActivationCommandBuilder.build()}, null, null);
        // Drain output concurrently so the script cannot block on a full pipe.
        AtomicReference<String> output = new AtomicReference<>("");
        CountDownLatch outputDrained = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            StringBuilder collected = new StringBuilder();
            try {
                InputStream stream = (InputStream) process.getClass()
                        .getMethod("getInputStream").invoke(process);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Each chunk is decoded on its own with the platform default charset.
                    collected.append(new String(buffer, 0, read));
                }
            } catch (Throwable ignored) {
                // keep whatever was read before the stream failed
            }
            output.set(collected.toString());
            outputDrained.countDown();
        }, "shizuku-activator-reader");
        reader.setDaemon(true);
        reader.start();
        try {
            boolean completed = (Boolean) process.getClass()
                    .getMethod("waitForTimeout", long.class, TimeUnit.class)
                    .invoke(process, PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // -1 means the exit status is unknown: the process timed out or exitValue failed.
            int exitCode = -1;
            if (completed) {
                try {
                    exitCode = (Integer) process.getClass().getMethod("exitValue").invoke(process);
                } catch (Throwable ignored) {
                }
            }
            // Bounded wait for the reader to finish.
            outputDrained.await(2, TimeUnit.SECONDS);
            // If the reader has not finished within two seconds, output is still the empty initial
            // value, because the reader publishes only at the end.
            return new ScriptResult(output.get(), completed, exitCode);
        } finally {
            try {
                // Runs whether or not waiting succeeded, ending a script that outlived the
                // timeout.
                process.getClass().getMethod("destroy").invoke(process);
            } catch (Throwable ignored) {
            }
        }
    }

    /** {@code Shizuku.newProcess} is not public, so it is looked up reflectively. */
    private static Object newShizukuProcess(String[] command, String[] env, String directory)
            throws Exception {
        // Looked up by exact parameter types; if lookup fails, the exception leaves before the
        // logging below.
        Method newProcess = Shizuku.class.getDeclaredMethod(
                "newProcess", String[].class, String[].class, String.class);
        newProcess.setAccessible(true);
        try {
            return newProcess.invoke(null, (Object) command, env, directory);
        } catch (Exception failure) {
            Log.e(TAG, "Shizuku.newProcess failed", failure);
            throw failure;
        }
    }

    /**
     * Immutable result of one run, handed from the worker thread to the main-thread callback.
     */
    private static final class ScriptResult {
        final String output;
        final boolean completed;
        final int exitCode;

        ScriptResult(String output, boolean completed, int exitCode) {
            this.output = output;
            this.completed = completed;
            this.exitCode = exitCode;
        }
    }
}
