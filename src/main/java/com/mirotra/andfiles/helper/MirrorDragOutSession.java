package com.mirotra.andfiles.helper;

import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.DragEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * State for one drag from the mirrored display out to the host, keyed by a Route of session token,
 * display, user and transaction id.
 */
public final class MirrorDragOutSession {
    /**
     * Status codes run from 1 to 20; normalizeStatus maps anything outside that range to
     * STATUS_INTERNAL.
     */
    static final int STATUS_OK = 1;
    static final int STATUS_CAPABILITY_UNAVAILABLE = 2;
    static final int STATUS_ROUTE_MISMATCH = 3;
    static final int STATUS_STALE_TRANSACTION = 4;
    static final int STATUS_NOT_GLOBAL_DRAG = 5;
    static final int STATUS_URI_READ_NOT_ALLOWED = 6;
    static final int STATUS_MIME_UNSUPPORTED = 7;
    static final int STATUS_EMPTY_PAYLOAD = 8;
    static final int STATUS_PERMISSION_DENIED = 9;
    static final int STATUS_METADATA_UNAVAILABLE = 10;
    static final int STATUS_TIMEOUT = 11;
    static final int STATUS_PROMISE_REJECTED = 12;
    static final int STATUS_PROVIDER_READ_FAILED = 13;
    static final int STATUS_BACKPRESSURE_TIMEOUT = 14;
    static final int STATUS_DEVICE_DISCONNECTED = 15;
    static final int STATUS_SESSION_CLOSED = 16;
    static final int STATUS_CANCELLED = 17;
    static final int STATUS_HASH_MISMATCH = 18;
    static final int STATUS_DISK_WRITE_FAILED = 19;
    static final int STATUS_INTERNAL = 20;
    static final int MAX_ITEMS = 256;
    /**
     * 1024^4 bytes, so one item can be up to 1 TiB; the long literal stops int overflow.
     */
    static final long MAX_ITEM_BYTES = 1024L * 1024L * 1024L * 1024L;
    static final int MAX_CHUNK_BYTES = 256 * 1024;
    static final int MAX_WIRE_ENVELOPE_BYTES = 512 * 1024;
    static final int MAX_SESSION_TOKEN_BYTES = 256;
    static final int MAX_LEASE_ID_BYTES = 256;
    static final int MAX_READY_TOKEN_BYTES = 256;
    static final int MAX_DISPLAY_NAME_BYTES = 4096;
    static final int MAX_MIME_TYPE_BYTES = 512;
    static final long READY_DEADLINE_MS = 350L;
    static final long READY_HARD_CAP_MS = 600L;
    static final long METADATA_DEADLINE_MS = 2000L;
    static final long METADATA_DEADLINE_PER_ITEM_MS = 1000L;
    static final long METADATA_DEADLINE_MAX_MS = 6000L;
    static final long CHUNK_IDLE_TIMEOUT_MS = 5000L;
    static final long HANDOFF_ACK_DEADLINE_MS = 750L;
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    static final long LEASE_MAX_AGE_MS = 10L * 60L * 1000L;
    static final int START_ITEM_COUNT_UNKNOWN = -1;
    static final int START_PERMISSION_FLAGS_UNKNOWN = -1;
    static final float CATCHER_ALPHA = 0.10f;
    static final int CATCHER_SIZE_DP = 3;

    final Route route;
    final long armedAtMs;
    State state;
    String readyToken;
    String leaseId;
    int terminalStatus;
    List<Metadata> metadata;
    Rect catcherRectDp;
    int catcherBottomInsetDp;
    boolean ordinaryPointerFrozen;
    boolean pointerReleased;
    boolean dragLeaseReleased;
    boolean terminalSent;
    IBinder dragTransferBinder;
    IBinder.DeathRecipient dragTransferDeathRecipient;
    final Map<Long, TransferRequest> transfersByRequestId = new HashMap<>();

