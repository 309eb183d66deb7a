/*
 * Advertises a binder-backed bridge to the com.mirotra.andfiles.helper package for one session by
 * broadcasting an intent to the given user, and retries with growing delays until a client
 * acknowledges it. Each attempt goes through broadcastAndScheduleRetry on the single bridge
 * thread; a client's acknowledgement (transaction 2) stores its token, links a death recipient to
 * it and cancels the retry loop, and that token's death restarts publishing after a short delay.
 * Transaction 1 forwards a URL to the Listener. publishLock guards the acknowledged token, its
 * recipient, the pending retry and the backoff delay, while broadcastLock keeps a bridge broadcast
 * from overlapping the clear broadcast sent by close().
 */
package com.mirotra.andfiles.helper;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class FusionLinkServerBridge implements AutoCloseable {
    /**
     * Called on a binder thread for transaction 1; returning false, throwing, or the bridge not
     * running all produce a reply of 0.
     */
    interface Listener {
        boolean openURLOnMac(String url);
    }

    private static final String TAG = "AndDriveFusionLink";
    private static final long INITIAL_REBROADCAST_INTERVAL_MS = 2L * 1000L;
    private static final long MAX_REBROADCAST_INTERVAL_MS = 60L * 1000L;
    private static final long CLIENT_DEATH_REPUBLISH_DELAY_MS = 1000L;

    /**
     * The same binder instance is wrapped into every broadcast, so all clients call back into this
     * one object.
     */
    private final IBinder serverBinder = new ServerBinder();
    private final Object publishLock = new Object();
    private final Object broadcastLock = new Object();

    private final MirrorSessionIdentity sessionIdentity;
    private final int userId;
    private final int displayId;
    private final String originalBrowserPackage;
    private final String originalBrowserComponent;
    private final Listener listener;
    private final ScheduledExecutorService bridgeExecutor;
    private final SystemActivityManagerCompat activityManagerCompat;
    /**
     * Token from the latest client acknowledgement; while it is non-null and alive, no broadcast
     * or retry happens.
     */
    private IBinder ackedClientToken;
    private ClientTokenDeathRecipient ackedClientDeathRecipient;
    private ScheduledFuture<?> pendingRebroadcast;
    /**
     * Delay used for the next scheduled retry; it doubles after each attempt up to the maximum,
     * and publish resets it.
     */
    private long nextRebroadcastDelayMs = INITIAL_REBROADCAST_INTERVAL_MS;
    /**
     * Volatile because binder threads, the bridge thread and death callbacks all read it without
     * holding a lock.
     */
    private volatile boolean running;
    private volatile long lastLoggedFailureAtMs;

    FusionLinkServerBridge(
            final MirrorSessionIdentity sessionIdentity,
            final int userId,
            final int displayId,
            final String originalBrowserPackage,
            final String originalBrowserComponent,
            final Listener listener
    ) {
        this.sessionIdentity = sessionIdentity;
        // Negative IDs are clamped, so a userId of -3 becomes 0 and a displayId below
        // Display.DEFAULT_DISPLAY becomes the default display.
        this.userId = Math.max(0, userId);
        this.displayId = Math.max(Display.DEFAULT_DISPLAY, displayId);
        this.originalBrowserPackage = trimToEmpty(originalBrowserPackage);
        this.originalBrowserComponent = trimToEmpty(originalBrowserComponent);
        this.listener = listener;
        activityManagerCompat = SystemActivityManagerCompat.create();
        // A single thread means retries and death-triggered republishes run one at a time; the
        // daemon flag keeps it from holding the process open.
        bridgeExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "anddrive-fusion-link-bridge-" + sessionIdentity.sessionName);
            thread.setDaemon(true);
            return thread;
        });
    }

    void start() {
        // A second call while running is a no-op, so only one retry chain starts.
        if (running) return;
        running = true;
        publish("start");
    }

    @Override
    public void close() {
        stopAcceptingRequests();
        // Sent under broadcastLock after running is cleared, so a broadcast already under way
        // finishes first and no later one passes its running check.
        synchronized (broadcastLock) {
            broadcastBridgeClearNow("close");
        }
    }

    void stopAcceptingRequests() {
        // Cleared before anything else so that in-flight broadcasts, acknowledgements and death
        // callbacks see it and return early.
        running = false;
        synchronized (publishLock) {
            if (pendingRebroadcast != null) {
                // cancel(false) lets a retry that is already executing finish; its own running
                // checks stop it from rescheduling.
                pendingRebroadcast.cancel(false);
                pendingRebroadcast = null;
            }
            unlinkAckedClientLocked();
        }
        // Drops queued retries and republishes; any later schedule call throws
        // RejectedExecutionException, which both callers swallow.
        bridgeExecutor.shutdownNow();
    }

    private void publish(final String reason) {
        synchronized (publishLock) {
            // Resetting the delay means a republish after a client's death starts again at two
            // seconds instead of continuing the old backoff.
            nextRebroadcastDelayMs = INITIAL_REBROADCAST_INTERVAL_MS;
        }
        broadcastAndScheduleRetry(reason);
    }

    private void broadcastAndScheduleRetry(final String reason) {
        if (!running) return;
        synchronized (publishLock) {
            if (ackedClientToken != null && ackedClientToken.isBinderAlive()) return;
        }
        synchronized (broadcastLock) {
            // The broadcast runs outside publishLock so an acknowledgement arriving during a slow
            // broadcast is not blocked.
            broadcastBridgeNow(reason);
        }
        synchronized (publishLock) {
            // Checked again because a stop or an acknowledgement may have happened while the
            // broadcast was in flight.
            if (!running || (ackedClientToken != null && ackedClientToken.isBinderAlive())) return;
            // Cancelling any earlier future keeps at most one retry pending.
            if (pendingRebroadcast != null) pendingRebroadcast.cancel(false);
            final long delayMs = nextRebroadcastDelayMs;
            // Successive retries wait 2000, 4000, 8000, 16000 and 32000 ms, then 60000 ms each
            // time after that.
            nextRebroadcastDelayMs = Math.min(2L * nextRebroadcastDelayMs, MAX_REBROADCAST_INTERVAL_MS);
            try {
                pendingRebroadcast = bridgeExecutor.schedule(
                        () -> broadcastAndScheduleRetry("retry"),
                        delayMs,
                        TimeUnit.MILLISECONDS
                );
            } catch (final RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Runs on a binder thread; linking happens before the token is stored, so a death during setup
     * still reaches the recipient.
     */
    private void handleClientAck(final IBinder token) {
        if (token == null || !running) return;
        final ClientTokenDeathRecipient recipient = new ClientTokenDeathRecipient(token);
        try {
            token.linkToDeath(recipient, 0);
        } catch (final Throwable throwable) {
            Log.w(TAG, "Failed to link fusion link client token death: " + throwable.getMessage());
            return;
        }
        synchronized (publishLock) {
            if (!running) {
                // A stop happened between linking and taking the lock, so the link is undone and
                // nothing is stored.
                token.unlinkToDeath(recipient, 0);
                return;
            }
            // A new acknowledgement replaces the previous client and unlinks its recipient.
            unlinkAckedClientLocked();
            ackedClientToken = token;
            ackedClientDeathRecipient = recipient;
            // With a live client recorded, the retry loop is no longer needed.
            if (pendingRebroadcast != null) {
                pendingRebroadcast.cancel(false);
                pendingRebroadcast = null;
            }
        }
        if (!token.isBinderAlive()) {
            // Handles a token that is already dead here; the identity check in binderDied makes a
            // second call from the system do nothing.
            recipient.binderDied();
        }
    }

    private void unlinkAckedClientLocked() {
        if (ackedClientToken != null && ackedClientDeathRecipient != null) {
            try {
                // unlinkToDeath throws NoSuchElementException when the recipient is not linked;
                // that is ignored so the fields are always cleared.
                ackedClientToken.unlinkToDeath(ackedClientDeathRecipient, 0);
            } catch (final RuntimeException ignored) {
            }
        }
        ackedClientToken = null;
        ackedClientDeathRecipient = null;
    }

    private void broadcastBridgeNow(final String reason) {
        if (!running) return;
        // Carries the session token, user and display IDs, protocol version 1, the trimmed browser
        // fields and the wrapped server binder.
        final Intent intent = new Intent("com.mirotra.andfiles.helper.action.BIND_FUSION_LINK_BRIDGE")
                .setPackage("com.mirotra.andfiles.helper")
                .putExtra("com.mirotra.andfiles.helper.extra.FUSION_LINK_SESSION_TOKEN", sessionIdentity.sessionToken)
                .putExtra("com.mirotra.andfiles.helper.extra.FUSION_LINK_USER_ID", userId)
                .putExtra("com.mirotra.andfiles.helper.extra.FUSION_LINK_DISPLAY_ID", displayId)
                .putExtra("com.mirotra.andfiles.helper.extra.FUSION_LINK_PROTOCOL_VERSION", 1)
                .putExtra("com.mirotra.andfiles.helper.extra.FUSION_LINK_ORIGINAL_BROWSER_PACKAGE", originalBrowserPackage)
                .putExtra("com.mirotra.andfiles.helper.extra.FUSION_LINK_ORIGINAL_BROWSER_COMPONENT", originalBrowserComponent)
                .putExtra(
                        "com.mirotra.andfiles.helper.extra.FUSION_LINK_BRIDGE",
                        MirrorImeBridgeBinderParcel.forSending(serverBinder)
                );
        try {
            // Failures are logged rather than rethrown, so the caller still schedules the next
            // retry.
            activityManagerCompat.broadcastIntentToUser(intent, null, true, false, userId);
        } catch (final Throwable throwable) {
            final long nowMs = SystemClock.uptimeMillis();
            // Throttles the warning to at most one every two seconds; lastLoggedFailureAtMs starts
            // at 0, so the first failure logs once uptime exceeds two seconds.
            if (nowMs - lastLoggedFailureAtMs > 2000L) {
                lastLoggedFailureAtMs = nowMs;
                Log.w(TAG, "Failed to broadcast fusion link bridge for session="
                        + sessionIdentity.sessionName + " reason=" + reason + ": " + throwable.getMessage());
            }
        }
    }

    private void broadcastBridgeClearNow(final String reason) {
        // Same action and identifying extras as the bridge broadcast, but without the browser
        // fields or the binder; it has no running check because close() sends it after running is
        // cleared.
        final Intent intent = new Intent("com.mirotra.andfiles.helper.action.BIND_FUSION_LINK_BRIDGE")
                .setPackage("com.mirotra.andfiles.helper")
                .putExtra("com.mirotra.andfiles.helper.extra.FUSION_LINK_SESSION_TOKEN", sessionIdentity.sessionToken)
                .putExtra("com.mirotra.andfiles.helper.extra.FUSION_LINK_USER_ID", userId)
                .putExtra("com.mirotra.andfiles.helper.extra.FUSION_LINK_DISPLAY_ID", displayId)
                .putExtra("com.mirotra.andfiles.helper.extra.FUSION_LINK_PROTOCOL_VERSION", 1);
        try {
            activityManagerCompat.broadcastIntentToUser(intent, null, true, false, userId);
        } catch (final Throwable throwable) {
            Log.w(TAG, "Failed to clear fusion link bridge for session="
                    + sessionIdentity.sessionName + " reason=" + reason + ": " + throwable.getMessage());
        }
    }

    private static String trimToEmpty(final String text) {
        // A null becomes "" and " pkg " becomes "pkg", so the extras are never null.
        return text == null ? "" : text.trim();
    }

    private final class ServerBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // 1: open a URL on the Mac side
            if (code == 1) {
                boolean success = false;
                try {
                    final String url = data.readString();
                    // Any failure, including reading the parcel, leaves success false, so the
                    // caller gets 0 instead of an exception.
                    success = running && listener != null && listener.openURLOnMac(url);
                } catch (final Throwable ignored) {
                }
                // The null check guards the reply write, since it is skipped whenever no reply
                // parcel is supplied.
                if (reply != null) reply.writeInt(success ? 1 : 0);
                return true;
            }
            // 2: client acknowledges the bridge and hands over its token
            if (code == 2) {
                try {
                    handleClientAck(data.readStrongBinder());
                } catch (final Throwable ignored) {
                }
                // The acknowledgement is always answered with 1, even if it was ignored because
                // the bridge stopped or the token was null.
                if (reply != null) reply.writeInt(1);
                return true;
            }
            // Any other code is reported as not handled; the base Binder handling is not
            // consulted.
            return false;
        }
    }

    private final class ClientTokenDeathRecipient implements IBinder.DeathRecipient {
        private final IBinder token;

        ClientTokenDeathRecipient(final IBinder token) {
            this.token = token;
        }

        @Override
        public void binderDied() {
            synchronized (publishLock) {
                // The identity check makes the recipient of a replaced client, or a repeated call,
                // leave the current client untouched.
                if (ackedClientToken != token) return;
                ackedClientToken = null;
                ackedClientDeathRecipient = null;
            }
            if (!running) return;
            try {
                // After one second, publish resets the backoff and broadcasts again until a new
                // client acknowledges.
                bridgeExecutor.schedule(
                        () -> publish("client died"),
                        CLIENT_DEATH_REPUBLISH_DELAY_MS,
                        TimeUnit.MILLISECONDS
                );
            } catch (final RejectedExecutionException ignored) {
            }
        }
    }
}
