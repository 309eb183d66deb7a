/*
 * Starts a file-share session for one Android user and hands each shared file descriptor to a
 * caller-supplied Sink on one background thread. start writes a per-session heartbeat file,
 * registers the session with the component lease store, and then starts the bridge. The lease
 * store's toggle turns the save activity on or off through pm. If any setup step fails, the
 * earlier steps are undone in reverse order before the error is rethrown. close tears down in the
 * same reverse order, and the session token ties the heartbeat file name, the bridge identity and
 * the lease together.
 */
package com.mirotra.andfiles.helper;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Bridges Android file save and share requests to a {@link Sink}.
 *
 * <p>Accepted descriptors are handed to the sink on a background executor so the
 * bridge callback never blocks.</p>
 */
public final class WebAndroidFileSaveAuxiliary implements AutoCloseable {
    /**
     * Directory that holds heartbeat files; writeHeartbeat creates it when it is missing.
     */
    private static final String STATE_DIRECTORY_PATH =
            "/data/local/tmp/AndroMeldlock";
    private static final String HEARTBEAT_FILE_PREFIX =
            "anddrive-mirror-watchdog-heartbeat-";
    private static final String HEARTBEAT_FILE_SUFFIX = ".txt";
    /**
     * Upper bound on each pm command; past it the shell process is destroyed and the toggle
     * throws.
     */
    private static final long SHELL_COMMAND_TIMEOUT_MS = 15_000L;

    /**
     * Called on the save thread; returning false makes the caller close the descriptor, while
     * returning true leaves closing it to the sink.
     */
    public interface Sink {
        boolean acceptSharedFile(
                String traceId,
                long size,
                ParcelFileDescriptor descriptor);
    }

    private final int userId;
    private final String sessionToken;
    private final AndroidFileSaveServerBridge bridge;
    private final ExecutorService saveExecutor;
    private final File heartbeatFile;
    /**
     * Volatile so a close from another thread is seen; later calls to close then return at once.
     */
    private volatile boolean closed;

    private WebAndroidFileSaveAuxiliary(
            int userId,
            String sessionToken,
            File heartbeatFile,
            AndroidFileSaveServerBridge bridge,
            ExecutorService saveExecutor) {
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.heartbeatFile = heartbeatFile;
        this.bridge = bridge;
        this.saveExecutor = saveExecutor;
    }