    MirrorDragOutSession(String sessionToken, int displayId, int userId, long transactionId) {
        route = new Route(sessionToken, displayId, userId, transactionId);
        state = State.ARMING;
        // Empty tokens never match, because readyTokenMatches and leaseMatches reject an empty
        // stored value.
        readyToken = "";
        leaseId = "";
        metadata = new ArrayList<>();
        // Uses uptime, which does not jump when the wall clock is changed.
        armedAtMs = SystemClock.uptimeMillis();
    }

    String sessionToken() {
        return route.sessionToken;
    }

    int displayId() {
        return route.displayId;
    }

    int userId() {
        return route.userId;
    }

    long transactionId() {
        return route.transactionId;
    }

    boolean routeMatches(String sessionToken, int displayId, int userId, long transactionId) {
        return route.equals(new Route(sessionToken, displayId, userId, transactionId));
    }

    boolean readyTokenMatches(String token) {
        // A null argument is compared as empty, so it can never match a token that has been set.
        return !readyToken.isEmpty() && readyToken.equals(token == null ? "" : token);
    }

    boolean leaseMatches(String requestedLeaseId) {
        return !leaseId.isEmpty() && leaseId.equals(requestedLeaseId == null ? "" : requestedLeaseId);
    }

    boolean isTerminal() {
        return state == State.COMPLETED
                || state == State.CANCELLED
                || state == State.FAILED;
    }

    /**
     * True only when the list slot at that index holds the item with the same index, so the list
     * must be kept in item order with no gaps.
     */
    boolean hasMetadataItem(int itemIndex) {
        return itemIndex >= 0
                && itemIndex < metadata.size()
                && metadata.get(itemIndex).itemIndex == itemIndex;
    }

    /**
     * The first terminal status wins; later calls return it and leave the state unchanged.
     */
    int markTerminal(int status) {
        if (isTerminal()) {
            return terminalStatus;
        }
        terminalStatus = normalizeStatus(status);
        state = terminalStatus == STATUS_OK
                ? State.COMPLETED
                : terminalStatus == STATUS_CANCELLED
                        ? State.CANCELLED
                        : State.FAILED;
        return terminalStatus;
    }

    static long metadataDeadlineMs(int itemCount) {
        // itemCount is clamped to 1..MAX_ITEMS, so START_ITEM_COUNT_UNKNOWN (-1) is treated as 1
        // item.
        int safeCount = Math.max(1, Math.min(MAX_ITEMS, itemCount));
        long deadline = METADATA_DEADLINE_MS
                + ((long) (safeCount - 1) * METADATA_DEADLINE_PER_ITEM_MS);
        // Example: 3 items give 2000 + 2*1000 = 4000 ms; 5 or more items are capped at 6000 ms.
        return Math.min(METADATA_DEADLINE_MAX_MS, deadline);
    }

    static long nextTransactionId(long previous) {
        // Shifting uptime left 16 bits leaves room for 65536 ids per millisecond; if the result is
        // not above previous, it falls back to previous + 1.
        long next = Math.max(1L, SystemClock.uptimeMillis() << 16);
        if (next <= previous) {
            // At Long.MAX_VALUE it wraps to 1, never 0, because Route.isValid rejects transaction
            // id 0.
            next = previous == Long.MAX_VALUE ? 1L : previous + 1L;
        }
        return next;
    }

    public static Validation validateDragStarted(DragEvent event) {
        if (event == null) {
            return Validation.reject(STATUS_EMPTY_PAYLOAD);
        }
        if (!hasSupportedMime(event.getClipDescription())) {
            return Validation.reject(STATUS_MIME_UNSUPPORTED);
        }
        return Validation.accept();
    }

