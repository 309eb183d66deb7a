/*
 * Runs the server half of a binder bridge between this mirror session and an input-method client
 * running as some Android user. It publishes its own binder to the desired user and display route
 * with an explicit broadcast, throttled per route by a backoff cursor and rechecked by one
 * scheduled task on a private single-thread executor. A client registers through ServerBinder,
 * gets linked for death and counts as ready only once the server's acknowledgement transaction is
 * handled. Commands go out through sendToClientForUser; status and drag traffic come in through
 * ServerBinder, are checked against the desired route, then reach the Listener.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat;
import com.mirotra.andfiles.helper.ime.ImeBroadcastBackoffCursor;
import com.mirotra.andfiles.helper.ime.ImeRouteKey;
import com.mirotra.andfiles.helper.ime.ImeRouteStateMachine;
import com.mirotra.andfiles.helper.ime.ImeRouteSupervisor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class MirrorImeServerBridge implements AutoCloseable {
    private static final String TAG = "AndDriveMirrorIme";
    /**
     * Each new ImeBroadcastBackoffCursor is built from these two values: the first gap between
     * periodic publications of one route and the cap that gap may grow to.
     */
    private static final long INITIAL_REBROADCAST_INTERVAL_MS = 1_000L;
    private static final long MAX_REBROADCAST_INTERVAL_MS = 30_000L;
    /**
     * Passed to the cursor as the minimum gap between event-driven publications. Also the short
     * retry delay used after a rejected or failed ack, a failed scheduled check, or a ready client
     * that has no status time yet.
     */
    private static final long MIN_EVENT_BROADCAST_INTERVAL_MS = 2_000L;
    /**
     * A ready client whose last ack or accepted status is at least this old counts as stale. For
     * example, a status at 10000 ms is stale from 15000 ms on.
     */
    private static final long CLIENT_STATUS_STALE_INTERVAL_MS = 5_000L;
    /**
     * Minimum gap between two onInputMethodBridgeStale callbacks for the same route key.
     */
    private static final long STALE_NOTIFICATION_INTERVAL_MS = 5_000L;
    /**
     * A skipped-publication log line for the same user, display and generation is repeated at most
     * once per this interval.
     */
    private static final long BRIDGE_LOG_INTERVAL_MS = 15_000L;

    /**
     * Callbacks to the owner. Most of them are made from ServerBinder on the binder thread that
     * delivered the transaction. onDragBridgeUnavailable comes from a client death notice, and
     * status callbacks can also run on the thread calling setPreferredClientUserId.
     */
    interface Listener {
        void onInputMethodStatusUpdated(int userId, @NonNull MirrorImeProtocol.StatusUpdate status);

        void onInputMethodSwitchedAway(int userId);

        void onInputMethodUserClosed(int userId);

        void onInputMethodBridgeStale(int userId, @NonNull String reason);

        void onDragCatcherReady(@NonNull String sessionToken, int displayId, int userId,
                                long transactionId, @NonNull String catcherToken,
                                @Nullable Rect localBounds, int dragAction);

        /**
         * The boolean returned here is written to the metadata transaction's reply as 1 or 0.
         */
        boolean onDragMetadata(@NonNull String sessionToken, int displayId, int userId,
                               long transactionId, @NonNull String catcherToken,
                               @NonNull String mimeType,
                               @NonNull List<MirrorDragOutSession.Metadata> items,
                               @NonNull IBinder writer);

        void onDragEvent(@NonNull String sessionToken, int displayId, int userId,
                         long transactionId, @NonNull String catcherToken,
                         int action, int x, int itemCount, int dragAction);

        void onDragTerminal(@NonNull String sessionToken, int displayId, int userId,
                            long transactionId, @NonNull String catcherToken,
                            int state);

        void onDragBridgeUnavailable(int userId);
    }

    /**
     * Fills the request parcel for one outgoing client transaction. It runs before transact and
     * outside clientLock, so it must only write to the parcel.
     */
    @FunctionalInterface
    private interface ParcelWriter {
        void write(Parcel data);
    }

    /**
     * Per-user client state. After a detach the record stays in the map with its binder and route
     * cleared. It counts as ready only when its binder answers a ping, acknowledged is set and
     * routeKey equals the expected route. Fields other than userId are written under clientLock.
     */
    private static final class ClientRecord {
        final int userId;
        @Nullable IBinder clientBinder;
        @Nullable IBinder.DeathRecipient clientDeathRecipient;
        /**
         * Route key built from the client's own handshake. It is compared by equals against
         * server-side keys.
         */
        @Nullable ImeRouteKey routeKey;
        /**
         * Set only after the client handles the register acknowledgement. Cleared on every
         * re-registration and every detach.
         */
        boolean acknowledged;
        /**
         * uptimeMillis of the last handled ack or accepted status. Zero means none since the last
         * attach.
         */
        long lastStatusAtMs;

        ClientRecord(int userId) {
            this.userId = userId;
        }
    }

    /**
     * Guards the client records, the status cache, the parked-process maps, the backoff and
     * stale-notification maps, and the scheduled-recheck fields.
     */
    private final Object clientLock = new Object();
    private final MirrorSessionIdentity sessionIdentity;
    private final Listener listener;
    private final ScheduledExecutorService bridgeExecutor;
    private final SystemActivityManagerCompat activityManagerCompat;
    /**
     * The one binder put into every broadcast. Clients use it to register, report status and relay
     * drag traffic.
     */
    private final IBinder serverBinder = new ServerBinder();

    /**
     * Fixed for the life of this instance. It is handed to the route supervisor and sent in each
     * broadcast, so a client's handshake names the server instance it is answering.
     */
    private final long serverEpoch = SystemClock.elapsedRealtimeNanos();
    private final Map<Integer, ClientRecord> clientRecordsByUserId = new HashMap<>();
    /**
     * These two maps are kept in step. Each parked process binder has its death recipient stored
     * under the same user id, so the link can be undone later.
     */
    private final Map<Integer, IBinder> parkedProcessByUserId = new HashMap<>();
    private final Map<Integer, IBinder.DeathRecipient> parkedRecipientByUserId = new HashMap<>();
    private final ImeRouteSupervisor routeSupervisor;
    /**
     * One cursor per route key. It is created on the first publication for that key and dropped by
     * resetBroadcastBackoff, by pruning when a sibling route becomes active, or by close.
     */
    private final Map<ImeRouteKey, ImeBroadcastBackoffCursor> broadcastBackoffByRoute =
            new HashMap<>();
    /**
     * uptimeMillis of the last stale notification per route, used by shouldNotifyBridgeStale.
     */
    private final Map<ImeRouteKey, Long> lastStaleNotificationAtByRoute = new HashMap<>();

    /**
     * Set by start and cleared first thing in close. Publishing, scheduling and failure handling
     * all return early while it is false.
     */
    private volatile boolean running;
    private volatile int targetDisplayId;
    /**
     * Stays -1 until setPreferredClientUserId runs. That method clamps negative ids to 0, so the
     * value is negative only before the first call.
     */
    private volatile int preferredClientUserId = -1;
    private volatile boolean imeSwitchingSupported;

    /**
     * At most one recheck is pending at a time. The route and time fields identify it, so a
     * finished task clears them only while they still describe that same task.
     */
    @Nullable
    private ScheduledFuture<?> scheduledRebroadcastFuture;
    @Nullable
    private ImeRouteKey scheduledRebroadcastRoute;
    private long scheduledRebroadcastAtMs;
    /**
     * Identify the route behind the last logged backoff skip. They are volatile because they are
     * read outside any lock for the throttle check.
     */
    private volatile int lastLoggedBroadcastUserId = Integer.MIN_VALUE;
    private volatile int lastLoggedBroadcastDisplayId = Integer.MIN_VALUE;
    private volatile long lastLoggedBroadcastGeneration = Long.MIN_VALUE;
    private volatile long lastLoggedBridgeBroadcastAtMs;

    /**
     * Last status per user as reported by clients or reset on route changes. It is only read and
     * written under clientLock.
     */
    private final Map<Integer, MirrorImeProtocol.StatusUpdate> latestStatusByUserId = new HashMap<>();
    /**
     * The status callers see through latestStatus. It is replaced only when a stored status
     * matches the desired route's user and display, on route change, on reaffirm, and on close. It
     * starts as inactive on display 0.
     */
    private volatile MirrorImeProtocol.StatusUpdate latestPreferredStatus =
            new MirrorImeProtocol.StatusUpdate(false, 0, false, null, null, null);

    /**
     * Only builds state: the executor, the initial target display taken from the session identity,
     * and a route supervisor whose capability flags are fixed for this instance. No broadcast is
     * made here.
     */
    MirrorImeServerBridge(@NonNull Context context,
                          @NonNull MirrorSessionIdentity sessionIdentity,
                          @NonNull Listener listener,
                          boolean canOwnTextInput,
                          boolean canUseClipboardBridge,
                          boolean supportsIme) {
        this.sessionIdentity = sessionIdentity;
        this.listener = listener;
        this.imeSwitchingSupported = supportsIme;
        // A daemon thread does not hold the process open. It is named after the session so its log
        // lines and traces can be told apart.
        this.bridgeExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "anddrive-ime-bridge-" + sessionIdentity.sessionName);
            thread.setDaemon(true);
            return thread;
        });
        activityManagerCompat = SystemActivityManagerCompat.create();
        this.targetDisplayId = sessionIdentity.displayId;
        this.routeSupervisor = new ImeRouteSupervisor(
                sessionIdentity.sessionToken,
                serverEpoch,
                canOwnTextInput,
                canUseClipboardBridge);
    }

    /**
     * Only switches running on. The first publication comes later, from setPreferredClientUserId,
     * setTargetDisplayId or reconcileUserBridge.
     */
    void start() {
        if (running) {
            return;
        }
        running = true;
        Log.i(TAG, "MirrorImeServerBridge started for session=" + sessionIdentity.sessionName
                + " epoch=" + serverEpoch);
    }

    /**
     * The flag is only carried inside broadcasts, so a real change forces an immediate
     * republication for the preferred user through reconcileUserBridge with requestBroadcast set.
     * It does nothing when the value is unchanged, when not running, or before a preferred user
     * exists.
     */
    void updateImeSwitchingSupported(boolean supported) {
        if (imeSwitchingSupported == supported) {
            return;
        }
        imeSwitchingSupported = supported;
        Log.i(TAG, "IME_ROUTE switching-supported flipped session="
                + sessionIdentity.sessionName
                + " supported=" + supported
                + " running=" + running);
        if (!running) {
            return;
        }
        int userId = preferredClientUserId;
        if (userId >= 0) {
            reconcileUserBridge(userId, "ime switching supported changed", true);
        }
    }

    void setPreferredClientUserId(int userId) {
        // Negative ids become 0. A call with -1 therefore targets user 0 and, on the very first
        // call, counts as a change from -1.
        int safeUserId = Math.max(0, userId);
        int previousUserId = preferredClientUserId;
        preferredClientUserId = safeUserId;
        boolean routeChanged = previousUserId != safeUserId;
        // The desired route is updated even while not running, so a later start plus a reaffirming
        // call publishes the right user and display.
        ImeRouteStateMachine route = routeSupervisor.updateDesiredRoute(safeUserId, targetDisplayId);
        if (routeChanged) {
            // A new user gets a cleared, inactive cached status so the previous user's editor
            // state is not reported for it.
            clearCachedStatusForRouteChange(safeUserId, route.key(), "preferred user changed");
        } else {
            // Same user: the exported status is refreshed from the per-user cache, or from an
            // inactive default on the target display.
            latestPreferredStatus = latestStatusForUser(safeUserId);
        }
        Log.i(TAG, "IME_DIAG setPreferredUser session=" + sessionIdentity.sessionName
                + " user=" + safeUserId
                + " previous=" + previousUserId
                + " changed=" + routeChanged
                + " targetDisplay=" + targetDisplayId
                + " running=" + running);
        if (!running) {
            return;
        }
        if (routeChanged) {
            // A new route drops the cursors of its sibling routes and starts its own from scratch,
            // then publishes at once, ignoring backoff.
            pruneBroadcastBackoff(route.key());
            resetBroadcastBackoff(route.key(), "preferred user changed");
            requestBridgeBroadcast(route, "preferred user changed", true);
        } else {
            // A reaffirmed route publishes only if its backoff cursor allows it. Otherwise a
            // recheck is scheduled.
            requestBridgeBroadcast(route, "preferred user reaffirmed", false);
        }
        // Replays the cached status to the listener only if it is active. After a route change the
        // cache was just set inactive, so nothing is sent in that case.
        sendCurrentStatusSnapshotIfNeeded(safeUserId);
    }

    /**
     * Makes the given user's route the desired one without changing preferredClientUserId. It
     * publishes when no ready client serves that route, or always when requestBroadcast is true.
     * The second case bypasses backoff because the same flag is passed on as immediate.
     */
    void reconcileUserBridge(int userId, @NonNull String reason, boolean requestBroadcast) {
        if (!running) {
            return;
        }
        int safeUserId = Math.max(0, userId);
        ImeRouteStateMachine route = routeSupervisor.updateDesiredRoute(safeUserId, targetDisplayId);
        Log.i(TAG, "IME_ROUTE reconcile session=" + sessionIdentity.sessionName
                + " " + route.key().shortLabel()
                + " reason=" + reason
                + " hard=" + requestBroadcast
                + " hasReadyClient=" + hasReadyClientForRoute(route.key()));
        if (!hasReadyClientForRoute(route.key()) || requestBroadcast) {
            requestBridgeBroadcast(route, reason, requestBroadcast);
        }
    }

    void setTargetDisplayId(int displayId) {
        // Negative display ids are clamped to 0. The stored target is kept even while not running
        // or before a preferred user exists; the next setPreferredClientUserId then builds its
        // route from it.
        int safeDisplayId = Math.max(0, displayId);
        int previousDisplayId = targetDisplayId;
        targetDisplayId = safeDisplayId;
        boolean displayChanged = previousDisplayId != safeDisplayId;
        Log.i(TAG, "IME_DIAG setTargetDisplay session=" + sessionIdentity.sessionName
                + " display=" + safeDisplayId
                + " previous=" + previousDisplayId
                + " changed=" + displayChanged
                + " preferredUser=" + preferredClientUserId
                + " running=" + running);
        if (!running) {
            return;
        }
        int userId = preferredClientUserId;
        if (userId < 0) {
            return;
        }
        ImeRouteStateMachine route = routeSupervisor.updateDesiredRoute(
                userId, safeDisplayId);
        // A display change clears the cached status, drops sibling cursors and publishes
        // immediately. An unchanged display publishes only if backoff allows.
        if (displayChanged) {
            clearCachedStatusForRouteChange(userId, route.key(),
                    "target display changed");
            pruneBroadcastBackoff(route.key());
            resetBroadcastBackoff(route.key(), "target display changed");
            requestBridgeBroadcast(route, "target display changed", true);
        } else {
            requestBridgeBroadcast(route, "target display reaffirmed", false);
        }
    }

    /**
     * A plain volatile read with no lock. It may lag a status that is being written at the same
     * moment.
     */
    @NonNull
    MirrorImeProtocol.StatusUpdate latestStatus() {
        return latestPreferredStatus;
    }

    boolean isInputMethodActive() {
        return latestStatus().active;
    }

    /**
     * Transaction 6. A null text is sent as an empty string, so the client always reads a non-null
     * string.
     */
    boolean sendCommitText(@Nullable String text) {
        return sendToClient(6, data -> data.writeString(text == null ? "" : text));
    }

    boolean sendSetClipboard(@Nullable MirrorImeProtocol.ClipboardPayload payload,
            @Nullable String plainText, boolean androidClearClip) {
        // The parcel holds the payload, then the plain text (which may be null), then the clear
        // flag as 1 or 0, in that order.
        return sendToClient(7, data -> {
            MirrorImeProtocol.ClipboardPayload effectivePayload = payload;
            // When a kind-2 payload comes with non-empty plain text, it is replaced by a kind-2
            // payload with an empty body. The text then travels only in the plain-text field.
            if (payload != null
                    && payload.kind == 2
                    && plainText != null && !plainText.isEmpty()) {
                effectivePayload = new MirrorImeProtocol.ClipboardPayload(
                        (byte) 2, new byte[0]);
            }
            MirrorImeProtocol.writeClipboardPayload(data, effectivePayload);
            data.writeString(plainText);
            data.writeInt(androidClearClip ? 1 : 0);
        });
    }

    boolean sendEditorCommand(byte command) {
        // The byte is masked to 0..255 so negative bytes arrive unsigned. For example, (byte)
        // 0xF0, which is -16, is sent as 240.
        return sendToClient(8, data -> data.writeInt(command & 0xff));
    }

    boolean sendImportFiles(@Nullable List<String> remotePaths) {
        // A null or empty list is refused before any client lookup, so it never triggers a
        // republication. The list is copied before it is written.
        if (remotePaths == null || remotePaths.isEmpty()) {
            return false;
        }
        return sendToClient(11, data ->
                data.writeStringList(new ArrayList<>(remotePaths)));
    }

    boolean prepareDragCatcher(int userId, long transactionId) {
        // Transaction id 0 is rejected here, just as isDragRouteValid rejects drag routes whose
        // transaction id is 0.
        if (!running || transactionId == 0L) {
            return false;
        }
        int safeUserId = Math.max(0, userId);
        // The raw userId is used for the lookup, so a negative id finds no record and returns
        // false. The payload still carries the clamped id. The record must also be ready for the
        // current desired route.
        return sendToClientForUser(userId, 13, data -> {
            data.writeLong(transactionId);
            data.writeInt(safeUserId);
        });
    }

    boolean cancelDragCatcher(int userId, long transactionId) {
        // Unlike prepareDragCatcher, this does not check running. After close the record map is
        // empty, so the lookup fails anyway.
        if (transactionId == 0L) {
            return false;
        }
        return sendToClientForUser(userId, 14,
                data -> data.writeLong(transactionId));
    }

    int preferredClientUserId() {
        // Reports 0 before any preferred user has been set.
        return preferredClientUserId >= 0 ? preferredClientUserId : 0;
    }

    boolean hasReadyDragClient() {
        return running && hasReadyClientForRoute(routeSupervisor.desiredRoute());
    }

    /**
     * Clears running first so scheduled checks, publications and failure handlers that race with
     * close return early. The pending recheck is cancelled, the executor is shut down, client and
     * parked death links are removed, the caches are emptied, and the exported status is reset to
     * inactive on the current target display.
     */
    @Override
    public void close() {
        running = false;
        synchronized (clientLock) {
            cancelScheduledRouteCheckLocked();
        }
        bridgeExecutor.shutdownNow();
        detachAllClients();
        routeSupervisor.stop();
        synchronized (clientLock) {
            latestStatusByUserId.clear();
            broadcastBackoffByRoute.clear();
            lastStaleNotificationAtByRoute.clear();
            for (Integer parkedUserId : new ArrayList<>(parkedProcessByUserId.keySet())) {
                unlinkParkedProcessLocked(parkedUserId);
            }
            latestPreferredStatus = new MirrorImeProtocol.StatusUpdate(
                    false, targetDisplayId, false, null, null, null);
        }
    }

    /**
     * A null route is never ready. Otherwise the route's user's record must be alive, acknowledged
     * and keyed to exactly this route.
     */
    private boolean hasReadyClientForRoute(@Nullable ImeRouteKey route) {
        if (route == null) {
            return false;
        }
        synchronized (clientLock) {
            return isClientRecordReadyForRouteLocked(clientRecordsByUserId.get(route.userId), route);
        }
    }

    /**
     * Body of every scheduled recheck, run on the executor. While a ready client's status is
     * fresh, it reschedules itself for the moment that status turns stale and publishes nothing.
     * Otherwise it may send a throttled stale notice and then asks for a backoff-governed
     * publication.
     */
    private void rebroadcastDesiredRouteIfNeeded() {
        if (!running) {
            return;
        }
        ImeRouteKey route = routeSupervisor.desiredRoute();
        if (route == null) {
            return;
        }
        if (hasReadyClientForRoute(route)) {
            // For example, with the last status at 10000 ms and the check running at 12000 ms, the
            // status is fresh, so the next check is set for 15000 ms.
            if (!isClientStatusStaleForRoute(route)) {
                scheduleStatusStaleCheck(route, "client status fresh");
            }
            return;
        }
        // Stale notices are sent only for routes allowed to own text input, and at most once per
        // route every five seconds.
        if (route.canOwnTextInput && shouldNotifyBridgeStale(route)) {
            listener.onInputMethodBridgeStale(route.userId, "missing client");
        }
        requestBridgeBroadcast(routeSupervisor.routeFor(route), "periodic missing client", false);
    }

    /**
     * Returns the route state only when the desired route belongs to this user and the current
     * target display. For any other user it returns null, for example when a non-preferred user's
     * client attaches.
     */
    @Nullable
    private ImeRouteStateMachine currentRouteFor(int userId) {
        ImeRouteKey desired = routeSupervisor.desiredRoute();
        int safeUserId = Math.max(0, userId);
        if (desired == null || desired.userId != safeUserId || desired.displayId != Math.max(0, targetDisplayId)) {
            return null;
        }
        return routeSupervisor.routeFor(desired);
    }

    /**
     * The single place that publishes the bridge. immediate bypasses the cursor's suppression. A
     * suppressed request marks the route as waiting and schedules a recheck at the cursor's next
     * eligible time. After a real publication, the cursor records it and the next recheck is
     * scheduled, which keeps republication going until a client is ready.
     */
    private void requestBridgeBroadcast(@Nullable ImeRouteStateMachine route,
                                        @NonNull String reason,
                                        boolean immediate) {
        if (!running || route == null) {
            return;
        }
        ImeRouteKey key = route.key();
        long nowMs = SystemClock.uptimeMillis();
        ImeBroadcastBackoffCursor backoff;
        synchronized (clientLock) {
            backoff = broadcastBackoffByRoute.get(key);
            if (backoff == null) {
                // Created with the initial interval, the cap and the event minimum. It lives until
                // reset, pruning or close.
                backoff = new ImeBroadcastBackoffCursor(
                        INITIAL_REBROADCAST_INTERVAL_MS,
                        MAX_REBROADCAST_INTERVAL_MS,
                        MIN_EVENT_BROADCAST_INTERVAL_MS);
                broadcastBackoffByRoute.put(key, backoff);
            }
            if (!immediate && backoff.shouldSuppress(nowMs)) {
                route.markBackoffWaiting();
                maybeLogBridgeBroadcastSuppressed(key, reason, nowMs, backoff);
                scheduleRouteRecheck(key, backoff.nextEligibleBroadcastAtMs(nowMs), reason);
                return;
            }
        }
        // The route is marked pending before the broadcast, so its state already reflects the
        // publication by the time a fast client registers back.
        route.markPublishPending();
        broadcastBridgeNow(route, reason);
        long nextMs;
        synchronized (clientLock) {
            // Recorded after the broadcast call whether or not the broadcast succeeded, so a
            // failing broadcast is retried on the backoff schedule rather than in a tight loop.
            backoff.markBroadcast(nowMs, reason, immediate);
            nextMs = backoff.nextEligibleBroadcastAtMs(nowMs);
        }
        scheduleRouteRecheck(key, nextMs, reason);
    }

    /**
     * Drops cursors and stale-notice times for every other route that shares this route's session
     * token, epoch and capability flags. Only the active route's entries are kept. A null route
     * leaves both maps untouched.
     */
    private void pruneBroadcastBackoff(@Nullable ImeRouteKey activeRoute) {
        if (activeRoute == null) {
            return;
        }
        synchronized (clientLock) {
            broadcastBackoffByRoute.entrySet().removeIf(entry -> {
                ImeRouteKey key = entry.getKey();
                return key.serverEpoch == activeRoute.serverEpoch
                        && key.sessionToken.equals(activeRoute.sessionToken)
                        && key.canOwnTextInput == activeRoute.canOwnTextInput
                        && key.canUseClipboardBridge == activeRoute.canUseClipboardBridge
                        && !key.equals(activeRoute);
            });
            lastStaleNotificationAtByRoute.entrySet().removeIf(entry -> {
                ImeRouteKey key = entry.getKey();
                return key.serverEpoch == activeRoute.serverEpoch
                        && key.sessionToken.equals(activeRoute.sessionToken)
                        && key.canOwnTextInput == activeRoute.canOwnTextInput
                        && key.canUseClipboardBridge == activeRoute.canUseClipboardBridge
                        && !key.equals(activeRoute);
            });
        }
    }

    /**
     * Called with clientLock held. Skips are logged once, and again only when the user, display or
     * generation changes or fifteen seconds have passed. The volatile fields let other threads
     * read the last logged route.
     */
    private void maybeLogBridgeBroadcastSuppressed(@NonNull ImeRouteKey key,
                                                   @NonNull String reason,
                                                   long nowMs,
                                                   @NonNull ImeBroadcastBackoffCursor backoff) {
        if (lastLoggedBroadcastUserId == key.userId
                && lastLoggedBroadcastDisplayId == key.displayId
                && lastLoggedBroadcastGeneration == key.generation
                && nowMs - lastLoggedBridgeBroadcastAtMs < BRIDGE_LOG_INTERVAL_MS) {
            return;
        }
        lastLoggedBroadcastUserId = key.userId;
        lastLoggedBroadcastDisplayId = key.displayId;
        lastLoggedBroadcastGeneration = key.generation;
        lastLoggedBridgeBroadcastAtMs = nowMs;
        Log.i(TAG, "IME_BACKOFF skip session=" + sessionIdentity.sessionName
                + " " + key.shortLabel()
                + " reason=" + reason
                + " lastReason=" + backoff.lastReason
                + " nextAllowedInMs=" + Math.max(0L,
                backoff.nextAllowedBroadcastAtMs - nowMs));
    }

    /**
     * Each call takes a fresh register sequence from the route state and sends it with the route
     * key fields. The intent targets one package, and its identifier is derived from the session
     * token; the identifier is part of an intent's identity, so intents for different sessions
     * stay distinct. A failing broadcast is logged and swallowed, and the caller still schedules
     * the next recheck.
     */
    private void broadcastBridgeNow(@NonNull ImeRouteStateMachine route, @NonNull String reason) {
        ImeRouteKey key = route.key();
        long registerSeq = route.nextRegisterSeq();
        Intent intent = new Intent("com.mirotra.andfiles.helper.action.BIND_MIRROR_IME_BRIDGE")
                .setPackage("com.mirotra.andfiles.helper")
                .setIdentifier(MirrorImeProtocol.bridgeIdentifier(sessionIdentity.sessionToken))
                .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_SESSION_TOKEN",
                        sessionIdentity.sessionToken)
                .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_USER_ID", key.userId)
                .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_DISPLAY_ID", key.displayId)
                .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_PROTOCOL_VERSION", 8)
                .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_SERVER_EPOCH", key.serverEpoch)
                .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_GENERATION", key.generation)
                .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_REGISTER_SEQ", registerSeq)
                .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_CAN_OWN_TEXT_INPUT",
                        key.canOwnTextInput)
                .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_CAN_USE_CLIPBOARD_BRIDGE",
                        key.canUseClipboardBridge)
                .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_SWITCHING_SUPPORTED",
                        imeSwitchingSupported)
                .putExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_BRIDGE",
                        MirrorImeBridgeBinderParcel.forSending(serverBinder));
        // Any Throwable is caught so a failure in the broadcast call cannot escape into
        // requestBridgeBroadcast's scheduling, which runs after this returns.
        try {
            Log.i(TAG, "IME_ROUTE broadcast session=" + sessionIdentity.sessionName
                    + " " + key.shortLabel()
                    + " registerSeq=" + registerSeq
                    + " reason=" + reason);
            activityManagerCompat.broadcastIntentToUser(intent, null, true, false, key.userId);
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to broadcast mirror IME bridge for session="
                    + sessionIdentity.sessionName + " user=" + key.userId + ": "
                    + throwable.getMessage());
        }
    }

    /**
     * Removing the cursor makes the next publication for this key build a fresh one from the
     * initial interval. A null key changes nothing but is still logged.
     */
    private void resetBroadcastBackoff(@Nullable ImeRouteKey key, @NonNull String reason) {
        synchronized (clientLock) {
            if (key != null) {
                broadcastBackoffByRoute.remove(key);
            }
        }
        Log.i(TAG, "IME_BACKOFF reset session=" + sessionIdentity.sessionName
                + " " + (key != null ? key.shortLabel() : "route=nil")
                + " reason=" + reason);
    }

    /**
     * Rebuilds a server-style key from the fields the client sent, so it can be checked with
     * isStale and equals against the supervisor's keys.
     */
    @NonNull
    private ImeRouteKey routeKeyForHandshake(@NonNull MirrorImeProtocol.RouteHandshake handshake) {
        return new ImeRouteKey(handshake.sessionToken, handshake.serverEpoch,
                handshake.generation, handshake.userId, handshake.displayId,
                handshake.canOwnTextInput, handshake.canUseClipboardBridge);
    }

    /**
     * Handshakes the supervisor reports as stale are dropped with only a log line. For a current
     * handshake, the record is updated first, then the route is marked attached, then the ack is
     * sent. acknowledgeRegister gives up when the user's record has no live binder.
     */
    private void attachClient(@NonNull MirrorImeProtocol.RouteHandshake handshake,
                              @Nullable IBinder clientBinder) {
        ImeRouteKey key = routeKeyForHandshake(handshake);
        if (routeSupervisor.isStale(key)) {
            Log.w(TAG, "IME_HANDSHAKE register stale session=" + sessionIdentity.sessionName);
            return;
        }
        ImeRouteStateMachine route = routeSupervisor.routeFor(key);
        attachClientRecord(handshake, clientBinder);
        route.markClientAttached();
        acknowledgeRegister(route, handshake);
    }

    /**
     * Called from registration without holding clientLock. A null client binder leaves the record
     * as it was. Re-registering the same binder with the same key only clears acknowledged, so the
     * coming ack confirms it again. Any other binder or key first undoes the old death link and
     * then links the new binder.
     */
    private void attachClientRecord(@NonNull MirrorImeProtocol.RouteHandshake handshake,
                                    @Nullable IBinder clientBinder) {
        int userId = Math.max(0, handshake.userId);
        if (clientBinder == null) {
            return;
        }
        ImeRouteKey key = routeKeyForHandshake(handshake);
        synchronized (clientLock) {
            ClientRecord current = clientRecordsByUserId.get(userId);
            if (current == null) {
                current = new ClientRecord(userId);
                clientRecordsByUserId.put(userId, current);
            }
            if (current.clientBinder == clientBinder && key.equals(current.routeKey)) {
                current.acknowledged = false;
                return;
            }
            detachClientLocked(current);
            ClientRecord finalRecord = current;
            // The recipient captures this exact binder, so a late death notice for a binder that
            // was since replaced is ignored in handleClientBinderDied.
            IBinder.DeathRecipient deathRecipient = () -> handleClientBinderDied(userId, clientBinder);
            try {
                clientBinder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                Log.w(TAG, "Failed to link IME client death for user=" + userId + ": " + e.getMessage());
                // Linking throws when the client process is already gone. The record then stays
                // detached, because detachClientLocked ran above.
                return;
            }
            finalRecord.clientBinder = clientBinder;
            finalRecord.clientDeathRecipient = deathRecipient;
            finalRecord.routeKey = key;
            finalRecord.acknowledged = false;
        }
        Log.i(TAG, "Mirror IME client binder attached for session="
                + sessionIdentity.sessionName + " user=" + userId);
        // Backoff is reset only when this user's route is the desired one on the current target
        // display. Clients of other users attach without touching it.
        ImeRouteStateMachine route = currentRouteFor(userId);
        if (route != null) {
            resetBroadcastBackoff(route.key(), "client attached");
        }
        sendCurrentStatusSnapshotIfNeeded(userId);
    }

    /**
     * Sends transaction 3 back to the client with the handshake echoed, outside clientLock. If the
     * client handles it, the record becomes ready, but only if it was not replaced meanwhile and
     * still carries this route's key, and a stale check is set five seconds out. A refusal or
     * remote failure schedules a retry check two seconds later.
     */
    private void acknowledgeRegister(@NonNull ImeRouteStateMachine route,
                                     @NonNull MirrorImeProtocol.RouteHandshake handshake) {
        ClientRecord record;
        synchronized (clientLock) {
            record = clientRecordsByUserId.get(handshake.userId);
        }
        if (!isClientRecordAlive(record)) {
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            MirrorImeProtocol.writeRouteHandshake(data, handshake);
            boolean handled = record.clientBinder.transact(3,
                    data, reply, 0);
            if (handled) {
                route.markRegisterAcked();
                synchronized (clientLock) {
                    ClientRecord current = clientRecordsByUserId.get(handshake.userId);
                    if (current == record && route.key().equals(current.routeKey)) {
                        current.acknowledged = true;
                        current.lastStatusAtMs = SystemClock.uptimeMillis();
                    }
                }
                scheduleStatusStaleCheck(route.key(), "register ack");
            } else if (running) {
                scheduleRouteRecheck(route.key(), SystemClock.uptimeMillis()
                        + MIN_EVENT_BROADCAST_INTERVAL_MS, "register ack rejected");
            }
            Log.i(TAG, "IME_HANDSHAKE ack session=" + sessionIdentity.sessionName
                    + " " + route.key().shortLabel()
                    + " seq=" + handshake.registerSeq
                    + " handled=" + handled);
        } catch (RemoteException e) {
            Log.w(TAG, "IME_HANDSHAKE ack failed session="
                    + sessionIdentity.sessionName + " user=" + handshake.userId
                    + ": " + e.getMessage());
            if (running) {
                scheduleRouteRecheck(route.key(), SystemClock.uptimeMillis()
                        + MIN_EVENT_BROADCAST_INTERVAL_MS, "register ack failed");
            }
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Runs on a binder death notice. The user's record is detached only if it still holds this
     * binder. The listener always hears that the drag bridge is gone. Only the preferred user's
     * route is republished at once, with its backoff cleared.
     */
    private void handleClientBinderDied(int userId, @NonNull IBinder binder) {
        Log.w(TAG, "Mirror IME client binder died for session="
                + sessionIdentity.sessionName + " user=" + userId);
        synchronized (clientLock) {
            ClientRecord current = clientRecordsByUserId.get(userId);
            if (current == null || current.clientBinder != binder) {
                return;
            }
            detachClientLocked(current);
        }
        listener.onDragBridgeUnavailable(userId);
        if (running && preferredClientUserId == userId) {
            ImeRouteStateMachine route = routeSupervisor.updateDesiredRoute(
                    userId, targetDisplayId);
            resetBroadcastBackoff(route.key(), "client binder died");
            requestBridgeBroadcast(route, "client binder died", true);
        }
    }

    /**
     * Keeps one parked app-process binder per user. When the process that serves the preferred
     * user dies, backoff is cleared and the bridge is published again at once.
     */
    private void parkRouteProcess(int userId, @NonNull IBinder process) {
        // Built before taking the lock. When it fires, it removes the entry only if this process
        // is still the one parked for the user, so the death of a binder that was already replaced
        // is ignored.
        IBinder.DeathRecipient recipient = () -> {
            synchronized (clientLock) {
                if (parkedProcessByUserId.get(userId) != process) {
                    return;
                }
                parkedProcessByUserId.remove(userId);
                parkedRecipientByUserId.remove(userId);
            }
            if (running && preferredClientUserId == userId) {
                ImeRouteStateMachine route = routeSupervisor.updateDesiredRoute(userId, targetDisplayId);
                resetBroadcastBackoff(route.key(), "parked route process died");
                requestBridgeBroadcast(route, "parked route process died", true);
            }
        };
        synchronized (clientLock) {
            // Parking the same binder again changes nothing and adds no second death link.
            if (parkedProcessByUserId.get(userId) == process) {
                return;
            }
            // Linking comes first. If the new process is already dead, the old parked entry is
            // kept untouched.
            try {
                process.linkToDeath(recipient, 0);
            } catch (RemoteException e) {
                return;
            }
            // The previous binder's death link is removed before the new one takes its place, so
            // at most one link per user remains.
            unlinkParkedProcessLocked(userId);
            parkedProcessByUserId.put(userId, process);
            parkedRecipientByUserId.put(userId, recipient);
        }
    }

    /**
     * Caller must hold clientLock. Removes both map entries for the user and unlinks the old
     * recipient when both were present.
     */
    private void unlinkParkedProcessLocked(int userId) {
        IBinder oldProcess = parkedProcessByUserId.remove(userId);
        IBinder.DeathRecipient oldRecipient = parkedRecipientByUserId.remove(userId);
        if (oldProcess != null && oldRecipient != null) {
            oldProcess.unlinkToDeath(oldRecipient, 0);
        }
    }

    /**
     * Unlike a single detach, this removes the records themselves, so no user has a record
     * afterwards.
     */
    private void detachAllClients() {
        synchronized (clientLock) {
            for (ClientRecord record : clientRecordsByUserId.values()) {
                detachClientLocked(record);
            }
            clientRecordsByUserId.clear();
        }
    }

    /**
     * Caller must hold clientLock. It undoes the death link and resets every route-related field,
     * leaving the record not ready but still in the map. A record that has no binder is left as it
     * is.
     */
    private void detachClientLocked(@Nullable ClientRecord record) {
        if (record == null || record.clientBinder == null) {
            return;
        }
        if (record.clientDeathRecipient != null) {
            record.clientBinder.unlinkToDeath(record.clientDeathRecipient, 0);
        }
        record.clientBinder = null;
        record.clientDeathRecipient = null;
        record.routeKey = null;
        record.acknowledged = false;
        record.lastStatusAtMs = 0L;
    }

    /**
     * Replays the cached status to the listener only when it is active and belongs to the
     * preferred user. The cache is read under the lock, and the callback runs after the lock is
     * released.
     */
    private void sendCurrentStatusSnapshotIfNeeded(int userId) {
        int safeUserId = Math.max(0, userId);
        MirrorImeProtocol.StatusUpdate latest;
        synchronized (clientLock) {
            latest = latestStatusByUserId.get(safeUserId);
        }
        if (latest == null || !latest.active || safeUserId != preferredClientUserId) {
            return;
        }
        listener.onInputMethodStatusUpdated(safeUserId, latest);
    }

    /**
     * Before any preferred user is set, the id is -1. sendToClientForUser then finds no record and
     * returns false without asking for a republication.
     */
    private boolean sendToClient(int code, @NonNull ParcelWriter writer) {
        return sendToClientForUser(preferredClientUserId, code, writer);
    }

    /**
     * A command succeeds only when the user's record is ready for the current desired route, not
     * merely present. When no such record exists, a backoff-governed republication is requested.
     * When the client does not handle the command, or throws, the record is detached and the route
     * republished at once. Both parcels are always recycled.
     */
    private boolean sendToClientForUser(int userId, int code, @NonNull ParcelWriter writer) {
        int safeUserId = Math.max(0, userId);
        ClientRecord record = null;
        synchronized (clientLock) {
            // A negative id skips the lookup, so the record stays null and the send fails.
            if (userId >= 0) {
                record = clientRecordsByUserId.get(safeUserId);
            }
            if (!isClientRecordReadyForRouteLocked(record, routeSupervisor.desiredRoute())) {
                Log.w(TAG, "IME_DIAG sendToClient missing session=" + sessionIdentity.sessionName
                        + " code=" + code
                        + " user=" + safeUserId
                        + " display=" + targetDisplayId
                        + " hasRecord=" + (record != null));
                if (running && userId >= 0) {
                    // This runs with clientLock still held. The lock is reentrant, so the nested
                    // locking inside requestBridgeBroadcast does not block.
                    handleSendCommandFailed(safeUserId, code, "missing client", false);
                }
                return false;
            }
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            writer.write(data);
            Log.i(TAG, "IME_DIAG sendToClient session=" + sessionIdentity.sessionName
                    + " code=" + code + " user=" + record.userId
                    + " display=" + targetDisplayId);
            boolean handled = record.clientBinder.transact(code, data, reply, 0);
            if (!handled) {
                Log.w(TAG, "IME client ignored transaction code=" + code + " user=" + record.userId);
                // An ignored import-files request keeps the client attached.
                if (code != 11) {
                    synchronized (clientLock) {
                        ClientRecord current = clientRecordsByUserId.get(record.userId);
                        // Only the record that was used is detached. A record that was
                        // re-registered meanwhile is left alone.
                        if (current == record) {
                            detachClientLocked(current);
                        }
                    }
                    if (running) {
                        handleSendCommandFailed(record.userId, code, "client rejected", true);
                    }
                }
            }
            return handled;
        } catch (RemoteException e) {
            Log.w(TAG, "Failed to send IME bridge transaction code=" + code
                    + " user=" + record.userId + ": " + e.getMessage());
            synchronized (clientLock) {
                ClientRecord current = clientRecordsByUserId.get(record.userId);
                if (current == record) {
                    detachClientLocked(current);
                }
            }
            if (running) {
                handleSendCommandFailed(record.userId, code, "remote exception", true);
            }
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The replacement status is inactive, placed on the next route's display (or the target
     * display when none is given), and keeps the previous dark-appearance flag so the theme does
     * not flip during the switch.
     */
    private void clearCachedStatusForRouteChange(int userId,
                                                 @Nullable ImeRouteKey nextRoute,
                                                 @NonNull String reason) {
        int safeUserId = Math.max(0, userId);
        MirrorImeProtocol.StatusUpdate nextStatus =
                new MirrorImeProtocol.StatusUpdate(false,
                        nextRoute != null ? nextRoute.displayId : targetDisplayId,
                        latestStatusForUser(safeUserId).darkAppearance,
                        null, null, null);
        synchronized (clientLock) {
            latestStatusByUserId.put(safeUserId, nextStatus);
            latestPreferredStatus = nextStatus;
        }
        Log.i(TAG, "IME_ROUTE clear cached status session=" + sessionIdentity.sessionName
                + " user=" + safeUserId
                + " display=" + nextStatus.displayId
                + " reason=" + reason);
    }

    /**
     * A route with no ready client counts as stale, and so does a record with no status time. For
     * example, a status at 10000 ms checked at 15000 ms gives a 5000 ms gap, which meets the
     * limit, so it is stale.
     */
    private boolean isClientStatusStaleForRoute(@Nullable ImeRouteKey route) {
        if (route == null) {
            return true;
        }
        long nowMs = SystemClock.uptimeMillis();
        synchronized (clientLock) {
            ClientRecord record = clientRecordsByUserId.get(route.userId);
            if (!isClientRecordReadyForRouteLocked(record, route)) {
                return true;
            }
            return record.lastStatusAtMs <= 0L
                    || nowMs - record.lastStatusAtMs >= CLIENT_STATUS_STALE_INTERVAL_MS;
        }
    }

    /**
     * Check-and-set: returning true also records now as the last notice. Two calls within five
     * seconds therefore yield true and then false.
     */
    private boolean shouldNotifyBridgeStale(@Nullable ImeRouteKey route) {
        if (route == null) {
            return false;
        }
        long nowMs = SystemClock.uptimeMillis();
        synchronized (clientLock) {
            Long lastNotifiedAtMs = lastStaleNotificationAtByRoute.get(route);
            if (lastNotifiedAtMs != null
                    && nowMs - lastNotifiedAtMs < STALE_NOTIFICATION_INTERVAL_MS) {
                return false;
            }
            lastStaleNotificationAtByRoute.put(route, nowMs);
            return true;
        }
    }

    /**
     * Refreshes the time only on the live record whose key equals this route. A status sent under
     * an older route key leaves it unchanged. acknowledged is not required here.
     */
    private void markClientStatusReceived(@Nullable ImeRouteKey route) {
        if (route == null) {
            return;
        }
        synchronized (clientLock) {
            ClientRecord record = clientRecordsByUserId.get(route.userId);
            if (isClientRecordAlive(record) && route.equals(record.routeKey)) {
                record.lastStatusAtMs = SystemClock.uptimeMillis();
            }
        }
    }

    /**
     * Clears the scheduling fields only if they still describe this task, so a newer schedule made
     * meanwhile stays in place. Failures are caught so the executor keeps running, and a retry is
     * scheduled two seconds later.
     */
    private void runScheduledRebroadcastCheck(@NonNull ImeRouteKey scheduledRoute,
                                              long scheduledAtMs) {
        synchronized (clientLock) {
            if (scheduledRoute.equals(scheduledRebroadcastRoute)
                    && scheduledRebroadcastAtMs == scheduledAtMs) {
                scheduledRebroadcastFuture = null;
                scheduledRebroadcastRoute = null;
                scheduledRebroadcastAtMs = 0L;
            }
        }
        try {
            rebroadcastDesiredRouteIfNeeded();
        } catch (Throwable throwable) {
            Log.w(TAG, "IME bridge scheduled recheck failed: " + throwable.getMessage());
            ImeRouteKey desired = routeSupervisor.desiredRoute();
            if (running && desired != null) {
                scheduleRouteRecheck(desired, SystemClock.uptimeMillis()
                        + MIN_EVENT_BROADCAST_INTERVAL_MS, "scheduled recheck failed");
            }
        }
    }

    /**
     * Returns without scheduling only for a null route. Any other route gets a check at the time
     * computed by clientStatusStaleAtMs.
     */
    private void scheduleStatusStaleCheck(@Nullable ImeRouteKey route, @NonNull String reason) {
        long checkAtMs = clientStatusStaleAtMs(route);
        if (checkAtMs <= 0L) {
            return;
        }
        scheduleRouteRecheck(route, checkAtMs, reason);
    }

    /**
     * A route with no ready client, or no status time yet, is checked again two seconds from now.
     * Otherwise the check falls five seconds after the last status. For example, a status at 40000
     * ms gives 45000 ms.
     */
    private long clientStatusStaleAtMs(@Nullable ImeRouteKey route) {
        if (route == null) {
            return 0L;
        }
        synchronized (clientLock) {
            ClientRecord record = clientRecordsByUserId.get(route.userId);
            if (!isClientRecordReadyForRouteLocked(record, route) || record.lastStatusAtMs <= 0L) {
                return SystemClock.uptimeMillis() + MIN_EVENT_BROADCAST_INTERVAL_MS;
            }
            return record.lastStatusAtMs + CLIENT_STATUS_STALE_INTERVAL_MS;
        }
    }

    /**
     * Keeps a single pending check. A pending check due at or before the requested time is kept; a
     * later one is replaced. For example, with a check pending at 20000 ms, a request for 18000 ms
     * replaces it and a request for 25000 ms is dropped. Past times run at once with zero delay.
     * The check reads the current desired route itself, so the stored route only identifies the
     * task.
     */
    private void scheduleRouteRecheck(@Nullable ImeRouteKey route, long requestedAtMs,
                                      @NonNull String reason) {
        if (!running || route == null) {
            return;
        }
        long nowMs = SystemClock.uptimeMillis();
        long scheduledAtMs = Math.max(nowMs, requestedAtMs);
        long delayMs = Math.max(0L, scheduledAtMs - nowMs);
        synchronized (clientLock) {
            // Checked again under the lock. close clears running before it takes the lock, so no
            // task is scheduled after its cancellation.
            if (!running) {
                return;
            }
            if (scheduledRebroadcastFuture != null
                    && !scheduledRebroadcastFuture.isDone()
                    && scheduledRebroadcastAtMs <= scheduledAtMs) {
                return;
            }
            cancelScheduledRouteCheckLocked();
            try {
                scheduledRebroadcastFuture = bridgeExecutor.schedule(
                        () -> runScheduledRebroadcastCheck(route, scheduledAtMs),
                        delayMs, TimeUnit.MILLISECONDS);
                scheduledRebroadcastRoute = route;
                scheduledRebroadcastAtMs = scheduledAtMs;
            } catch (RuntimeException e) {
                if (running) {
                    Log.w(TAG, "Failed to schedule IME bridge recheck after "
                            + reason + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Caller must hold clientLock. cancel(false) does not interrupt a check that is already
     * running. That check then finds the fields no longer match it and leaves them alone.
     */
    private void cancelScheduledRouteCheckLocked() {
        if (scheduledRebroadcastFuture != null) {
            scheduledRebroadcastFuture.cancel(false);
        }
        scheduledRebroadcastFuture = null;
        scheduledRebroadcastRoute = null;
        scheduledRebroadcastAtMs = 0L;
    }

    /**
     * Makes the failing user's route the desired one. A failure that detached the client resets
     * backoff and publishes at once. A missing client goes through backoff, so repeated failed
     * sends do not flood broadcasts. The code is added to the publication reason.
     */
    private void handleSendCommandFailed(int userId, int code, @NonNull String reason,
                                         boolean clientDetached) {
        if (!running || userId < 0) {
            return;
        }
        ImeRouteStateMachine route = routeSupervisor.updateDesiredRoute(
                userId, targetDisplayId);
        Log.w(TAG, "IME_ROUTE send failed session=" + sessionIdentity.sessionName
                + " " + route.key().shortLabel()
                + " code=" + code
                + " reason=" + reason
                + " hard=" + clientDetached);
        if (clientDetached) {
            resetBroadcastBackoff(route.key(), reason);
        }
        requestBridgeBroadcast(route, reason + " code=" + code, clientDetached);
    }

    /**
     * Besides the local checks, pingBinder makes a call to the client process. A process that died
     * but whose death notice has not been handled yet therefore counts as not alive.
     */
    private boolean isClientRecordAlive(@Nullable ClientRecord record) {
        return record != null && record.clientBinder != null
                && record.clientBinder.isBinderAlive()
                && record.clientBinder.pingBinder();
    }

    /**
     * The full readiness rule used for both sending and rechecks: an expected route, a live
     * binder, a handled acknowledgement and an exact key match.
     */
    private boolean isClientRecordReadyForRouteLocked(@Nullable ClientRecord record,
                                                      @Nullable ImeRouteKey expectedRoute) {
        return expectedRoute != null
                && isClientRecordAlive(record)
                && record.acknowledged
                && expectedRoute.equals(record.routeKey);
    }

    /**
     * A user with no cached status gets a fresh inactive status on the current target display.
     * That default is not stored in the cache.
     */
    @NonNull
    private MirrorImeProtocol.StatusUpdate latestStatusForUser(int userId) {
        int safeUserId = Math.max(0, userId);
        synchronized (clientLock) {
            MirrorImeProtocol.StatusUpdate status = latestStatusByUserId.get(safeUserId);
            return status != null ? status : new MirrorImeProtocol.StatusUpdate(
                    false, targetDisplayId, false, null, null, null);
        }
    }

    /**
     * A status semantically equal to the cached one is ignored, including its callback. A new
     * status is always cached, but becomes the exported status only when its user and display
     * match the desired route. The callback runs outside the lock.
     */
    private void updateStatus(int userId, @NonNull MirrorImeProtocol.StatusUpdate status,
                              boolean notifyCallback) {
        int safeUserId = Math.max(0, userId);
        synchronized (clientLock) {
            if (MirrorImeProtocol.statusSemanticallyEquals(latestStatusByUserId.get(safeUserId),
                    status)) {
                Log.i(TAG, "IME_DIAG status unchanged session=" + sessionIdentity.sessionName
                        + " user=" + safeUserId
                        + " active=" + status.active
                        + " display=" + status.displayId);
                return;
            }
            latestStatusByUserId.put(safeUserId, status);
            ImeRouteKey desired = routeSupervisor.desiredRoute();
            if (desired != null && safeUserId == desired.userId
                    && status.displayId == desired.displayId) {
                latestPreferredStatus = status;
            }
        }
        if (notifyCallback) {
            Log.i(TAG, "IME_DIAG status notify session=" + sessionIdentity.sessionName
                    + " user=" + safeUserId
                    + " preferredUser=" + preferredClientUserId
                    + " active=" + status.active
                    + " display=" + status.displayId);
            listener.onInputMethodStatusUpdated(safeUserId, status);
        }
    }

    /**
     * Runs on binder threads. Every exception, including one from reading a malformed parcel, is
     * caught and turned into a false return.
     */
    private final class ServerBinder extends Binder {
        @Override
        protected boolean onTransact(int code, @NonNull Parcel data,
                                     @Nullable Parcel reply, int flags)
                throws RemoteException {
            try {
                switch (code) {
                    case 1: {
                        // Client registration: handshake, an ignored int, then the client binder.
                        MirrorImeProtocol.RouteHandshake handshake = MirrorImeProtocol.readRouteHandshake(data);
                        data.readInt();
                        // The client binder may be null. attachClientRecord then leaves the record
                        // untouched, and the ack finds no live binder.
                        attachClient(handshake, data.readStrongBinder());
                        return true;
                    }
                    case 2: {
                        // Client status update.
                        MirrorImeProtocol.RouteHandshake handshake = MirrorImeProtocol.readRouteHandshake(data);
                        ImeRouteKey key = routeKeyForHandshake(handshake);
                        // The user id is read separately from the handshake. It must equal the
                        // handshake's user, the status display must equal the handshake's display,
                        // and the key must not be stale.
                        int userId = data.readInt();
                        MirrorImeProtocol.StatusUpdate statusUpdate = MirrorImeProtocol.readStatus(data);
                        // Logged only when the status differs from the cache, so repeated
                        // identical updates do not fill the log.
                        if (!MirrorImeProtocol.statusSemanticallyEquals(latestStatusForUser(userId), statusUpdate)) {
                            Log.i(TAG, "Received IME status via binder: active=" + statusUpdate.active
                                    + " display=" + statusUpdate.displayId
                                    + " user=" + userId
                                    + " hasCursor=" + (statusUpdate.cursorRect != null));
                        }
                        if (!routeSupervisor.isStale(key) && userId == handshake.userId
                                && statusUpdate.displayId == handshake.displayId) {
                            // The status time is stamped before the stale check is scheduled, so
                            // that check lands five seconds after this status.
                            markClientStatusReceived(key);
                            updateStatus(userId, statusUpdate, true);
                            scheduleStatusStaleCheck(key, "client status");
                            return true;
                        }
                        Log.i(TAG, "IME_HANDSHAKE status stale session="
                                + sessionIdentity.sessionName
                                + " user=" + handshake.userId
                                + " display=" + handshake.displayId
                                + " epoch=" + handshake.serverEpoch
                                + " generation=" + handshake.generation
                                + " statusDisplay=" + statusUpdate.displayId);
                        // A stale status is consumed and acknowledged with true but changes
                        // nothing.
                        return true;
                    }
                    case 5: {
                        // Input method switched away.
                        int userId = data.readInt();
                        // The cached status for the user is copied as inactive. The listener's
                        // status callback fires only if that copy differs from the cached one. The
                        // switched-away callback always follows.
                        MirrorImeServerBridge.this.updateStatus(userId,
                                MirrorImeServerBridge.this.latestStatusForUser(userId)
                                        .inactiveCopy(), true);
                        listener.onInputMethodSwitchedAway(userId);
                        return true;
                    }
                    case 12: {
                        // Input method closed by the user.
                        int userId = data.readInt();
                        // Same handling as a switch-away, but it ends with the user-closed
                        // callback.
                        MirrorImeServerBridge.this.updateStatus(userId,
                                MirrorImeServerBridge.this.latestStatusForUser(userId)
                                        .inactiveCopy(), true);
                        listener.onInputMethodUserClosed(userId);
                        return true;
                    }
                    case 15: {
                        // Drag catcher ready.
                        MirrorDragOutSession.Route route = MirrorImeProtocol.readDragRoute(data);
                        String catcherToken = data.readString();
                        Rect localBounds = MirrorImeProtocol.readRect(data);
                        int dragAction = data.readInt();
                        // An invalid route or token is dropped silently, and the transaction still
                        // returns true.
                        if (isDragRouteValid(route)
                                && MirrorImeProtocol.isBoundedOpaque(
                                catcherToken, 256, false)) {
                            listener.onDragCatcherReady(route.sessionToken, route.displayId,
                                    route.userId, route.transactionId, catcherToken,
                                    localBounds, dragAction);
                        }
                        return true;
                    }
                    case 17: {
                        // Drag metadata; the reply carries whether it was accepted.
                        MirrorDragOutSession.Route route = MirrorImeProtocol.readDragRoute(data);
                        String catcherToken = data.readString();
                        String mimeType = data.readString();
                        int count = data.readInt();
                        // A count outside 1..256 fails the transaction before the items are read,
                        // and no reply is written.
                        if (count <= 0
                                || count > 256) {
                            return false;
                        }
                        ArrayList<MirrorDragOutSession.Metadata> metadata = new ArrayList<>(count);
                        boolean valid = true;
                        // Every item is read even after one fails validation, so the parcel
                        // position is right for reading the writer binder that follows.
                        for (int i = 0; i < count; i++) {
                            int index = data.readInt();
                            String displayName = data.readString();
                            String itemMimeType = data.readString();
                            long sizeBytes = data.readLong();
                            // Each item's index must equal its position, for example 0, 1, 2 for
                            // three items. The size must be -1 or more, and the name and type must
                            // pass their length bounds.
                            valid = valid
                                    && index == i
                                    && MirrorImeProtocol.isBoundedOpaque(
                                    displayName, 4096, false)
                                    && MirrorImeProtocol.isBoundedOpaque(itemMimeType,
                                    512, false)
                                    && sizeBytes >= -1L;
                            metadata.add(new MirrorDragOutSession.Metadata(index, displayName,
                                    itemMimeType, sizeBytes));
                        }
                        IBinder writer = data.readStrongBinder();
                        // The checks short-circuit, so the listener is asked only when the items,
                        // the writer binder, the route and both strings are all valid.
                        boolean accepted = valid
                                && writer != null
                                && writer.isBinderAlive()
                                && isDragRouteValid(route)
                                && MirrorImeProtocol.isBoundedOpaque(
                                catcherToken, 256, false)
                                && MirrorImeProtocol.isBoundedOpaque(mimeType,
                                256, false)
                                && listener.onDragMetadata(route.sessionToken, route.displayId,
                                route.userId, route.transactionId, catcherToken, mimeType,
                                metadata, writer);
                        reply.writeInt(accepted ? 1 : 0);
                        return true;
                    }
                    case 16: {
                        // Drag event.
                        MirrorDragOutSession.Route route = MirrorImeProtocol.readDragRoute(data);
                        // Fields are read in the order route, token, action, x, item count, drag
                        // action. The client must write them in that same order.
                        String catcherToken = data.readString();
                        int action = data.readInt();
                        int x = data.readInt();
                        int itemCount = data.readInt();
                        int dragAction = data.readInt();
                        // The item count (-1 when unknown) is held to the range -1 to 256
                        // inclusive; events outside that range are dropped, but the call still
                        // returns true.
                        if (isDragRouteValid(route)
                                && MirrorImeProtocol.isBoundedOpaque(
                                catcherToken, 256, false)
                                && itemCount >= -1
                                && itemCount <= 256) {
                            listener.onDragEvent(route.sessionToken, route.displayId, route.userId,
                                    route.transactionId, catcherToken, action, x, itemCount, dragAction);
                        }
                        return true;
                    }
                    case 18: {
                        // Drag finished.
                        MirrorDragOutSession.Route route = MirrorImeProtocol.readDragRoute(data);
                        String catcherToken = data.readString();
                        int state = data.readInt();
                        // Invalid routes or tokens are dropped silently. The terminal state value
                        // is passed on unchecked.
                        if (isDragRouteValid(route)
                                && MirrorImeProtocol.isBoundedOpaque(
                                catcherToken, 256, true)) {
                            listener.onDragTerminal(route.sessionToken, route.displayId, route.userId,
                                    route.transactionId, catcherToken, state);
                        }
                        return true;
                    }
                    case 23: {
                        // The app process parks its receiver binder for its user
                        // (MirrorImeBridgeReceiver, FIRST_CALL_TRANSACTION + 22).
                        int userId = data.readInt();
                        IBinder process = data.readStrongBinder();
                        if (process != null) {
                            // Negative user ids are parked under user 0. A null binder is ignored.
                            parkRouteProcess(Math.max(0, userId), process);
                        }
                        return true;
                    }
                    default:
                        // Codes not handled above go to Binder's own handling.
                        return super.onTransact(code, data, reply, flags);
                }
            } catch (Throwable throwable) {
                Log.w(TAG, "Bridge server transact failed: " + throwable.getMessage());
                return false;
            }
        }

        /**
         * A drag route must carry this session's token and a non-zero transaction id, and its
         * display must equal both the current target display and the desired route's display. Its
         * user must equal the desired route's user. For example, while the desired route is user
         * 10 on display 3, a route for user 0 on display 3 is rejected.
         */
        private boolean isDragRouteValid(
                @Nullable MirrorDragOutSession.Route route) {
            if (route == null) {
                return false;
            }
            ImeRouteKey desired = routeSupervisor.desiredRoute();
            return sessionIdentity.sessionToken.equals(route.sessionToken)
                    && targetDisplayId == route.displayId
                    && desired != null
                    && desired.userId == route.userId
                    && desired.displayId == route.displayId
                    && route.transactionId != 0L;
        }
    }
}
