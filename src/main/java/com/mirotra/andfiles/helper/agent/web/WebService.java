/*
 * Owns the on/off state of a local HTTP gateway and arbitrates which single client may drive up to
 * four window sessions through it. The gateway hands each socket back through createConnection,
 * which makes a media or control connection; those connections call back into acquireControl,
 * openWindow, attachMedia and the release methods, while sessions report back through onLive,
 * onWindowState and onSessionDestroyed. All shared session state sits behind sessionLock, and
 * every method detaches what it needs under the lock and closes connections or sessions only after
 * releasing it. A session start runs outside the lock behind a PendingStart reservation that holds
 * its slot, and the first start into an empty pool gates later starts until its handshake ends.
 * The lowest-slot live session carries the clipboard and receives the stored clipboard preference
 * whenever it changes.
 */
package com.mirotra.andfiles.helper.agent.web;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.mirotra.andfiles.helper.agent.AgentClientStore;
import com.mirotra.andfiles.helper.agent.AgentJson;
import com.mirotra.andfiles.helper.agent.pairing.PairingCoordinator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The web service domain. It persists its enable state and gates the
 * gateway and all web sessions behind the enable toggle.
 */
public final class WebService implements HttpGateway.Host, WebFusionSession.Host {

    /**
     * Fired by notifyConnectionChanged with no arguments, so the listener must query this service
     * for the new state itself.
     */
    public interface ConnectionListener {
        void onWebClientConnectionChanged();
    }

    /**
     * Kept in agentDir as a JSON object with one boolean "enabled" key; writes go through a
     * sibling ".tmp" file and a rename.
     */
    public static final String WEB_STATE_FILE = "web_service.json";
    /**
     * Bounds live sessions plus starting reservations together, and also fixes the slot range
     * 1..MAX_SESSIONS used for session ids and ordering.
     */
    private static final int MAX_SESSIONS = 4;
    /**
     * How long openWindow waits, with a full pool, for sessions that are destroyed but not yet
     * reaped to leave the map before answering POOL_FULL.
     */
    private static final long DESTROY_WAIT_MS = 5_000L;

    /**
     * Cleared together with downloadRegistry on every disable, so tickets and download tokens do
     * not outlive an enable period.
     */
    private final WebTicketStore ticketStore = new WebTicketStore();
    private final DownloadRegistry downloadRegistry = new DownloadRegistry();
    /**
     * Built with this service as its Host, so each accepted socket comes back through
     * createConnection.
     */
    private final HttpGateway gateway = new HttpGateway(this);
    private final File agentDir;
    private final AgentClientStore clientStore;
    private final int agentVersionCode;
    private final String deviceModel;
    /**
     * Lowercase hex SHA-256 of the device id given to the constructor, or an empty string if
     * hashing failed.
     */
    private final String deviceIdSha256;
    private final PairingCoordinator pairingCoordinator;
    /**
     * Volatile because it is set and read without any lock.
     */
    private volatile ConnectionListener connectionListener;

    /**
     * Guards controlConnection, controlEpoch, sessions, startingSessions, clipboardCarrier,
     * coldStartGate, clipboardEnabled and sessionEpoch; it is also the monitor openWindow waits on
     * and that teardown paths notify.
     */
    private final Object sessionLock = new Object();
    private WebControlConnection controlConnection;
    /**
     * Bumped on every grant, disable and disconnect; releaseControl only clears the slot when the
     * epoch it holds still matches, so a late release from a replaced or dropped grant changes
     * nothing.
     */
    private long controlEpoch;
    private final Map<String, WebFusionSession> sessions = new HashMap<>();
    /**
     * Reservations keyed by session id for windows whose WebFusionSession.start is still running
     * outside the lock; they count toward the pool and hold their slot.
     */
    private final Map<String, PendingStart> startingSessions = new HashMap<>();
    /**
     * The live session with the lowest slot, recomputed by selectClipboardCarrierLocked; null when
     * no session is live.
     */
    private WebFusionSession clipboardCarrier;
    /**
     * Reservation made when it was the only entry in the pool; while its start has not been
     * published, handshaked or destroyed, other openWindow calls wait on it instead of starting.
     */
    private PendingStart coldStartGate;
    /**
     * Stored preference, kept even with no carrier, and pushed to each session that becomes the
     * carrier.
     */
    private boolean clipboardEnabled;
    /**
     * Incremented for every reservation so a reused slot still yields a fresh id; slot 2 with the
     * counter going from 0x19 to 0x1a gives "s2-1a".
     */
    private long sessionEpoch;
    /**
     * Written only from the synchronized methods on this object but read by connection threads,
     * including under sessionLock, hence volatile.
     */
    private volatile boolean enabled;
    /** Time at which inbound bytes from the client were last noted. */
    private volatile long lastClientInboundAtMs = SystemClock.elapsedRealtime();

    void noteClientInbound() {
        lastClientInboundAtMs = SystemClock.elapsedRealtime();
    }

    /** ms since the client was last heard from. */
    @Override
    public long clientInboundStaleMs() {
        // elapsedRealtime is monotonic, so wall clock changes cannot make the interval negative or
        // jump.
        return SystemClock.elapsedRealtime() - lastClientInboundAtMs;
    }

