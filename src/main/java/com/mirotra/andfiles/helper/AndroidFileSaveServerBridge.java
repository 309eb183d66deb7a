/*
 * Publishes a Binder to the package com.mirotra.andfiles.helper by broadcasting an intent to one
 * user, and serves file-save calls made on that Binder. start() sends the first broadcast. Retries
 * then run on a single daemon thread with a doubling delay capped at 60 s, and they stop once an
 * acknowledged client token is alive. Transaction 2 records that token and links a death
 * recipient; if the client dies, the binder is republished after one second with the backoff
 * reset. Transaction 1 reads file metadata and a descriptor and hands them to the Listener.
 * close() cancels retries, unlinks the client, stops the thread and broadcasts the intent without
 * the binder.
 */
package com.mirotra.andfiles.helper;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class AndroidFileSaveServerBridge implements AutoCloseable {
    private static final String TAG = "AndDriveFileSave";
    /**
     * Delay before the first retry. It doubles after each unanswered broadcast, up to
     * MAX_REBROADCAST_INTERVAL_MS.
     */
    private static final long INITIAL_REBROADCAST_INTERVAL_MS = 2_000L;
    private static final long MAX_REBROADCAST_INTERVAL_MS = 60_000L;
    private static final long CLIENT_DEATH_REPUBLISH_DELAY_MS = 1_000L;

    interface Listener {
        /**
         * Returning true means the listener now owns the descriptor. Returning false makes the
         * bridge close it.
         */
        boolean saveFile(String displayName, String mimeType, long sizeBytes, String batchToken,
                int sourceKind, ParcelFileDescriptor source);
    }

    /**
     * One thread runs every retry and every post-death republish, so they never run concurrently
     * with each other.
     */
    private final ScheduledExecutorService bridgeExecutor;

    private final String sessionToken;
    private final int userId;
    private final int displayId;
    private final boolean videoSession;
    private final Listener listener;
    private final SystemActivityManagerCompat activityManagerCompat;
    private final IBinder serverBinder = new ServerBinder();
    /**
     * publishLock guards the pending retry, the backoff delay and the acked token with its
     * recipient. broadcastLock only orders the sends, so a retry's broadcast cannot overlap the
     * clear sent by close().
     */
    private final Object publishLock = new Object();
    private final Object broadcastLock = new Object();

    private volatile boolean running;
    private ScheduledFuture<?> pendingRebroadcast;
    private long nextRebroadcastDelayMs = INITIAL_REBROADCAST_INTERVAL_MS;
    private IBinder ackedClientToken;
    private ClientTokenDeathRecipient ackedClientDeathRecipient;
    /**
     * Time of the last logged broadcast failure, used to log at most one warning per 2 s.
     */
    private volatile long lastLoggedFailureAtMs;

    AndroidFileSaveServerBridge(MirrorSessionIdentity identity, int userId, int displayId,
            boolean videoSession, Listener listener) {
        // Negative ids are clamped, so -1 is sent as 0.
        this.userId = Math.max(0, userId);
        // With no identity, the session token is the uptime in milliseconds at construction.
        this.sessionToken = identity == null
                ? Long.toString(SystemClock.uptimeMillis())
                : identity.sessionToken;
        this.displayId = Math.max(0, displayId);
        this.videoSession = videoSession;
        this.listener = listener;
        activityManagerCompat = SystemActivityManagerCompat.create();
        bridgeExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable,
                    "dravetix-file-save-bridge-" + this.userId);
            // Daemon, so a pending retry does not keep the process alive.
            thread.setDaemon(true);
            return thread;
        });
    }

    void start() {
        // Repeated calls while running do nothing, so the backoff is not reset twice.
        if (running) {
            return;
        }
        running = true;
        publish("start");
    }

    @Override
    public void close() {
        // Cleared first so that in-flight retries, acks and death callbacks see it and stop.
        running = false;
        synchronized (publishLock) {
            if (pendingRebroadcast != null) {
                // cancel(false) does not interrupt a retry that is already running; that retry
                // rechecks running itself.
                pendingRebroadcast.cancel(false);
                pendingRebroadcast = null;
            }
            unlinkAckedClientLocked();
        }
        // Drops any queued retry or death republish; later schedule calls throw
        // RejectedExecutionException, which callers ignore.
        bridgeExecutor.shutdownNow();
        // Sent under broadcastLock after running is cleared, so no retry can rebroadcast the
        // binder after the clear.
        synchronized (broadcastLock) {
            broadcastBridgeClearNow("close");
        }
    }

    private void publish(String reason) {
        synchronized (publishLock) {
            // Restarts the backoff at 2 s, for example after a client death.
            nextRebroadcastDelayMs = INITIAL_REBROADCAST_INTERVAL_MS;
        }
        broadcastAndScheduleRetry(reason);
    }

    private void broadcastAndScheduleRetry(String reason) {
        if (!running) {
            return;
        }
        synchronized (publishLock) {
            // While a live client holds the binder, no broadcast is needed.
            if (ackedClientToken != null && ackedClientToken.isBinderAlive()) {
                return;
            }
        }
        synchronized (broadcastLock) {
            broadcastBridgeNow(reason);
        }
        synchronized (publishLock) {
            // Checked again because close() or an ack may have happened during the broadcast.
            if (!running || (ackedClientToken != null
                    && ackedClientToken.isBinderAlive())) {
                return;
            }
            if (pendingRebroadcast != null) {
                pendingRebroadcast.cancel(false);
            }
            // Uses the current delay and then doubles it, so successive retries wait 2000, 4000,
            // 8000, 16000, 32000 and then 60000 ms each time.
            final long delay = nextRebroadcastDelayMs;
            nextRebroadcastDelayMs = Math.min(
                    delay * 2L,
                    MAX_REBROADCAST_INTERVAL_MS);
            try {
                // Rejected only after the executor has been shut down; the retry chain simply
                // ends.
                pendingRebroadcast = bridgeExecutor.schedule(() ->
                        broadcastAndScheduleRetry("retry"),
                        delay,
                        TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Runs on a binder thread when a client sends transaction 2 with its own token.
     */
    private void handleClientAck(IBinder clientToken) {
        if (clientToken == null || !running) {
            return;
        }
        final ClientTokenDeathRecipient recipient =
                new ClientTokenDeathRecipient(clientToken);
        try {
            // Linked before taking publishLock. If linking fails, no state changes and the retries
            // continue.
            clientToken.linkToDeath(recipient, 0);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to link file save client token death: " + t.getMessage());
            return;
        }
        synchronized (publishLock) {
            if (!running) {
                // close() ran meanwhile, so the link is undone and the token is not recorded.
                clientToken.unlinkToDeath(recipient, 0);
                return;
            }
            // A newer ack replaces the earlier client and detaches its recipient.
            unlinkAckedClientLocked();
            ackedClientToken = clientToken;
            ackedClientDeathRecipient = recipient;
            if (pendingRebroadcast != null) {
                pendingRebroadcast.cancel(false);
                pendingRebroadcast = null;
            }
        }
        // If the token died before it was stored, the recipient returned early because the token
        // did not match. Calling it here clears the token and republishes.
        if (!clientToken.isBinderAlive()) {
            recipient.binderDied();
        }
    }

    /**
     * Caller must hold publishLock. Unlink failures are ignored so the fields are always cleared.
     */
    private void unlinkAckedClientLocked() {
        if (ackedClientToken != null && ackedClientDeathRecipient != null) {
            try {
                ackedClientToken.unlinkToDeath(ackedClientDeathRecipient, 0);
            } catch (RuntimeException ignored) {
            }
        }
        ackedClientToken = null;
        ackedClientDeathRecipient = null;
    }

    /**
     * The intent carries the session token, user, display, video flag, protocol version and the
     * wrapped server binder. It is sent to userId only.
     */
    private void broadcastBridgeNow(String reason) {
        if (!running) {
            return;
        }
        try {
            final Intent intent = new Intent("com.mirotra.andfiles.helper.action.BIND_ANDROID_FILE_SAVE_BRIDGE")
                    .setPackage("com.mirotra.andfiles.helper")
                    .putExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_SESSION_TOKEN",
                            sessionToken)
                    .putExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_USER_ID", userId)
                    .putExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_DISPLAY_ID", displayId)
                    .putExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_VIDEO_SESSION",
                            videoSession)
                    .putExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_PROTOCOL_VERSION",
                            AndroidFileSaveProtocol.BRIDGE_PROTOCOL_VERSION)
                    .putExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_BRIDGE",
                            MirrorImeBridgeBinderParcel.forSending(serverBinder));
            activityManagerCompat.broadcastIntentToUser(intent,
                    null,
                    true,
                    false,
                    userId);
        } catch (Throwable t) {
            final long now = SystemClock.uptimeMillis();
            // Throttle: failures at 0, 1000 and 2500 ms log only the first and the third.
            if (now - lastLoggedFailureAtMs > 2_000L) {
                lastLoggedFailureAtMs = now;
                Log.w(TAG, "Failed to broadcast Android file save bridge reason="
                        + reason + ": " + t.getMessage());
            }
        }
    }

    /**
     * Does not check running, because close() calls it after clearing that flag.
     */
    private void broadcastBridgeClearNow(String reason) {
        // Same broadcast without the bridge binder, telling the client to drop it.
        final Intent intent = new Intent("com.mirotra.andfiles.helper.action.BIND_ANDROID_FILE_SAVE_BRIDGE")
                .setPackage("com.mirotra.andfiles.helper")
                .putExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_SESSION_TOKEN",
                        sessionToken)
                .putExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_USER_ID", userId)
                .putExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_DISPLAY_ID", displayId)
                .putExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_VIDEO_SESSION",
                        videoSession)
                .putExtra("com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_PROTOCOL_VERSION",
                        AndroidFileSaveProtocol.BRIDGE_PROTOCOL_VERSION);
        try {
            activityManagerCompat.broadcastIntentToUser(intent,
                    null,
                    true,
                    false,
                    userId);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to clear Android file save bridge reason="
                    + reason + ": " + t.getMessage());
        }
    }

    private final class ServerBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Code 2 is the client ack. The caller always gets 1, even if the token was null or
            // linking failed.
            if (code == 2) {
                try {
                    handleClientAck(data.readStrongBinder());
                } catch (Throwable t) {
                    // Ack failures are ignored; the reply still reports success.
                }
                if (reply != null) {
                    reply.writeInt(1);
                }
                return true;
            }
            // Codes other than 1 and 2 are declined by returning false.
            if (code != 1) {
                return false;
            }
            ParcelFileDescriptor source = null;
            boolean result = false;
            try {
                final String displayName = AndroidFileSaveProtocol.sanitizeDisplayName(
                        data.readString());
                final String mimeType = AndroidFileSaveProtocol.sanitizeMimeType(
                        data.readString());
                // The size is passed on as sent; nothing here checks it against the descriptor.
                final long sizeBytes = data.readLong();
                final String batch = data.readString();
                // A missing batch token becomes an empty string before sanitizing.
                final String batchToken = MirrorSessionIdentity.sanitizeSessionToken(batch == null ? "" : batch);
                final int sourceKind = data.readInt();
                // Read order must match the writer: name, mime type, size, batch token, source
                // kind (protocol 2), then the descriptor.
                source = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                // After close, or with no listener, result stays false and the finally block
                // closes the descriptor.
                if (running && listener != null) {
                    result = listener.saveFile(displayName, mimeType, sizeBytes, batchToken, sourceKind, source);
                }
                if (result) {
                    // The listener took ownership of the descriptor.
                    source = null;
                }
            } catch (Throwable t) {
                // Any read or listener failure reports 0. The descriptor is closed unless
                // ownership already passed to the listener.
                result = false;
            } finally {
                if (source != null) {
                    try {
                        source.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (reply != null) {
                reply.writeInt(result ? 1 : 0);
            }
            // Handled calls return true even when the save failed; the outcome travels in the
            // reply int.
            return true;
        }
    }

    /**
     * Each recipient is tied to one token and only acts while that token is still the acked one.
     */
    private final class ClientTokenDeathRecipient
            implements IBinder.DeathRecipient {
        private final IBinder token;

        ClientTokenDeathRecipient(IBinder token) {
            this.token = token;
        }

        @Override
        public void binderDied() {
            synchronized (publishLock) {
                // Identity comparison, so a recipient left from a replaced client does nothing.
                if (ackedClientToken != token) {
                    return;
                }
                ackedClientToken = null;
                ackedClientDeathRecipient = null;
            }
            if (!running) {
                return;
            }
            try {
                // Republishes on the bridge thread one second later, with the backoff reset by
                // publish().
                bridgeExecutor.schedule(() -> publish("client died"),
                        CLIENT_DEATH_REPUBLISH_DELAY_MS,
                        TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }
}
