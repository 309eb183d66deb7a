/*
 * Keeps one bridge binder per session token and sends files to them through raw Binder
 * transactions. attach registers or replaces a session's binder, links to its death so that a dead
 * binder drops out, and acknowledges the server; passing a null binder clears the session.
 * saveFile picks candidate bridges for a display and tries them in order until one reports
 * success. All map access happens under LOCK, while the transactions themselves run outside it.
 */
package com.mirotra.andfiles.helper;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AndroidFileSaveBridgeStore {
    private static final Object LOCK = new Object();
    /**
     * Insertion order sets the order candidates are tried in; a replaced session is removed and
     * re-put, so it moves to the end.
     */
    private static final Map<String, BridgeRecord> bridgeRecordsBySession =
            new LinkedHashMap<String, BridgeRecord>();
    /**
     * One token shared by every acknowledgement, written into each ack transaction.
     */
    private static final IBinder CLIENT_ACK_TOKEN = new Binder();

    private AndroidFileSaveBridgeStore() {
    }

    static void attach(IBinder bridge, String sessionToken, int displayId, boolean videoSession) {
        // Trimming and null-to-empty make " a " and "a" the same session, and a null token the
        // same as "".
        String normalizedSessionToken = normalizeSessionToken(sessionToken);
        if (bridge == null) {
            clearSession(normalizedSessionToken);
            return;
        }

        BridgeRecord nextRecord = new BridgeRecord(bridge, normalizedSessionToken, displayId, videoSession);
        synchronized (LOCK) {
            BridgeRecord currentRecord = bridgeRecordsBySession.get(nextRecord.sessionToken);
            // Replaced only when the binder identity, display or video flag changed; an identical
            // re-attach keeps the existing death link and just acknowledges again.
            if (currentRecord == null
                    || currentRecord.binder != bridge
                    || currentRecord.displayId != nextRecord.displayId
                    || currentRecord.videoSession != nextRecord.videoSession) {
                // The old record is unlinked before the new link, so no stale death recipient
                // stays registered.
                detachLocked(nextRecord.sessionToken);
                try {
                    bridge.linkToDeath(nextRecord, 0);
                } catch (RemoteException e) {
                    Log.w("AndDriveFileSave", "Failed to link bridge binder death: " + e.getMessage());
                    // The ack is skipped, and since the old record was already detached, the
                    // session is left with no record.
                    return;
                }
                bridgeRecordsBySession.put(nextRecord.sessionToken, nextRecord);
            }
        }
        ackServer(bridge);
    }

    private static void ackServer(IBinder bridge) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeStrongBinder(CLIENT_ACK_TOKEN);
            // Code FIRST_CALL_TRANSACTION + 1 is the acknowledgement, while FIRST_CALL_TRANSACTION
            // itself is the save call; failures are ignored and attach still returns normally.
            bridge.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
        } catch (RemoteException | RuntimeException ignored) {
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    static void clear() {
        synchronized (LOCK) {
            detachAllLocked();
        }
    }

    public static boolean saveFile(
            int displayId,
            String displayName,
            String mimeType,
            long fileSize,
            String batchToken,
            int sourceKind,
            ParcelFileDescriptor source) {
        if (source == null) {
            return false;
        }
        // The list is a snapshot taken under the lock, so transactions here do not hold LOCK.
        List<BridgeRecord> candidates = bridgeRecordsForRequest(displayId);
        for (BridgeRecord bridgeRecord : candidates) {
            if (bridgeRecord.saveFile(displayName, mimeType, fileSize, batchToken, sourceKind, source)) {
                return true;
            }
        }
        return false;
    }

    private static void clearSession(String sessionToken) {
        synchronized (LOCK) {
            detachLocked(normalizeSessionToken(sessionToken));
        }
    }

    private static List<BridgeRecord> bridgeRecordsForRequest(int displayId) {
        // Negative IDs are clamped to 0, the same way BridgeRecord stores its displayId.
        int targetDisplayId = Math.max(0, displayId);
        List<BridgeRecord> displayMatches = new ArrayList<BridgeRecord>();
        List<BridgeRecord> otherVideoMatches = new ArrayList<BridgeRecord>();
        List<BridgeRecord> nonVideoMatches = new ArrayList<BridgeRecord>();
        synchronized (LOCK) {
            for (BridgeRecord bridgeRecord : bridgeRecordsBySession.values()) {
                // Dead binders are skipped even if binderDied has not yet removed them.
                if (bridgeRecord.binder == null || !bridgeRecord.binder.isBinderAlive()) {
                    continue;
                }
                if (bridgeRecord.videoSession) {
                    if (bridgeRecord.displayId == targetDisplayId) {
                        displayMatches.add(bridgeRecord);
                    } else {
                        otherVideoMatches.add(bridgeRecord);
                    }
                } else {
                    nonVideoMatches.add(bridgeRecord);
                }
            }
        }
        // Preference order: video bridges on the target display, then a single video bridge on
        // another display; several video bridges elsewhere yield no candidates, and non-video
        // bridges are used only when no live video bridge exists. Example: target 2, video bridges
        // on 0 and 1, and one non-video bridge gives an empty list, so saveFile returns false.
        if (!displayMatches.isEmpty()) {
            return displayMatches;
        }
        if (otherVideoMatches.size() == 1) {
            return otherVideoMatches;
        }
        if (!otherVideoMatches.isEmpty()) {
            return new ArrayList<BridgeRecord>();
        }
        return nonVideoMatches;
    }

    private static void detachLocked(String sessionToken) {
        BridgeRecord removed = bridgeRecordsBySession.remove(normalizeSessionToken(sessionToken));
        if (removed != null) {
            removed.unlink();
        }
    }

    private static void detachAllLocked() {
        // Every record is unlinked before the map is emptied, so no death recipient outlives its
        // entry.
        for (BridgeRecord bridgeRecord : bridgeRecordsBySession.values()) {
            if (bridgeRecord != null) {
                bridgeRecord.unlink();
            }
        }
        bridgeRecordsBySession.clear();
    }

    private static String normalizeSessionToken(String sessionToken) {
        return sessionToken != null ? sessionToken.trim() : "";
    }

    private static final class BridgeRecord implements IBinder.DeathRecipient {
        final IBinder binder;
        final String sessionToken;
        final int displayId;
        final boolean videoSession;

        BridgeRecord(IBinder binder, String sessionToken, int displayId, boolean videoSession) {
            this.binder = binder;
            this.sessionToken = normalizeSessionToken(sessionToken);
            // Stored clamped, so a negative display is recorded as 0 and matches a request for
            // display 0.
            this.displayId = Math.max(0, displayId);
            this.videoSession = videoSession;
        }

        boolean saveFile(
                String displayName,
                String mimeType,
                long fileSize,
                String batchToken,
                int sourceKind,
                ParcelFileDescriptor source) {
            if (binder == null || !binder.isBinderAlive()) {
                return false;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The write order must match what the bridge reads: name, MIME type, size, batch
                // token, source kind, then the descriptor.
                data.writeString(AndroidFileSaveProtocol.sanitizeDisplayName(displayName));
                data.writeString(AndroidFileSaveProtocol.sanitizeMimeType(mimeType));
                data.writeLong(fileSize);
                // Protocol 2: the batch the file belongs to and where it was shared from.
                data.writeString(batchToken);
                data.writeInt(sourceKind);
                // Flags 0 writes the descriptor without closing it, so the caller still owns
                // source.
                source.writeToParcel(data, 0);
                boolean transacted = binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                // Success needs both a delivered transaction and a non-zero int in the reply.
                return transacted && reply.readInt() != 0;
            } catch (RemoteException | RuntimeException ignored) {
                return false;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        void unlink() {
            try {
                // unlinkToDeath may throw a RuntimeException when the recipient is no longer
                // linked, which is ignored.
                binder.unlinkToDeath(this, 0);
            } catch (RuntimeException ignored) {
            }
        }

        @Override
        public void binderDied() {
            synchronized (LOCK) {
                BridgeRecord current = bridgeRecordsBySession.get(sessionToken);
                // Removes only if this record is still current, so the death of a replaced binder
                // cannot remove its successor.
                if (current == this) {
                    bridgeRecordsBySession.remove(sessionToken);
                }
            }
        }
    }
}