    public WebService(File agentDir, AgentClientStore clientStore, int agentVersionCode,
                      String deviceId, String deviceModel) {
        // Passes a null pairing coordinator, so pairingCoordinator() returns null for services
        // built this way.
        this(agentDir, clientStore, agentVersionCode, deviceId, deviceModel, null);
    }

    public WebService(File agentDir, AgentClientStore clientStore, int agentVersionCode,
                      String deviceId, String deviceModel, PairingCoordinator pairingCoordinator) {
        this.agentDir = agentDir;
        this.clientStore = clientStore;
        this.agentVersionCode = agentVersionCode;
        this.deviceModel = deviceModel;
        // sha256Hex hashes an empty byte array when deviceId is null, so the field is still a
        // full-length digest.
        this.deviceIdSha256 = sha256Hex(deviceId);
        this.pairingCoordinator = pairingCoordinator;
    }

    PairingCoordinator pairingCoordinator() {
        return pairingCoordinator;
    }

    /** Auto-restores the persisted enable state at service boot. */
    public synchronized void restoreOnBoot() {
        // A missing or unreadable state file reads as false, so the service stays off; a failed
        // start is logged and not rethrown so boot continues, and enabled stays false because
        // enableInternal sets it only after the gateway starts.
        if (readPersistedEnabled()) {
            try {
                enableInternal();
            } catch (IOException e) {
                log("web service auto-restore failed: " + e);
            }
        }
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Synchronized on this instance, as is restoreOnBoot, so enable and disable never interleave.
     * The state file is written only after the switch succeeds; if enableInternal throws, the file
     * keeps its old value, and if the write itself fails after enabling, the gateway stays running
     * while the IOException reaches the caller.
     */
    public synchronized WebStatus toggle(boolean requestedEnabled) throws IOException {
        if (requestedEnabled) {
            enableInternal();
        } else {
            disableInternal();
        }
        writePersistedEnabled(requestedEnabled);
        return status();
    }

    private void enableInternal() throws IOException {
        // A repeated enable returns early, leaving the running gateway and its port untouched.
        if (enabled) {
            return;
        }
        gateway.start();
        // Set after start returns, so a start that throws leaves the service reported as disabled.
        enabled = true;
    }

    private void disableInternal() {
        // Cleared first so acquireControl and isAuthoritativeControlLocked, which read it under
        // sessionLock, refuse new grants and windows while the rest of the teardown runs.
        enabled = false;
        ticketStore.clear();
        downloadRegistry.clear();
        gateway.stop();
        WebControlConnection connection;
        List<WebFusionSession> closing;
        List<PendingStart> reservations;
        List<WebMediaConnection> media = new ArrayList<>();
        // Everything is detached under the lock and collected into local lists; the close calls
        // run after the lock is released, so no connection or session code runs while sessionLock
        // is held.
        synchronized (sessionLock) {
            connection = controlConnection;
            controlConnection = null;
            // Bumping the epoch makes a later releaseControl from the dropped connection a no-op.
            controlEpoch++;
            closing = new ArrayList<>(sessions.values());
            sessions.clear();
            for (WebFusionSession session : closing) {
                // Detaching here hands the media connection to this method, which closes it below
                // with the same reason as the control connection.
                WebMediaConnection attached = session.clearAttachedMedia();
                if (attached != null) {
                    media.add(attached);
                }
            }
            reservations = new ArrayList<>(startingSessions.values());
            startingSessions.clear();
            clipboardCarrier = null;
            coldStartGate = null;
            // Wakes openWindow threads in the destroy wait; they recheck
            // isAuthoritativeControlLocked, find enabled false and return BUSY.
            sessionLock.notifyAll();
        }
        // Finishing a reservation wakes threads in awaitHandshake and turns a later publish into a
        // no-op; the openWindow that owns it then finds it gone from startingSessions and closes
        // the session it started.
        for (PendingStart reservation : reservations) {
            reservation.finish();
        }
        if (connection != null) {
            connection.closeFromSession("closed-by-phone");
        }
        for (WebMediaConnection attached : media) {
            attached.closeFromSession("closed-by-phone");
        }
        for (WebFusionSession session : closing) {
            // Sessions close without a window event because the control connection that would
            // carry it has already been closed above.
            session.closeWithoutWindowEvent("web service disabled");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public WebTicketStore ticketStore() {
        return ticketStore;
    }

    public WebStatus status() {
        synchronized (sessionLock) {
            // The count includes starting reservations, so a window still being started already
            // shows as active.
            return new WebStatus(enabled, gateway.port(), activeSessionCountLocked());
        }
    }

    /** Owner client id of any live or starting session, or null. */
    public String activeSessionClientId() {
        synchronized (sessionLock) {
            // Returns from the first entry found; openWindow only admits a reservation while no
            // other client holds an entry, so entries are expected to share one owner.
            for (WebFusionSession session : sessions.values()) {
                return session.clientId;
            }
            for (PendingStart start : startingSessions.values()) {
                return start.clientId;
            }
            return null;
        }
    }

    /** Client id of the current control connection, separate from merely
     *  starting or live windows; null when none is attached. */
    public String attachedSessionClientId() {
        synchronized (sessionLock) {
            return controlConnection == null ? null : controlConnection.clientId();
        }
    }

    /**
     * Removes the client's control connection, sessions and reservations, then closes them outside
     * the lock. clientId must be non-null because it is dereferenced. revoked selects "revoked"
     * rather than "closed-by-phone" for connections and a matching reason for sessions.
     */
    public void disconnectClient(String clientId, boolean revoked) {
        WebControlConnection control;
        List<WebFusionSession> closing = new ArrayList<>();
        List<WebMediaConnection> media = new ArrayList<>();
        List<PendingStart> reservations = new ArrayList<>();
        synchronized (sessionLock) {
            if (controlConnection != null && clientId.equals(controlConnection.clientId())) {
                control = controlConnection;
                controlConnection = null;
                // Invalidates the epoch held by the removed connection, so its own releaseControl
                // later does nothing.
                controlEpoch++;
            } else {
                control = null;
            }
            Iterator<Map.Entry<String, WebFusionSession>> activeIterator = sessions.entrySet().iterator();
            while (activeIterator.hasNext()) {
                WebFusionSession session = activeIterator.next().getValue();
                if (clientId.equals(session.clientId)) {
                    activeIterator.remove();
                    closing.add(session);
                    WebMediaConnection attached = session.clearAttachedMedia();
                    if (attached != null) {
                        media.add(attached);
                    }
                    // Cleared before reselection so the carrier is picked again from the sessions
                    // that remain.
                    if (clipboardCarrier == session) {
                        clipboardCarrier = null;
                    }
                }
            }
            Iterator<Map.Entry<String, PendingStart>> startingIterator =
                    startingSessions.entrySet().iterator();
            while (startingIterator.hasNext()) {
                PendingStart start = startingIterator.next().getValue();
                if (clientId.equals(start.clientId)) {
                    startingIterator.remove();
                    reservations.add(start);
                    // A removed gate would otherwise keep blocking other openWindow calls until
                    // its handshake wait expired.
                    if (coldStartGate == start) {
                        coldStartGate = null;
                    }
                }
            }
            // Reselection can leave the carrier null when no remaining session is live.
            selectClipboardCarrierLocked();
            sessionLock.notifyAll();
        }
        for (PendingStart reservation : reservations) {
            reservation.finish();
        }
        String reason = revoked ? "revoked" : "closed-by-phone";
        if (control != null) {
            control.closeFromSession(reason);
        }
        for (WebMediaConnection attached : media) {
            attached.closeFromSession(reason);
        }
        for (WebFusionSession session : closing) {
            session.closeWithoutWindowEvent(revoked ? "client revoked" : "client disconnected");
        }
    }

    // --- HttpGateway.Host ---------------------------------------------

    @Override
    public Runnable createConnection(Socket socket, String path, Runnable onClose) {
        // Only the exact path "/media" gets a media connection; any other path, null included,
        // gets a control connection.
        if ("/media".equals(path)) {
            return new WebMediaConnection(socket, this, clientStore, onClose);
        }
        return new WebControlConnection(socket, this, clientStore, ticketStore, onClose);
    }

    @Override
    public DownloadRegistry downloadRegistry() {
        return downloadRegistry;
    }

    // --- WebControlConnection domain operations -----------------------

    static final class ControlGrant {
        final boolean busy;
        final long epoch;

        ControlGrant(boolean busy, long epoch) {
            this.busy = busy;
            this.epoch = epoch;
        }
    }

    ControlGrant acquireControl(WebControlConnection connection, String clientId) {
        WebControlConnection oldConnection;
        List<WebMediaConnection> media = new ArrayList<>();
        long epoch;
        synchronized (sessionLock) {
            // Refused while disabled or while any session or reservation belongs to a different
            // client, so one client's windows are never driven by another.
            if (!enabled || hasOtherClientLocked(clientId)) {
                return new ControlGrant(true, -1L);
            }
            // A different client holding control is refused, while the same client reconnecting
            // takes over from its old connection.
            if (controlConnection != null && !clientId.equals(controlConnection.clientId())) {
                return new ControlGrant(true, -1L);
            }
            oldConnection = controlConnection;
            controlConnection = connection;
            epoch = ++controlEpoch;
            // On takeover, media attached to the old connection's client sessions is detached and
            // closed as "preempted"; the sessions themselves stay in the map for the new
            // connection.
            if (oldConnection != null && oldConnection != connection) {
                for (WebFusionSession session : sessions.values()) {
                    if (oldConnection.clientId().equals(session.clientId)) {
                        WebMediaConnection attached = session.attachedMedia();
                        if (attached != null && session.detachMedia(attached)) {
                            media.add(attached);
                        }
                    }
                }
            }
        }
        if (oldConnection != null && oldConnection != connection) {
            oldConnection.closeFromSession("preempted");
        }
        for (WebMediaConnection attached : media) {
            attached.closeFromSession("preempted");
        }
        return new ControlGrant(false, epoch);
    }

    /**
     * Does nothing unless this connection is still current and its epoch matches. The client's
     * sessions are kept; only their media is detached and closed, so a reconnect from the same
     * client can attach media again.
     */
    void releaseControl(WebControlConnection connection, long epoch) {
        List<WebMediaConnection> media = new ArrayList<>();
        synchronized (sessionLock) {
            if (controlConnection != connection || controlEpoch != epoch) {
                return;
            }
            controlConnection = null;
            for (WebFusionSession session : sessions.values()) {
                if (connection.clientId().equals(session.clientId)) {
                    WebMediaConnection attached = session.attachedMedia();
                    if (attached != null && session.detachMedia(attached)) {
                        media.add(attached);
                    }
                }
            }
        }
        for (WebMediaConnection attached : media) {
            attached.closeFromSession("preempted");
        }
    }

    /**
     * Outcome of openWindow: BUSY, POOL_FULL, failed with the reserved id, or granted with the new
     * session id; the flags are never set together.
     */
    static final class SessionGrant {
        final String sessionId;
        final boolean busy;
        final boolean poolFull;
        final boolean failed;

        static final SessionGrant BUSY = new SessionGrant(null, true, false, false);
        static final SessionGrant POOL_FULL = new SessionGrant(null, false, true, false);

        private SessionGrant(String sessionId, boolean busy, boolean poolFull, boolean failed) {
            this.sessionId = sessionId;
            this.busy = busy;
            this.poolFull = poolFull;
            this.failed = failed;
        }

        static SessionGrant granted(String sessionId) {
            return new SessionGrant(sessionId, false, false, false);
        }

        static SessionGrant failed(String sessionId) {
            return new SessionGrant(sessionId, false, false, true);
        }
    }

    /**
     * Uses its own monitor, separate from sessionLock; publish, finish and blocks are called while
     * sessionLock is held, so the order is always sessionLock first, and awaitHandshake takes only
     * this monitor.
     */
    private static final class PendingStart {
        final String clientId;
        final String sessionId;
        final int slot;
        private WebFusionSession session;
        private boolean finished;

        PendingStart(String clientId, String sessionId, int slot) {
            this.clientId = clientId;
            this.sessionId = sessionId;
            this.slot = slot;
        }

        /**
         * A publish after finish is ignored, so a reservation cancelled by disable or disconnect
         * never exposes its session to waiters.
         */
        synchronized void publish(WebFusionSession session) {
            if (finished) {
                return;
            }
            this.session = session;
            notifyAll();
        }

        synchronized WebFusionSession session() {
            return session;
        }

        /**
         * True while unfinished and the session is either not yet published or published but
         * neither handshaked nor destroyed; a session destroyed before its handshake therefore
         * stops blocking.
         */
        synchronized boolean blocks() {
            return !finished && (session == null || (!session.handshakeComplete()
                    && !session.isDestroyed()));
        }

        /**
         * One deadline covers both phases: waiting for publish, then the session's own handshake
         * wait with what is left. With 15000 ms and a publish after 4000 ms, the session wait gets
         * about 11000 ms. Timeout and interrupt return silently, and interrupt restores the
         * thread's flag.
         */
        void awaitHandshake(long timeoutMs) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            WebFusionSession current;
            synchronized (this) {
                while (!finished && session == null) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        return;
                    }
                    try {
                        wait(remaining);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                current = session;
            }
            if (current != null) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining > 0) {
                    current.awaitHandshake(remaining);
                }
            }
        }

        synchronized void finish() {
            finished = true;
            notifyAll();
        }
    }