    public static Validation validateDrop(DragEvent event) {
        if (event == null) {
            return Validation.reject(STATUS_EMPTY_PAYLOAD);
        }
        if (!hasSupportedMime(event.getClipDescription())) {
            return Validation.reject(STATUS_MIME_UNSUPPORTED);
        }
        ClipData clip = event.getClipData();
        // Empty clips and clips with more than 256 items are both reported as an empty payload.
        if (clip == null || clip.getItemCount() <= 0 || clip.getItemCount() > MAX_ITEMS) {
            return Validation.reject(STATUS_EMPTY_PAYLOAD);
        }
        for (int index = 0; index < clip.getItemCount(); index++) {
            ClipData.Item item = clip.getItemAt(index);
            Uri uri = item != null ? item.getUri() : null;
            // Every item must carry a URI that has a scheme; one bad item rejects the whole drop.
            if (uri == null || uri.getScheme() == null || uri.getScheme().trim().isEmpty()) {
                return Validation.reject(STATUS_EMPTY_PAYLOAD);
            }
        }
        return Validation.accept();
    }

    static boolean hasSupportedMime(ClipDescription description) {
        if (description == null || description.getMimeTypeCount() == 0) {
            return false;
        }
        for (int index = 0; index < description.getMimeTypeCount(); index++) {
            String mimeType = description.getMimeType(index);
            if (mimeType == null) {
                continue;
            }
            String normalized = mimeType.trim().toLowerCase(Locale.US);
            // Accepts the wildcard type or any of the top-level media types listed here; the check
            // is case- and whitespace-insensitive.
            if (normalized.equals("*/*")
                    || normalized.startsWith("image/")
                    || normalized.startsWith("video/")
                    || normalized.startsWith("audio/")
                    || normalized.startsWith("text/")
                    || normalized.startsWith("application/")) {
                return true;
            }
        }
        return false;
    }

    static int normalizeStatus(int status) {
        return status < STATUS_OK || status > STATUS_INTERNAL ? STATUS_INTERNAL : status;
    }

    enum State {
        ARMING,
        CATCHER_READY,
        ANDROID_DRAG_LIVE,
        HANDOFF_PENDING,
        DROP_PENDING,
        AWAITING_MAC_DROP,
        TRANSFERRING,
        COMPLETED,
        CANCELLED,
        FAILED
    }

    public static final class Route {
        final String sessionToken;
        final int displayId;
        final int userId;
        final long transactionId;

        public Route(String sessionToken, int displayId, int userId, long transactionId) {
            // The token is trimmed and null becomes empty, so equals and hashCode never see null.
            this.sessionToken = sessionToken != null ? sessionToken.trim() : "";
            this.displayId = displayId;
            this.userId = userId;
            this.transactionId = transactionId;
        }

        boolean isValid() {
            return !sessionToken.isEmpty()
                    && displayId > 0
                    && userId >= 0
                    && transactionId != 0L;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Route)) return false;
            Route route = (Route) other;
            return displayId == route.displayId
                    && userId == route.userId
                    && transactionId == route.transactionId
                    && sessionToken.equals(route.sessionToken);
        }

        @Override
        public int hashCode() {
            int result = sessionToken.hashCode();
            result = 31 * result + displayId;
            result = 31 * result + userId;
            result = 31 * result + (int) (transactionId ^ (transactionId >>> 32));
            return result;
        }
    }

    static final class Metadata {
        final int itemIndex;
        final String displayName;
        final String mimeType;
        final long size;

        Metadata(int itemIndex, String displayName, String mimeType, long size) {
            this.itemIndex = itemIndex;
            this.displayName = displayName != null ? displayName : "";
            this.mimeType = mimeType != null ? mimeType : "";
            this.size = size;
        }
    }

    static final class TransferRequest {
        final long requestId;
        final int itemIndex;
        long expectedAckOffset;
        /**
         * -1 means no acknowledgement has arrived yet, because offset 0 is a valid ack.
         */
        long lastAcknowledgedOffset = -1L;
        boolean waitingForAck;
        boolean itemDone;

        TransferRequest(long requestId, int itemIndex) {
            this.requestId = requestId;
            this.itemIndex = itemIndex;
        }
    }

    public static final class Validation {
        public final boolean accepted;
        public final int status;

        private Validation(boolean accepted, int status) {
            this.accepted = accepted;
            this.status = status;
        }

        static Validation accept() {
            return new Validation(true, STATUS_OK);
        }

        static Validation reject(int status) {
            return new Validation(false, normalizeStatus(status));
        }
    }
}
