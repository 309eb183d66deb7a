/*
 * Offers a list of files to a receiver running as another user, using a binder handshake.
 * shareFiles keeps broadcasting an intent that carries this object's server binder until the
 * receiver calls back with transaction 1 and hands over its own binder. It then pushes each file
 * with transaction 2 and finishes with transaction 3. The client binder arrives on a binder thread
 * through handleClientAck and is stored under clientLock, while the waiting thread blocks on a
 * one-shot latch. close and the client's death also release that latch, so the wait can end early
 * with no client. Failures are logged and returned as false rather than thrown.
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

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class MirrorFileShareServerBridge implements AutoCloseable {
    private static final String TAG = "DraveTixFileShare";

    /**
     * Total wait for the ack across all rebroadcasts. With the 1000 ms interval below, this allows
     * about six publish attempts.
     */
    private static final long ACK_TIMEOUT_MS = 6_000L;
    private static final long REBROADCAST_INTERVAL_MS = 1_000L;

    private final int userId;
    private final int displayId;
    private final String sessionToken;
    private final SystemActivityManagerCompat activityManagerCompat;
    private final IBinder serverBinder = new ServerBinder();
    /**
     * Has a count of one and never re-arms. The first ack, close or client death releases it, and
     * every later await returns true at once.
     */
    private final CountDownLatch ackLatch = new CountDownLatch(1);
    private final Object clientLock = new Object();

    private volatile boolean running;
    /**
     * Volatile because binder threads write it while the thread in shareFiles reads it.
     */
    private volatile IBinder clientBinder;
    private ClientDeathRecipient clientDeathRecipient;

    MirrorFileShareServerBridge(MirrorSessionIdentity identity, int userId, int displayId) {
        // Negative ids are clamped before they are sent as extras, so -1 becomes 0.
        this.userId = Math.max(0, userId);
        this.displayId = Math.max(0, displayId);
        // Without an identity, the uptime in milliseconds is used as the token string.
        this.sessionToken = identity != null ? identity.sessionToken : Long.toString(SystemClock.uptimeMillis());
        this.activityManagerCompat = SystemActivityManagerCompat.create();
    }

    boolean shareFiles(List<PendingFile> files) {
        if (files == null || files.isEmpty()) return false;
        // Must be set before awaitClient. The wait loop, broadcastPublish and handleClientAck all
        // check it, and an ack that arrives while it is false is dropped.
        running = true;
        IBinder client = awaitClient();
        if (client == null) {
            Log.w(TAG, "No user " + userId + " receiver acked file share within timeout");
            return false;
        }
        // Files are pushed in list order. The first failed push returns false straight away, so
        // commit is never sent for files that were already pushed.
        for (PendingFile file : files) {
            if (!pushFile(client, file)) return false;
        }
        return commit(client);
    }

    private IBinder awaitClient() {
        long deadline = SystemClock.uptimeMillis() + ACK_TIMEOUT_MS;
        // Each pass rebroadcasts and then waits up to one interval. The loop ends on an ack, on
        // the deadline, or once close clears running.
        while (running && SystemClock.uptimeMillis() < deadline) {
            broadcastPublish();
            try {
                if (ackLatch.await(REBROADCAST_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
                    // The latch can also be released by close or binderDied, which leave
                    // clientBinder null; the caller treats null as no client.
                    return clientBinder;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // Reached after the deadline or after close. Reading the field here still picks up an ack
        // that landed after the last await timed out.
        return clientBinder;
    }

    private void broadcastPublish() {
        if (!running) return;
        try {
            Intent intent = new Intent("com.mirotra.andfiles.helper.action.BIND_MIRROR_FILE_SHARE_BRIDGE")
                    .setPackage("com.mirotra.andfiles.helper")
                    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                    .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_SESSION_TOKEN", sessionToken)
                    .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_USER_ID", userId)
                    .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_DISPLAY_ID", displayId)
                    .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_PROTOCOL_VERSION", 1)
                    .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_BRIDGE",
                            MirrorImeBridgeBinderParcel.forSending(serverBinder));
            // A failed broadcast is only logged, so the wait loop simply tries again on its next
            // pass.
            activityManagerCompat.broadcastIntentToUser(intent, null, true, false, userId);
        } catch (Throwable broadcastError) {
            Log.w(TAG, "Failed to publish file share bridge to user " + userId + ": "
                    + broadcastError.getMessage());
        }
    }

    /**
     * Writes the display name and then the descriptor, so the receiver must read them in that
     * order. Success needs both a handled transaction and a non-zero int in the reply.
     */
    private boolean pushFile(IBinder client, PendingFile file) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeString(file.displayName);
            file.descriptor.writeToParcel(request, 0);
            // Transaction 2: push one file to the client
            return client.transact(2, request, reply, 0)
                    && reply.readInt() != 0;
        } catch (Throwable pushError) {
            Log.w(TAG, "Failed to push shared file to user " + userId + ": "
                    + pushError.getMessage());
            return false;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    private boolean commit(IBinder client) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Transaction 3: commit the pushed files
            return client.transact(3, request, reply, 0)
                    && reply.readInt() != 0;
        } catch (Throwable commitError) {
            Log.w(TAG, "Failed to commit file share to user " + userId + ": "
                    + commitError.getMessage());
            return false;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    /**
     * Runs on a binder thread. The death link is made before taking the lock, and a link failure
     * is only logged, so the client is stored anyway.
     */
    private void handleClientAck(IBinder client) {
        if (client == null || !running) return;
        ClientDeathRecipient deathRecipient = new ClientDeathRecipient(client);
        try {
            client.linkToDeath(deathRecipient, 0);
        } catch (Throwable linkError) {
            Log.w(TAG, "Failed to link file share client death: " + linkError.getMessage());
        }
        synchronized (clientLock) {
            // Replacing an earlier client unlinks its recipient, so only the newest client stays
            // watched.
            if (clientBinder != null && clientDeathRecipient != null) {
                try {
                    clientBinder.unlinkToDeath(clientDeathRecipient, 0);
                } catch (RuntimeException ignored) {
                }
            }
            clientBinder = client;
            clientDeathRecipient = deathRecipient;
        }
        // Counted down only after the client is stored, so the woken thread in awaitClient reads
        // the new binder.
        ackLatch.countDown();
    }

    @Override
    public void close() {
        // Clearing running first stops rebroadcasts and later acks. The countdown then wakes a
        // thread blocked in awaitClient, which returns null, so shareFiles returns false.
        running = false;
        ackLatch.countDown();
        synchronized (clientLock) {
            if (clientBinder != null && clientDeathRecipient != null) {
                try {
                    clientBinder.unlinkToDeath(clientDeathRecipient, 0);
                } catch (RuntimeException ignored) {
                }
            }
            clientBinder = null;
            clientDeathRecipient = null;
        }
    }

    /**
     * Pairs a name with an open descriptor. shareFiles never calls close on these, so closing is
     * left to whoever holds each PendingFile; errors on close are swallowed.
     */
    static final class PendingFile {
        final String displayName;
        final ParcelFileDescriptor descriptor;

        PendingFile(String displayName, ParcelFileDescriptor descriptor) {
            this.displayName = displayName;
            this.descriptor = descriptor;
        }

        void close() {
            try {
                descriptor.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private final class ServerBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Code 1 is the client's ack carrying its binder. The reply is 1 even if handling
            // threw, and any other code is reported as not handled.
            if (code == 1) {
                try {
                    handleClientAck(data.readStrongBinder());
                } catch (Throwable ignored) {
                }
                if (reply != null) {
                    reply.writeInt(1);
                }
                return true;
            }
            return false;
        }
    }

    private final class ClientDeathRecipient implements IBinder.DeathRecipient {
        private final IBinder token;

        ClientDeathRecipient(IBinder token) {
            this.token = token;
        }

        @Override
        public void binderDied() {
            synchronized (clientLock) {
                // The identity check stops the death of a replaced client from clearing the newer
                // one. The latch is still counted down so a waiting thread wakes.
                if (clientBinder == token) {
                    clientBinder = null;
                    clientDeathRecipient = null;
                }
            }
            ackLatch.countDown();
        }
    }
}