    SessionGrant openWindow(WebControlConnection connection, String clientId,
                            String pkg, WebContentIntent intent, int userId,
                            int width, int height, float density) {
        while (true) {
            PendingStart gate;
            PendingStart reservation = null;
            synchronized (sessionLock) {
                // Rechecked at the top of every retry, because control may have been lost while
                // this thread waited on a gate.
                if (!isAuthoritativeControlLocked(connection, clientId)) {
                    return SessionGrant.BUSY;
                }
                gate = coldStartGate;
                // A gate that no longer blocks is finished and cleared here, so its reservation
                // stops gating any later caller.
                if (gate != null && !gate.blocks()) {
                    gate.finish();
                    coldStartGate = null;
                    gate = null;
                }
                if (gate == null) {
                    // Only waits when the pool is full and at least one member is destroyed but
                    // not yet reaped; a pool full of healthy sessions returns POOL_FULL at once.
                    // onSessionDestroyed removes such sessions and calls notifyAll.
                    long deadline = System.currentTimeMillis() + DESTROY_WAIT_MS;
                    while (activeSessionCountLocked() >= MAX_SESSIONS
                            && hasDestroyingSessionLocked()) {
                        long remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            // On timeout the loop ends and the count check below returns POOL_FULL
                            // if the pool is still full.
                            break;
                        }
                        try {
                            sessionLock.wait(remaining);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return SessionGrant.BUSY;
                        }
                        // Control may have changed or the service been disabled during the wait,
                        // so the grant is rechecked after each wakeup.
                        if (!isAuthoritativeControlLocked(connection, clientId)) {
                            return SessionGrant.BUSY;
                        }
                    }
                    if (activeSessionCountLocked() >= MAX_SESSIONS) {
                        return SessionGrant.POOL_FULL;
                    }
                    // Fewer than MAX_SESSIONS entries are present here, so a free slot in
                    // 1..MAX_SESSIONS exists.
                    int slot = firstFreeSlotLocked();
                    String sessionId = "s" + slot + "-" + Long.toHexString(++sessionEpoch);
                    reservation = new PendingStart(clientId, sessionId, slot);
                    startingSessions.put(sessionId, reservation);
                    // A count of 1 after the put means this reservation is alone in the pool,
                    // which makes it the cold start that gates others.
                    if (activeSessionCountLocked() == 1) {
                        coldStartGate = reservation;
                    }
                }
            }
            if (gate != null) {
                // A cold start is still handshaking; wait for it, then retry.
                gate.awaitHandshake(15_000L);
                // The whole decision is remade after the wait, including the gate check, since the
                // gate may have ended, been cleared or still be blocking.
                continue;
            }
            String sessionId = reservation.sessionId;
            WebFusionSession session;
            try {
                // Runs without sessionLock so a slow start does not stall other callers; the
                // reservation keeps the slot and the pool count meanwhile.
                session = WebFusionSession.start(this, clientId, sessionId, reservation.slot,
                        pkg, intent, userId, width, height, density,
                        downloadRegistry, agentDir);
            } catch (IOException e) {
                // Releases the slot and any gate held by this reservation and wakes waiters before
                // reporting failure.
                rollbackStart(reservation);
                log("failed to start web fusion session: " + e);
                return SessionGrant.failed(sessionId);
            }
            boolean caller;
            synchronized (sessionLock) {
                // The start is kept only if the reservation was not removed by disable or
                // disconnect meanwhile and this connection still holds authoritative control.
                caller = startingSessions.get(sessionId) == reservation
                        && isAuthoritativeControlLocked(connection, clientId);
                if (caller) {
                    startingSessions.remove(sessionId);
                    sessions.put(sessionId, session);
                    // Wakes threads gated on this reservation; it stays as coldStartGate until
                    // blocks() turns false.
                    reservation.publish(session);
                } else if (startingSessions.remove(sessionId) == reservation) {
                    if (coldStartGate == reservation) {
                        coldStartGate = null;
                    }
                    sessionLock.notifyAll();
                }
            }
            if (!caller) {
                // The session was started for a window that is no longer wanted, so it is closed
                // without a window event and the caller gets BUSY.
                reservation.finish();
                session.closeWithoutWindowEvent("start reservation cancelled");
                return SessionGrant.BUSY;
            }
            // The "opening" event is queued before startBridge so the client hears of the window
            // before it goes live.
            onWindowState(sessionId, "opening", pkg, null);
            session.startBridge();
            return SessionGrant.granted(sessionId);
        }
    }

    void closeWindow(WebControlConnection connection, String clientId, String sessionId) {
        WebFusionSession session;
        synchronized (sessionLock) {
            // Requests from a connection without authoritative control, or for another client's or
            // an unknown session, are dropped silently.
            if (!isAuthoritativeControlLocked(connection, clientId)) {
                return;
            }
            session = sessions.get(sessionId);
            if (session == null || !clientId.equals(session.clientId)) {
                return;
            }
        }
        // Closed outside the lock; removal from the map is left to onSessionDestroyed.
        session.closeExplicitly();
    }

    /**
     * Attach outcome: DENIED, DUPLICATE, or attached with the session the media connection now
     * serves.
     */
    static final class AttachResult {
        final WebFusionSession session;
        final boolean duplicate;

        static final AttachResult DENIED = new AttachResult(null, false);
        static final AttachResult DUPLICATE = new AttachResult(null, true);

        private AttachResult(WebFusionSession session, boolean duplicate) {
            this.session = session;
            this.duplicate = duplicate;
        }

        static AttachResult attached(WebFusionSession session) {
            return new AttachResult(session, false);
        }
    }

    AttachResult attachMedia(String clientId, String sessionId, WebMediaConnection connection) {
        WebFusionSession session;
        synchronized (sessionLock) {
            session = sessions.get(sessionId);
            WebControlConnection control = controlConnection;
            // Media only attaches to a registered, undestroyed session whose owner also holds the
            // current control connection.
            if (session == null || session.isDestroyed()
                    || !clientId.equals(session.clientId)
                    || control == null || !clientId.equals(control.clientId())) {
                return AttachResult.DENIED;
            }
            if (session.attachedMedia() != null) {
                return AttachResult.DUPLICATE;
            }
            // The media connection is linked to the current control before the session accepts it,
            // all under the lock so control cannot change in between.
            connection.setControlConnection(control);
            if (!session.attachMedia(connection)) {
                return AttachResult.DENIED;
            }
        }
        // Replay runs outside the lock once the attach has been recorded.
        session.replayAttachedMedia(connection);
        return AttachResult.attached(session);
    }

    void releaseMedia(WebMediaConnection connection, WebFusionSession session) {
        if (session == null) {
            return;
        }
        synchronized (sessionLock) {
            // Detaches only if this exact session object is still registered, so a release
            // arriving after the session was reaped leaves the map alone.
            if (sessions.get(session.sessionId) == session) {
                session.detachMedia(connection);
            }
        }
    }

    /** Owner of {@code sessionId}, or null. */
    String clientIdForSession(String sessionId) {
        synchronized (sessionLock) {
            WebFusionSession session = sessions.get(sessionId);
            return session == null ? null : session.clientId;
        }
    }

    /**
     * Snapshot of one session for reporting, built by WebFusionSession.info.
     */
    static final class SessionInfo {
        final String sessionId;
        final String pkg;
        final int userId;
        final String state;
        final int width;
        final int height;

        SessionInfo(String sessionId, String pkg, int userId,
                    String state, int width, int height) {
            this.sessionId = sessionId;
            this.pkg = pkg;
            this.userId = userId;
            this.state = state;
            this.width = width;
            this.height = height;
        }
    }

    /** Sessions owned by {@code clientId}, ordered by slot. */
    List<SessionInfo> sessionsOf(String clientId) {
        List<SessionInfo> out = new ArrayList<>();
        synchronized (sessionLock) {
            // Walks slots 1..MAX_SESSIONS and scans the map for each, which yields slot order from
            // an unordered HashMap.
            for (int slot = 1; slot <= MAX_SESSIONS; slot++) {
                for (WebFusionSession session : sessions.values()) {
                    if (session.slot == slot && clientId.equals(session.clientId)) {
                        out.add(session.info());
                    }
                }
            }
        }
        return out;
    }

    // --- WebFusionSession.Host ----------------------------------------

    @Override
    public void onSessionDestroyed(WebFusionSession session, String reason) {
        // Terminal state and reason are read before taking the lock and used for the media close
        // and the final window event.
        String finalState = session.terminalState();
        String finalReason = session.terminalReason();
        boolean carrierChanged = false;
        WebFusionSession newCarrier = null;
        WebMediaConnection attached;
        synchronized (sessionLock) {
            // Repeat calls for a session already removed, or replaced under the same id, return
            // without side effects.
            if (sessions.get(session.sessionId) != session) {
                return; // already reaped
            }
            sessions.remove(session.sessionId);
            // A gate whose session died releases its waiters now rather than after their handshake
            // timeout.
            if (coldStartGate != null && coldStartGate.session() == session) {
                coldStartGate.finish();
                coldStartGate = null;
            }
            if (clipboardCarrier == session) {
                clipboardCarrier = null;
            }
            WebFusionSession previousCarrier = clipboardCarrier;
            selectClipboardCarrierLocked();
            newCarrier = clipboardCarrier;
            // Counts as a change only when a non-null carrier differs from the one left after
            // clearing the dead session, so the preference is pushed only to a newcomer.
            carrierChanged = newCarrier != null && newCarrier != previousCarrier;
            attached = session.clearAttachedMedia();
            sessionLock.notifyAll();
        }
        if (attached != null) {
            // The media connection takes the session's terminal reason, or "closed-by-phone" when
            // the session gave none.
            attached.closeFromSession(
                    finalReason == null ? "closed-by-phone" : finalReason);
        }
        if (carrierChanged) {
            // Push the stored clipboard preference to the new carrier.
            newCarrier.setClipboardEnabled(clipboardEnabled);
        }
        // No window event is sent when the session has no terminal state, as after
        // closeWithoutWindowEvent.
        if (finalState != null) {
            onWindowState(session.sessionId, finalState, session.pkg, finalReason);
        }
        log("web fusion session destroyed " + session.sessionId + ": " + reason);
    }

    @Override
    public void onWindowState(String sessionId, String state, String pkg, String reason) {
        WebControlConnection control;
        boolean carrierChanged = false;
        WebFusionSession newCarrier = null;
        synchronized (sessionLock) {
            control = controlConnection;
            // Only the "grace" state reruns carrier selection, because selection picks among
            // sessions whose isLive is true.
            if ("grace".equals(state)) {
                WebFusionSession previousCarrier = clipboardCarrier;
                selectClipboardCarrierLocked();
                newCarrier = clipboardCarrier;
                carrierChanged = newCarrier != null && newCarrier != previousCarrier;
            }
        }
        if (carrierChanged) {
            // Push the stored clipboard preference to the new carrier.
            newCarrier.setClipboardEnabled(clipboardEnabled);
        }
        if (control != null) {
            // State events are dropped when no control connection is attached; they are not queued
            // for a later one.
            control.enqueueWindowState(sessionId, state, pkg, reason);
        }
    }

    @Override
    public void onLive(String sessionId) {
        WebFusionSession session;
        boolean carrierChanged = false;
        synchronized (sessionLock) {
            session = sessions.get(sessionId);
            // A live report for an unknown or destroyed session is ignored, so no "live" event
            // follows a teardown.
            if (session == null || session.isDestroyed()) {
                return;
            }
            WebFusionSession previousCarrier = clipboardCarrier;
            selectClipboardCarrierLocked();
            // True only when this session itself just became the carrier, not when some other
            // session took it.
            carrierChanged = clipboardCarrier == session && previousCarrier != clipboardCarrier;
        }
        onWindowState(sessionId, "live", session.pkg, null);
        if (carrierChanged) {
            // This session just became the carrier; give it the stored preference.
            session.setClipboardEnabled(clipboardEnabled);
        }
    }

    @Override
    public boolean isClipboardCarrier(String sessionId) {
        synchronized (sessionLock) {
            return clipboardCarrier != null && clipboardCarrier.sessionId.equals(sessionId);
        }
    }

    @Override
    public void onCarrierClipboardText(String text) {
        WebControlConnection control;
        synchronized (sessionLock) {
            // Sent to whatever control connection is current, without the client check that
            // enqueueControlJson applies.
            control = controlConnection;
        }
        if (control != null) {
            control.enqueueJson(3, 1,
                    "{\"text\":" + AgentJson.quote(text) + "}");
        }
    }

    @Override
    public void enqueueControlJson(String clientId, String json) {
        WebControlConnection control;
        synchronized (sessionLock) {
            control = controlConnection;
            // Dropped unless the current control connection belongs to clientId, so one client
            // never receives another's messages.
            if (control == null || !clientId.equals(control.clientId())) {
                return;
            }
        }
        control.enqueueJson(4, 1, json);
    }

    boolean importUploadedFile(String clientId, String sessionId, File file) {
        WebFusionSession session;
        synchronized (sessionLock) {
            session = sessions.get(sessionId);
        }
        // Ownership is checked after the lock is released; a null clientId or a session owned by
        // someone else returns false.
        if (session == null || clientId == null || !clientId.equals(session.clientId)) {
            return false;
        }
        return session.sendImportFiles(Collections.singletonList(
                file.getAbsolutePath()));
    }

    public boolean hasConnectedControlClient() {
        synchronized (sessionLock) {
            // An attached control connection with an empty client id does not count as connected.
            return enabled && controlConnection != null
                    && !controlConnection.clientId().isEmpty();
        }
    }

    /**
     * Copies an Android share descriptor into the web download directory and
     * announces a download token for it to the control client.
     */
    public boolean acceptSharedAndroidFile(String displayName, long declaredSize,
                                           ParcelFileDescriptor source) {
        WebControlConnection control;
        synchronized (sessionLock) {
            control = controlConnection;
        }
        // Without a control connection there is nobody to announce a token to, so the copy is not
        // attempted.
        if (control == null || source == null) {
            return false;
        }
        File download = new File(agentDir, "dl");
        // The mkdirs result is ignored; if the directory is missing, the FileOutputStream open
        // throws and the method returns false.
        download.mkdirs();
        // nanoTime keeps names distinct between shares; the ".part" file is what gets registered
        // for download.
        File destination = new File(download,
                "share-" + System.nanoTime() + ".part");
        try {
            // A null or blank display name becomes "Android file"; otherwise surrounding
            // whitespace is trimmed.
            String name = displayName == null || displayName.trim().isEmpty()
                    ? "Android file" : displayName.trim();
            // AutoCloseInputStream closes the descriptor when the stream closes, so
            // try-with-resources releases both.
            try (java.io.InputStream stream =
                         new ParcelFileDescriptor.AutoCloseInputStream(source);
                 FileOutputStream output =
                         new FileOutputStream(destination)) {
                byte[] buffer = new byte[256 * 1024];
                long total = 0;
                int read;
                while ((read = stream.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    total += read;
                }
                // A negative declaredSize means unknown and skips the check; declared 1000 with
                // 998 bytes read throws, which deletes the partial file.
                if (declaredSize >= 0 && total != declaredSize) {
                    throw new IOException("share size mismatch: " + total
                            + " != " + declaredSize);
                }
            }
            // Registered only after the copy and size check succeed, so a token never points at a
            // short file.
            String token = downloadRegistry.register(destination, name, System.currentTimeMillis());
            control.enqueueJson(4, 1,
                    "{\"c\":\"file-token\",\"token\":" + AgentJson.quote(token)
                    + ",\"name\":" + AgentJson.quote(name) + "}");
            return true;
        } catch (IOException failed) {
            // Any I/O failure, including a size mismatch or a failure to open the output, removes
            // the destination.
            destination.delete();
            return false;
        }
    }

    void setDeviceClipboardText(String text) {
        WebFusionSession carrier;
        synchronized (sessionLock) {
            carrier = clipboardCarrier;
        }
        if (carrier != null) {
            // Goes only to the current carrier; with no live session the text is dropped.
            carrier.setDeviceClipboardText(text);
        }
    }

    void setClipboardEnabled(boolean enabled) {
        WebFusionSession carrier;
        synchronized (sessionLock) {
            // Stored even with no carrier, so the preference reaches whichever session becomes the
            // carrier later.
            clipboardEnabled = enabled;
            carrier = clipboardCarrier;
        }
        if (carrier != null) {
            carrier.setClipboardEnabled(enabled);
        }
    }

    /**
     * Picks the live session with the lowest slot; with live slots 3 and 2 it picks 2, and with
     * none live it sets null.
     */
    private void selectClipboardCarrierLocked() {
        WebFusionSession selected = null;
        for (WebFusionSession session : sessions.values()) {
            if (session.isLive()
                    && (selected == null || session.slot < selected.slot)) {
                selected = session;
            }
        }
        clipboardCarrier = selected;
    }

    /**
     * True if any session or reservation belongs to a client other than clientId.
     */
    private boolean hasOtherClientLocked(String clientId) {
        for (WebFusionSession session : sessions.values()) {
            if (!clientId.equals(session.clientId)) {
                return true;
            }
        }
        for (PendingStart start : startingSessions.values()) {
            if (!clientId.equals(start.clientId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the service to be enabled, this connection to be the current control, its id to
     * match clientId and no other client to own a session or reservation.
     */
    private boolean isAuthoritativeControlLocked(WebControlConnection connection,
                                                 String clientId) {
        return enabled && controlConnection == connection && connection != null
                && clientId.equals(connection.clientId())
                && !hasOtherClientLocked(clientId);
    }

    private int activeSessionCountLocked() {
        return sessions.size() + startingSessions.size();
    }

    /**
     * Destroyed sessions stay in the map until onSessionDestroyed removes them, which is what
     * openWindow waits for.
     */
    private boolean hasDestroyingSessionLocked() {
        for (WebFusionSession session : sessions.values()) {
            if (session.isDestroyed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lowest slot held by neither a session nor a reservation; the fallback value is
     * only reached when all slots are taken.
     */
    private int firstFreeSlotLocked() {
        for (int slot = 1; slot <= MAX_SESSIONS; slot++) {
            boolean occupied = false;
            for (WebFusionSession session : sessions.values()) {
                occupied |= session.slot == slot;
            }
            for (PendingStart start : startingSessions.values()) {
                occupied |= start.slot == slot;
            }
            if (!occupied) {
                return slot;
            }
        }
        return MAX_SESSIONS;
    }

    private void rollbackStart(PendingStart start) {
        synchronized (sessionLock) {
            // The gate is cleared only when this reservation was still registered and was the
            // gate; waiters are woken either way.
            if (startingSessions.remove(start.sessionId) == start
                    && coldStartGate == start) {
                coldStartGate = null;
            }
            sessionLock.notifyAll();
        }
        // Finished after the lock is released, matching the order used in the other teardown
        // paths.
        start.finish();
    }

    void notifyConnectionChanged() {
        // Read once into a local so a concurrent setConnectionListener(null) cannot null it
        // between the check and the call.
        ConnectionListener listener = connectionListener;
        if (listener != null) {
            listener.onWebClientConnectionChanged();
        }
    }

    int agentVersionCode() {
        return agentVersionCode;
    }

    String deviceModel() {
        return deviceModel;
    }

    String deviceIdSha256() {
        return deviceIdSha256;
    }

    // --- Persistence ---------------------------------------------------

    private boolean readPersistedEnabled() {
        File file = new File(agentDir, WEB_STATE_FILE);
        // A missing state file means disabled.
        if (!file.isFile()) {
            return false;
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[512];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            // The whole file is read as UTF-8 text and only the "enabled" key is used, falling
            // back to false; an I/O error also yields false.
            return AgentJson.getBoolean(AgentJson.parseObject(text), "enabled", false);
        } catch (IOException e) {
            return false;
        }
    }

    private void writePersistedEnabled(boolean enabledValue) throws IOException {
        File file = new File(agentDir, WEB_STATE_FILE);
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(tmp)) {
            output.write(("{\"enabled\":" + enabledValue + "}").getBytes(StandardCharsets.UTF_8));
            // The temp file is synced to disk before the rename, so the file that replaces the
            // real one holds the full contents.
            output.getFD().sync();
        }
        // A failed rename leaves the old state file in place and surfaces as an IOException from
        // toggle.
        if (!tmp.renameTo(file)) {
            throw new IOException("failed to persist web service state");
        }
    }

    private static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xFF stops sign extension, so byte -1 prints as "ff" and each byte
                // gives exactly two hex digits, 64 in all.
                out.append(String.format("%02x", b & 0xFF));
            }
            return out.toString();
        } catch (Exception e) {
            // Any failure yields an empty string rather than an exception, so construction never
            // fails on hashing.
            return "";
        }
    }

    private static void log(String message) {
        // Messages go to standard error with a fixed prefix.
        System.err.println("[DraveTix Web Gateway] " + message);
    }

    /**
     * Immutable snapshot returned by status and toggle; activeSessions includes starting
     * reservations.
     */
    public static final class WebStatus {
        public final boolean enabled;
        public final int port;
        public final int activeSessions;

        WebStatus(boolean enabled, int port, int activeSessions) {
            this.enabled = enabled;
            this.port = port;
            this.activeSessions = activeSessions;
        }
    }
}