    /**
     * Returns a running session the caller must close; after any setup failure no lease is held
     * and the heartbeat file is deleted.
     */
    public static WebAndroidFileSaveAuxiliary start(
            int configuredUserId,
            Sink sink) throws Exception {
        if (sink == null) {
            throw new IllegalArgumentException("sink == null");
        }
        // Negative user ids are clamped, e.g. -1 becomes user 0.
        int userId = Math.max(0, configuredUserId);
        // For pid 4321 and a nanoTime of 255 this gives "webshare-4321-ff"; the same token names
        // the heartbeat file and the lease.
        String sessionToken =
                "webshare-"
                        + android.os.Process.myPid()
                        + "-"
                        + Long.toHexString(System.nanoTime());
        File heartbeatFile = heartbeatFileForSession(sessionToken);
        writeHeartbeat(heartbeatFile, sessionToken);

        // A single daemon thread, so sink calls run one at a time in arrival order and do not keep
        // the process alive.
        ExecutorService saveExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(
                    runnable,
                    "dravetix-web-share-save");
            thread.setDaemon(true);
            return thread;
        });
        AndroidFileSaveServerBridge bridge = new AndroidFileSaveServerBridge(
                new MirrorSessionIdentity(0, sessionToken),
                userId,
                0,
                false,
                (displayName, suggestedFileName, fileSize, batchToken, sourceKind, descriptor) -> {
                    // The bridge's display name is passed to the sink as its traceId; the other
                    // request fields are not forwarded.
                    try {
                        saveExecutor.execute(() -> {
                            if (!sink.acceptSharedFile(
                                    displayName,
                                    fileSize,
                                    descriptor)) {
                                closeQuietly(descriptor);
                            }
                        });
                        // True only means the save was queued; the sink's own answer comes later
                        // on the save thread.
                        return true;
                    } catch (Throwable ignored) {
                        // Reached when execute rejects the task, for instance after the executor
                        // has been shut down.
                        return false;
                    }
                });
        // Records whether the lease was taken, so rollback releases only a lease that exists.
        boolean registered = false;
        try {
            AndroidFileSaveComponentLeaseStore.registerSession(
                    userId,
                    sessionToken,
                    enabled -> setFileSaveActivityEnabled(userId, enabled));
            registered = true;
            bridge.start();
        } catch (Throwable failure) {
            // Rollback runs in reverse setup order; shutdownNow drops queued saves instead of
            // waiting for them.
            bridge.close();
            saveExecutor.shutdownNow();
            if (registered) {
                try {
                    AndroidFileSaveComponentLeaseStore.releaseSession(
                            userId,
                            sessionToken,
                            enabled -> setFileSaveActivityEnabled(userId, enabled));
                } catch (Throwable releaseFailure) {
                    // A release error is attached to the original failure rather than replacing
                    // it.
                    failure.addSuppressed(releaseFailure);
                }
            }
            heartbeatFile.delete();
            // Checked exceptions are rethrown as they are; Errors and other throwables are
            // wrapped.
            throw failure instanceof Exception
                    ? (Exception) failure
                    : new Exception(failure);
        }
        return new WebAndroidFileSaveAuxiliary(
                userId,
                sessionToken,
                heartbeatFile,
                bridge,
                saveExecutor);
    }

    /**
     * Closes the bridge before shutting the executor so no new save gets queued. Queued saves then
     * have up to five seconds to finish before the lease is released. A lease release error is
     * only logged.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        bridge.close();
        saveExecutor.shutdown();
        try {
            saveExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag and continues with the remaining cleanup.
            Thread.currentThread().interrupt();
        }
        try {
            AndroidFileSaveComponentLeaseStore.releaseSession(
                    userId,
                    sessionToken,
                    enabled -> setFileSaveActivityEnabled(userId, enabled));
        } catch (Throwable failure) {
            System.err.println("[DraveTix Web Gateway] file share lease release failed: "
                    + failure.getMessage());
        }
        heartbeatFile.delete();
    }

    private static void setFileSaveActivityEnabled(
            int userId,
            boolean enabled) throws Exception {
        String subcommand = enabled ? "pm enable" : "pm disable-user";
        // Disabling appends "|| true", so its exit status is always zero and only a timeout fails
        // it; enabling throws on a nonzero exit.
        String command = subcommand
                + " --user "
                + userId
                + " 'com.mirotra.andfiles.helper/.AndroidFileSaveActivity'"
                + (enabled ? " >/dev/null 2>&1" : " >/dev/null 2>&1 || true");
        Process process = new ProcessBuilder("/system/bin/sh", "-c", command)
                .redirectErrorStream(true)
                .start();
        // All output goes to /dev/null, so nothing has to be drained while waiting.
        boolean finished = process.waitFor(
                SHELL_COMMAND_TIMEOUT_MS,
                TimeUnit.MILLISECONDS);
        if (!finished) {
            process.destroy();
            throw new Exception("pm component toggle timed out");
        }
        if (enabled && process.exitValue() != 0) {
            throw new Exception(
                    "pm enable exited with " + process.exitValue());
        }
    }

    /**
     * Overwrites the file with two KEY=value lines: the session token and this process's pid.
     */
    private static void writeHeartbeat(
            File heartbeatFile,
            String sessionToken) throws Exception {
        File parent = heartbeatFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String payload = "SESSION_TOKEN=" + sessionToken + '\n'
                + "MIRROR_PID=" + android.os.Process.myPid() + '\n';
        try (FileOutputStream output = new FileOutputStream(heartbeatFile)) {
            output.write(payload.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The sanitized token sits between the fixed prefix and ".txt" inside STATE_DIRECTORY_PATH.
     */
    private static File heartbeatFileForSession(String sessionToken) {
        return new File(
                STATE_DIRECTORY_PATH,
                HEARTBEAT_FILE_PREFIX
                        + MirrorSessionIdentity.sanitizeSessionToken(sessionToken)
                        + HEARTBEAT_FILE_SUFFIX);
    }

    /**
     * Used when the sink declines a descriptor; null is ignored and close errors are swallowed.
     */
    private static void closeQuietly(ParcelFileDescriptor descriptor) {
        if (descriptor == null) return;
        try {
            descriptor.close();
        } catch (Throwable ignored) {
        }
    }
}
