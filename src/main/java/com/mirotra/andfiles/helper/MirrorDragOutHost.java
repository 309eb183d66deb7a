package com.mirotra.andfiles.helper;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;

import com.mirotra.andfiles.helper.MirrorDragOutSession.Metadata;
import com.mirotra.andfiles.helper.MirrorDragOutSession.Route;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class MirrorDragOutHost {
    private static final String METADATA_LOG_TAG = "AndDriveMirrorIme";

    private static final long METADATA_LEASE_MAX_AGE_MS = 10 * 60 * 1000L;
    private static final int MAX_CONCURRENT_PROVIDER_OPERATIONS = 4;
    private final Context context;
    private final Handler mainHandler;
    private final Object leaseLock = new Object();
    private final ArrayMap<Route, DragLease> leasesByRoute = new ArrayMap<>();
    private final IBinder transferBinder = new TransferBinder();
    private final ThreadPoolExecutor providerExecutor = new ThreadPoolExecutor(
            0,
            MAX_CONCURRENT_PROVIDER_OPERATIONS,
            30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            runnable -> {
                Thread thread = new Thread(runnable, "dravetix-drag-provider");
                thread.setDaemon(true);
                return thread;
            }
    );

    MirrorDragOutHost(Context context, Handler mainHandler) {
        this.context = context;
        this.mainHandler = mainHandler;
    }

    public void handleDragStarted(Route route, IBinder callback, String readyToken) {
        if (route == null || callback == null) {
            return;
        }
        synchronized (leaseLock) {
            if (leasesByRoute.containsKey(route)) {
                return;
            }
            DragLease lease = new DragLease(route, callback, readyToken);
            IBinder.DeathRecipient recipient = () -> releaseLease(route);
            try {
                callback.linkToDeath(recipient, 0);
            } catch (Throwable throwable) {
                sendTerminal(callback, route, readyToken, 16);
                return;
            }
            lease.callbackDeathRecipient = recipient;
            leasesByRoute.put(route, lease);
        }
    }

    public void handleDrop(Route route, DragEvent dropEvent, String readyToken) {
        final DragLease lease;
        synchronized (leaseLock) {
            lease = leasesByRoute.get(route);
            if (lease == null || lease.metadataSent || lease.metadataParseInFlight
                    || !lease.readyToken.equals(readyToken == null ? "" : readyToken)) {
                return;
            }
            lease.metadataParseInFlight = true;
        }

        final ClipData clip = dropEvent.getClipData();
        final ClipDescription description = dropEvent.getClipDescription();
        DragAndDropPermissions permissions = takeTransientGrant(dropEvent);
        if (permissions == null) {
            failLease(lease, 9);
            return;
        }
        synchronized (leaseLock) {
            if (lease.released || leasesByRoute.get(route) != lease
                    || !lease.metadataParseInFlight) {
                permissions.release();
                return;
            }
            lease.permissions = permissions;
        }

        final Future<?> future;
        try {
            future = providerExecutor.submit(() -> {
                MetadataResult result = parseMetadata(clip, description);
                mainHandler.post(() -> finishMetadataParse(lease, result));
            });
        } catch (Throwable throwable) {
            failLease(lease, 13);
            return;
        }
        synchronized (leaseLock) {
            if (lease.released || leasesByRoute.get(route) != lease
                    || !lease.metadataParseInFlight) {
                future.cancel(true);
                return;
            }
            lease.metadataFuture = future;
        }
        int itemCount = clip != null ? clip.getItemCount() : 1;
        mainHandler.postDelayed(() -> expireMetadataParse(lease),
                MirrorDragOutSession.metadataDeadlineMs(itemCount));
    }

    public void handleDragEnded(Route route) {
        synchronized (leaseLock) {
            DragLease lease = leasesByRoute.get(route);
            if (lease == null || lease.metadataSent || lease.metadataParseInFlight) {
                return;
            }
        }
        releaseLease(route);
    }

    IBinder transferBinder() {
        return transferBinder;
    }

    void shutdown(int status) {
        final ArrayList<Route> routes;
        synchronized (leaseLock) {
            routes = new ArrayList<>(leasesByRoute.keySet());
        }
        for (Route route : routes) {
            failLease(route, status);
        }
        providerExecutor.shutdownNow();
    }

    private static DragAndDropPermissions takeTransientGrant(DragEvent dropEvent) {
        try {
            Method obtain = DragAndDropPermissions.class.getDeclaredMethod("obtain", DragEvent.class);
            obtain.setAccessible(true);
            DragAndDropPermissions permissions =
                    (DragAndDropPermissions) obtain.invoke(null, dropEvent);
            if (permissions == null) {
                return null;
            }
            Method takeTransient =
                    DragAndDropPermissions.class.getDeclaredMethod("takeTransient");
            takeTransient.setAccessible(true);
            Object result = takeTransient.invoke(permissions);
            return Boolean.TRUE.equals(result) ? permissions : null;
        } catch (Throwable throwable) {
            return null;
        }
    }

    private void finishMetadataParse(DragLease lease, MetadataResult result) {
        boolean success = result.status == 1;
        synchronized (leaseLock) {
            if (lease.released || leasesByRoute.get(lease.route) != lease
                    || !lease.metadataParseInFlight) {
                return;
            }
            lease.metadataParseInFlight = false;
            lease.metadataFuture = null;
            if (success) {
                lease.metadataSent = true;
                lease.leaseId = UUID.randomUUID().toString();
                lease.orderedUris.addAll(result.orderedUris);
                lease.metadata.addAll(result.metadata);
                lease.expiresAtMs = SystemClock.uptimeMillis() + METADATA_LEASE_MAX_AGE_MS;
            }
        }
        if (!success) {
            failLease(lease, result.status);
            return;
        }
        mainHandler.postDelayed(() -> expireLease(lease.route), METADATA_LEASE_MAX_AGE_MS);
        sendMetadata(lease);
    }

    private void expireMetadataParse(DragLease lease) {
        synchronized (leaseLock) {
            if (lease.released || leasesByRoute.get(lease.route) != lease
                    || !lease.metadataParseInFlight) {
                return;
            }
        }
        failLease(lease, 11);
    }

    private MetadataResult parseMetadata(ClipData clip, ClipDescription description) {
        if (clip == null || description == null || clip.getItemCount() <= 0) {
            return MetadataResult.failure(8);
        }
        if (clip.getItemCount() > 256) {
            return MetadataResult.failure(8);
        }

        long startedAt = SystemClock.uptimeMillis();
        ArrayList<Uri> uris = new ArrayList<>(clip.getItemCount());
        ArrayList<Metadata> metadata = new ArrayList<>(clip.getItemCount());
        for (int index = 0; index < clip.getItemCount(); index++) {
            ClipData.Item item = clip.getItemAt(index);
            Uri uri = item.getUri();
            if (uri == null) {
                return MetadataResult.failure(8);
            }

            String displayName = null;
            long size = -1L;
            try {
                try (Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null)) {
                    if (cursor == null || !cursor.moveToFirst()) {
                        return MetadataResult.failure(10);
                    }
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIndex < 0 || cursor.isNull(nameIndex)) {
                        return MetadataResult.failure(10);
                    }
                    displayName = sanitizeDisplayName(cursor.getString(nameIndex));
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        long value = cursor.getLong(sizeIndex);
                        if (value >= 0L) {
                            if (value > 1099511627776L) {
                                return MetadataResult.failure(10);
                            }
                            size = value;
                        }
                    }
                }
            } catch (Throwable cause) {
                return MetadataResult.failure(13);
            }
            if (TextUtils.isEmpty(displayName)) {
                return MetadataResult.failure(10);
            }

            String mimeType;
            try {
                mimeType = sanitizeMimeType(context.getContentResolver().getType(uri));
            } catch (Throwable cause) {
                return MetadataResult.failure(13);
            }
            if (mimeType.isEmpty() && description.getMimeTypeCount() > 0) {
                mimeType = sanitizeMimeType(description.getMimeType(0));
            }
            if (mimeType.isEmpty()) {
                return MetadataResult.failure(10);
            }
            uris.add(uri);
            metadata.add(new Metadata(index, displayName, mimeType, size));
        }
        long elapsedMs = SystemClock.uptimeMillis() - startedAt;
        Log.i(METADATA_LOG_TAG, "dragout metadata parsed items=" + metadata.size()
                + " elapsedMs=" + elapsedMs
                + " budgetMs=" + MirrorDragOutSession.metadataDeadlineMs(metadata.size()));
        return MetadataResult.success(uris, metadata);
    }

    private static String sanitizeDisplayName(String value) {
        String result = (value == null ? "" : value)
                .replace('/', '_').replace('\\', '_').replace('\u0000', '_').trim();
        return MirrorImeProtocol.utf8Length(result) <= 4096
                ? result : "";
    }

    private static String sanitizeMimeType(String value) {
        String result = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return result.indexOf('\u0000') < 0 && result.indexOf('\n') < 0 && result.indexOf('\r') < 0
                && MirrorImeProtocol.utf8Length(result) <= 512
                ? result : "";
    }

    private void sendMetadata(DragLease lease) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                MirrorImeProtocol.writeDragRoute(data, lease.route);
                data.writeString(lease.readyToken);
                data.writeString(lease.leaseId);
                data.writeInt(lease.metadata.size());
                for (Metadata item : lease.metadata) {
                    data.writeInt(item.itemIndex);
                    data.writeString(item.displayName);
                    data.writeString(item.mimeType);
                    data.writeLong(item.size);
                }
                data.writeStrongBinder(transferBinder);
                if (!lease.callback.transact(17, data, reply, 0)) {
                    failLease(lease.route, 20);
                    return;
                }
                if (reply.readInt() != 1) {
                    failLease(lease.route, 4);
                }
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable throwable) {
            failLease(lease.route, 20);
        }
    }

    private void sendTerminal(IBinder callback, Route route, String readyToken, int status) {
        if (callback == null || route == null) {
            return;
        }
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                MirrorImeProtocol.writeDragRoute(data, route);
                data.writeString(readyToken == null ? "" : readyToken);
                data.writeInt(MirrorDragOutSession.normalizeStatus(status));
                callback.transact(18, data, reply, 0);
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable ignored) {
        }
    }

    private void failLease(Route route, int status) {
        DragLease lease = releaseLease(route);
        if (lease != null) {
            sendTerminal(lease.callback, lease.route, lease.readyToken, status);
        }
    }

    private void failLease(DragLease lease, int status) {
        DragLease failed = releaseLease(lease.route, lease);
        if (failed != null) {
            sendTerminal(failed.callback, failed.route, failed.readyToken, status);
        }
    }

    private void expireLease(Route route) {
        synchronized (leaseLock) {
            DragLease lease = leasesByRoute.get(route);
            if (lease == null || lease.expiresAtMs <= 0L
                    || SystemClock.uptimeMillis() < lease.expiresAtMs) {
                return;
            }
        }
        failLease(route, 11);
    }

    private DragLease releaseLease(Route route) {
        return releaseLease(route, null);
    }

    private DragLease releaseLease(Route route, DragLease expected) {
        DragLease lease;
        synchronized (leaseLock) {
            lease = leasesByRoute.get(route);
            if (lease == null || lease.released || (expected != null && lease != expected)) {
                return null;
            }
            leasesByRoute.remove(route);
            lease.released = true;
        }
        if (lease.metadataFuture != null) {
            lease.metadataFuture.cancel(true);
            lease.metadataFuture = null;
        }
        closeTransfersAsync(new ArrayList<>(lease.transfersByRequestId.values()));
        lease.transfersByRequestId.clear();
        lease.orderedUris.clear();
        lease.metadata.clear();
        if (lease.callbackDeathRecipient != null) {
            try {
                lease.callback.unlinkToDeath(lease.callbackDeathRecipient, 0);
            } catch (Throwable ignored) {
            }
            lease.callbackDeathRecipient = null;
        }
        if (lease.permissions != null) {
            try {
                lease.permissions.release();
            } catch (Throwable ignored) {
            }
            lease.permissions = null;
        }
        return lease;
    }

    private boolean routeAndLeaseMatch(DragLease lease, Route route, String readyToken,
            String leaseId) {
        return lease != null && !lease.released && lease.route.equals(route)
                && lease.readyToken.equals(readyToken == null ? "" : readyToken)
                && lease.leaseId.equals(leaseId == null ? "" : leaseId)
                && lease.metadataSent;
    }

    private TransferReply startTransfer(Route route, String readyToken, String leaseId,
            long requestId, int itemIndex, long offset, int maxBytes) {
        if (requestId == 0L || offset != 0L || itemIndex < 0 || maxBytes <= 0
                || maxBytes > 262144) {
            return TransferReply.failed(20);
        }
        final DragLease lease;
        final TransferState state;
        synchronized (leaseLock) {
            lease = leasesByRoute.get(route);
            if (!routeAndLeaseMatch(lease, route, readyToken, leaseId)
                    || itemIndex >= lease.orderedUris.size()) {
                return TransferReply.failed(4);
            }
            TransferState existing = lease.transfersByRequestId.get(requestId);
            if (existing != null) {
                return existing.itemIndex == itemIndex
                        ? TransferReply.duplicate(existing.nextOffset)
                        : TransferReply.failed(20);
            }
            state = new TransferState(requestId, itemIndex, lease.orderedUris.get(itemIndex),
                    lease.metadata.get(itemIndex));
            lease.transfersByRequestId.put(requestId, state);
        }
        return runProviderOperation(lease, state, () -> state.openAndRead(maxBytes));
    }

    private TransferReply acknowledgeTransfer(Route route, String readyToken, String leaseId,
            long requestId, int itemIndex, long offset, int maxBytes) {
        if (requestId == 0L || itemIndex < 0 || offset < 0L || maxBytes <= 0
                || maxBytes > 262144) {
            return TransferReply.failed(20);
        }
        final DragLease lease;
        final TransferState state;
        synchronized (leaseLock) {
            lease = leasesByRoute.get(route);
            if (!routeAndLeaseMatch(lease, route, readyToken, leaseId)) {
                return TransferReply.failed(4);
            }
            state = lease.transfersByRequestId.get(requestId);
            if (state == null || state.itemIndex != itemIndex) {
                return TransferReply.failed(4);
            }
        }
        return runProviderOperation(lease, state, () -> state.acknowledgeAndRead(offset, maxBytes));
    }

    /**
     * Runs one provider operation on the worker pool and waits for it with a
     * timeout; a timeout or failure closes the transfer and fails the whole route.
     */
    private TransferReply runProviderOperation(
            DragLease lease,
            TransferState state,
            Callable<TransferReply> operation) {
        final Future<TransferReply> future;
        try {
            future = providerExecutor.submit(operation);
        } catch (Throwable throwable) {
            failLease(lease.route, 13);
            return TransferReply.failed(13);
        }
        try {
            TransferReply reply = future.get(5000L, TimeUnit.MILLISECONDS);
            if (reply.kind == TransferReply.FAILED) {
                failLease(lease.route, reply.status);
            } else if (reply.kind == TransferReply.CHUNK) {
                scheduleTransferTimeout(lease.route, state);
            }
            return reply;
        } catch (TimeoutException timeout) {
            future.cancel(true);
            closeTransfersAsync(new ArrayList<>(Arrays.asList(state)));
            failLease(lease.route, 14);
            return TransferReply.failed(14);
        } catch (Throwable throwable) {
            future.cancel(true);
            state.close();
            failLease(lease.route, 13);
            return TransferReply.failed(13);
        }
    }

    private static void closeTransfersAsync(ArrayList<TransferState> states) {
        if (states.isEmpty()) {
            return;
        }
        Thread thread = new Thread(() -> {
            for (TransferState state : states) {
                state.close();
            }
        }, "dravetix-drag-provider");
        thread.setDaemon(true);
        thread.start();
    }

    private void scheduleTransferTimeout(Route route, TransferState state) {
        synchronized (state) {
            final long generation = ++state.timeoutGeneration;
            if (state.timeoutTask != null) {
                mainHandler.removeCallbacks(state.timeoutTask);
            }
            Runnable timeout = () -> {
                synchronized (state) {
                    if (state.closed || state.timeoutGeneration != generation
                            || !state.waitingForAck) {
                        return;
                    }
                }
                failLease(route, 14);
            };
            state.timeoutTask = timeout;
            mainHandler.postDelayed(timeout, 5000L);
        }
    }

    private void writeTransferReply(Parcel reply, TransferReply transfer) {
        reply.writeInt(transfer.kind);
        reply.writeInt(transfer.status);
        reply.writeLong(transfer.offset);
        reply.writeInt(transfer.isFinal ? 1 : 0);
        reply.writeByteArray(transfer.bytes);
        reply.writeByteArray(transfer.sha256);
        reply.writeLong(transfer.totalSize);
    }

    private boolean isTrustedTransferCaller() {
        int callingUid = Binder.getCallingUid();
        if (callingUid == android.os.Process.myUid()) return true;
        // Other callers must hold DUMP; route and lease tokens are then checked per call.
        return context.checkCallingPermission(Manifest.permission.DUMP)
                == PackageManager.PERMISSION_GRANTED;
    }

    private final class TransferBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (!isTrustedTransferCaller()) {
                return false;
            }
            try {
                Route route = MirrorImeProtocol.readDragRoute(data);
                String readyToken = data.readString();
                String leaseId = data.readString();
                if (route == null || !MirrorImeProtocol.isBoundedOpaque(readyToken, 256, false)
                        || !MirrorImeProtocol.isBoundedOpaque(leaseId, 256, false)) {
                    writeTransferReply(reply, TransferReply.failed(3));
                    return true;
                }
                switch (code) {
                    case 19: {
                        // Start reading an item.
                        long requestId = data.readLong();
                        int itemIndex = data.readInt();
                        long offset = data.readLong();
                        int maxBytes = data.readInt();
                        writeTransferReply(reply, startTransfer(route, readyToken, leaseId,
                                requestId, itemIndex, offset, maxBytes));
                        return true;
                    }
                    case 20: {
                        // Acknowledge a chunk and read the next one.
                        long requestId = data.readLong();
                        int itemIndex = data.readInt();
                        long offset = data.readLong();
                        int maxBytes = data.readInt();
                        writeTransferReply(reply, acknowledgeTransfer(route, readyToken, leaseId,
                                requestId, itemIndex, offset, maxBytes));
                        return true;
                    }
                    case 21: {
                        // Receiver reports failure; release the lease.
                        MirrorDragOutSession.normalizeStatus(data.readInt());
                        synchronized (leaseLock) {
                            DragLease lease = leasesByRoute.get(route);
                            if (!routeAndLeaseMatch(lease, route, readyToken, leaseId)) {
                                writeTransferReply(reply,
                                        TransferReply.failed(4));
                                return true;
                            }
                        }
                        releaseLease(route);
                        writeTransferReply(reply, TransferReply.done(new byte[0], 0L));
                        return true;
                    }
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } catch (Throwable throwable) {
                writeTransferReply(reply, TransferReply.failed(20));
                return true;
            }
        }

    }

    private static final class TransferReply {
        static final int CHUNK = 1;
        static final int DONE = 2;
        static final int FAILED = 3;
        static final int DUPLICATE = 4;

        final int kind;
        final int status;
        final long offset;
        final boolean isFinal;
        final byte[] bytes;
        final byte[] sha256;
        final long totalSize;

        TransferReply(int kind, int status, long offset, boolean isFinal, byte[] bytes,
                byte[] sha256, long totalSize) {
            this.kind = kind;
            this.status = status;
            this.offset = offset;
            this.isFinal = isFinal;
            this.bytes = bytes == null ? new byte[0] : bytes;
            this.sha256 = sha256 == null ? new byte[0] : sha256;
            this.totalSize = totalSize;
        }

        static TransferReply chunk(long offset, byte[] bytes, boolean isFinal) {
            return new TransferReply(CHUNK, 1, offset,
                    isFinal, bytes, null, -1L);
        }

        static TransferReply done(byte[] sha256, long totalSize) {
            return new TransferReply(DONE, 1, totalSize, true,
                    null, sha256, totalSize);
        }

        static TransferReply failed(int status) {
            return new TransferReply(FAILED,
                    MirrorDragOutSession.normalizeStatus(status), 0L, false, null, null, -1L);
        }

        static TransferReply duplicate(long confirmedOffset) {
            return new TransferReply(DUPLICATE, 1,
                    confirmedOffset, false, null, null, -1L);
        }
    }

    private static final class MetadataResult {
        final int status;
        final ArrayList<Uri> orderedUris;
        final ArrayList<Metadata> metadata;

        MetadataResult(int status, ArrayList<Uri> orderedUris, ArrayList<Metadata> metadata) {
            this.status = status;
            this.orderedUris = orderedUris;
            this.metadata = metadata;
        }

        static MetadataResult success(ArrayList<Uri> uris, ArrayList<Metadata> metadata) {
            return new MetadataResult(1, uris, metadata);
        }

        static MetadataResult failure(int status) {
            return new MetadataResult(status, new ArrayList<>(), new ArrayList<>());
        }
    }

    private static final class DragLease {
        final Route route;
        final IBinder callback;
        final String readyToken;
        final ArrayList<Uri> orderedUris = new ArrayList<>();
        final ArrayList<Metadata> metadata = new ArrayList<>();
        final ArrayMap<Long, TransferState> transfersByRequestId = new ArrayMap<>();
        DragAndDropPermissions permissions;
        IBinder.DeathRecipient callbackDeathRecipient;
        Future<?> metadataFuture;
        boolean metadataParseInFlight;
        boolean metadataSent;
        boolean released;
        String leaseId = "";
        long expiresAtMs;

        DragLease(Route route, IBinder callback, String readyToken) {
            this.route = route;
            this.callback = callback;
            this.readyToken = readyToken == null ? "" : readyToken;
        }
    }

    private final class TransferState {
        final long requestId;
        final int itemIndex;
        final Uri uri;
        final Metadata metadata;
        final MessageDigest digest;
        InputStream input;
        long nextOffset;
        long lastAcknowledgedOffset = -1L;
        boolean waitingForAck;
        boolean reachedEof;
        boolean closed;
        byte[] finalHash = new byte[0];
        long timeoutGeneration;
        Runnable timeoutTask;

        TransferState(long requestId, int itemIndex, Uri uri, Metadata metadata) {
            this.requestId = requestId;
            this.itemIndex = itemIndex;
            this.uri = uri;
            this.metadata = metadata;
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (Throwable throwable) {
                throw new IllegalStateException(throwable);
            }
        }

        synchronized TransferReply openAndRead(int maxBytes) {
            if (closed || input != null || nextOffset != 0L) {
                return TransferReply.failed(20);
            }
            try {
                ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                if (descriptor == null) {
                    return TransferReply.failed(13);
                }
                input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                return readNext(maxBytes);
            } catch (Throwable throwable) {
                close();
                return TransferReply.failed(13);
            }
        }

        synchronized TransferReply acknowledgeAndRead(long offset, int maxBytes) {
            if (closed) {
                return TransferReply.failed(4);
            }
            if (offset == lastAcknowledgedOffset) {
                return TransferReply.duplicate(nextOffset);
            }
            if (!waitingForAck || offset != nextOffset) {
                return TransferReply.failed(20);
            }
            waitingForAck = false;
            lastAcknowledgedOffset = offset;
            timeoutGeneration++;
            if (reachedEof) {
                byte[] digestValue = finalHash;
                long totalSize = nextOffset;
                close();
                return TransferReply.done(digestValue, totalSize);
            }
            return readNext(maxBytes);
        }

        private TransferReply readNext(int maxBytes) {
            int effectiveMax = Math.min(maxBytes, 262144);
            byte[] buffer = new byte[effectiveMax];
            int count;
            try {
                count = input.read(buffer, 0, effectiveMax);
            } catch (Throwable throwable) {
                close();
                return TransferReply.failed(13);
            }
            if (count < 0) {
                reachedEof = true;
                finalHash = digest.digest();
                long totalSize = nextOffset;
                close();
                return TransferReply.done(finalHash, totalSize);
            }
            if (count == 0) {
                close();
                return TransferReply.failed(13);
            }
            digest.update(buffer, 0, count);
            byte[] chunk = count == buffer.length ? buffer : Arrays.copyOf(buffer, count);
            long offset = nextOffset;
            if (nextOffset > 1099511627776L - count) {
                close();
                return TransferReply.failed(13);
            }
            nextOffset += count;
            waitingForAck = true;
            boolean eof = metadata.size >= 0L && nextOffset == metadata.size;
            if (metadata.size >= 0L && nextOffset > metadata.size) {
                close();
                return TransferReply.failed(13);
            }
            if (eof) {
                reachedEof = true;
                finalHash = digest.digest();
            }
            return TransferReply.chunk(offset, chunk, eof);
        }

        synchronized void close() {
            if (closed) return;
            closed = true;
            waitingForAck = false;
            timeoutGeneration++;
            if (timeoutTask != null) {
                mainHandler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable ignored) {
                }
                input = null;
            }
        }
    }
}
