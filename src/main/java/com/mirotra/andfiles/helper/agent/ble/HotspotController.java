/*
 * Drives a Wi-Fi hotspot through HotspotEnvironment and records ownership in HotspotLeaseStore, so
 * the agent only reports or stops a hotspot whose config fingerprint it stored itself. start
 * writes a requested marker and asks the system to start tethering. A StartFlow then polls every
 * 200 ms until the hotspot is active with a gateway, writes the confirmed lease and answers the
 * listener. stop runs a StopFlow that polls until the framework is definitely inactive, then
 * clears the lease. Only one flow runs at a time, tracked by phase, and every callback, tick and
 * timeout goes through the Poster and first re-checks that its flow is still current.
 */
package com.mirotra.andfiles.helper.agent.ble;

import android.os.SystemClock;

public final class HotspotController implements HotspotStatusSource {
    /**
     * Polling period for both flows; with the 35 s timeouts a flow polls at most about 175 times.
     */
    private static final long TICK_INTERVAL_MS = 200L;
    public static final long START_TIMEOUT_MS = 35_000L;
    public static final long STOP_TIMEOUT_MS = 35_000L;

    public enum StartOutcome {
        SUCCESS,
        EXTERNAL_ACTIVE,
        START_FAILED,
        UNPROVABLE_LEAK
    }

    public enum StopOutcome {
        STOPPED,
        NOT_OWNER,
        STOP_FAILED
    }

    /**
     * Result of evaluateOwnership, which always sets owned and fingerprintMatched to the same
     * value; reason names the check that decided the result.
     */
    public static final class Ownership {
        public final boolean owned;
        public final boolean fingerprintMatched;
        public final boolean active;
        public final HotspotLeaseStore.Lease lease;
        public final String reason;

        Ownership(boolean owned, boolean fingerprintMatched, boolean active,
                  HotspotLeaseStore.Lease lease, String reason) {
            this.owned = owned;
            this.fingerprintMatched = fingerprintMatched;
            this.active = active;
            this.lease = lease;
            this.reason = reason;
        }
    }

    /**
     * Only SUCCESS carries ssid, password and gateway; every failure factory leaves them null and
     * sets band to 2.
     */
    public static final class StartResult {
        public final StartOutcome outcome;
        public final String ssid;
        public final String password;
        public final String gateway;
        public final int band;
        public final String reason;

        private StartResult(StartOutcome outcome, String ssid, String password,
                            String gateway, int band, String reason) {
            this.outcome = outcome;
            this.ssid = ssid;
            this.password = password;
            this.gateway = gateway;
            this.band = band;
            this.reason = reason;
        }

        static StartResult success(String ssid, String password, String gateway, int band) {
            return new StartResult(StartOutcome.SUCCESS, ssid, password, gateway, band, "ok");
        }

        static StartResult external() {
            return new StartResult(StartOutcome.EXTERNAL_ACTIVE, null, null, null,
                    2, "external-active");
        }

        static StartResult startFailed(String reason) {
            return new StartResult(StartOutcome.START_FAILED, null, null, null,
                    2, reason);
        }

        static StartResult unprovableLeak(String reason) {
            return new StartResult(StartOutcome.UNPROVABLE_LEAK, null, null, null,
                    2, reason);
        }
    }

    public static final class StopResult {
        public final StopOutcome outcome;
        public final String reason;

        private StopResult(StopOutcome outcome, String reason) {
            this.outcome = outcome;
            this.reason = reason;
        }

        static StopResult stopped() {
            return new StopResult(StopOutcome.STOPPED, "ok");
        }

        static StopResult notOwner() {
            return new StopResult(StopOutcome.NOT_OWNER, "not-owner");
        }

        static StopResult stopFailed(String reason) {
            return new StopResult(StopOutcome.STOP_FAILED, reason);
        }
    }

    /**
     * keptMarker is true whenever the lease was left in the store, including when a clear was
     * attempted and failed.
     */
    public static final class ReclaimResult {
        public final boolean reclaimed;
        public final boolean deletedStale;
        public final boolean keptMarker;
        public final String reason;

        ReclaimResult(boolean reclaimed, boolean deletedStale, boolean keptMarker,
                      String reason) {
            this.reclaimed = reclaimed;
            this.deletedStale = deletedStale;
            this.keptMarker = keptMarker;
            this.reason = reason;
        }
    }

    public interface StartListener {
        void onStartResult(StartResult result);
    }

    public interface StopListener {
        void onStopResult(StopResult result);
    }

    /**
     * Injected so tests can drive time. The default uses elapsed realtime, which keeps counting
     * through deep sleep and ignores wall-clock changes.
     */
    interface Clock {
        Clock SYSTEM = () -> SystemClock.elapsedRealtime();

        long elapsedRealtimeMs();
    }

    /**
     * All flow work is queued here. removePending matches by Runnable identity, which is why each
     * flow keeps its timeout and tick as fields.
     */
    public interface Poster {
        void post(Runnable action);

        void postDelayed(Runnable action, long delayMs);

        void removePending(Runnable action);
    }

    private static void log(String message) {
        System.err.println("[DraveTix Device Agent] hotspot: " + message);
    }

    /**
     * STARTING or STOPPING means startFlow or stopFlow holds the running flow; finish and shutdown
     * return to IDLE and null the flow together.
     */
    private enum Phase { IDLE, STARTING, STOPPING }

    private final HotspotEnvironment env;
    private final HotspotLeaseStore lease;
    private final Poster poster;
    private final Clock clock;
    private final boolean tetheringAvailable;

    private Phase phase = Phase.IDLE;
    private StartFlow startFlow;
    private StopFlow stopFlow;
    private boolean shutdownRequested;
    /**
     * Bumped only by shutdown. Flows capture it at creation, so anything they queued before
     * shutdown fails isCurrent.
     */
    private long lifecycleGeneration = 1L;

    HotspotController(HotspotEnvironment env,
                      HotspotLeaseStore lease,
                      Poster poster,
                      Clock clock,
                      boolean tetheringAvailable) {
        this.env = env;
        this.lease = lease;
        this.poster = poster;
        this.clock = clock;
        this.tetheringAvailable = tetheringAvailable;
    }

    /**
     * Tethering availability is read from the environment once here; hotspotControllable never
     * sees later changes.
     */
    public HotspotController(HotspotEnvironment env, HotspotLeaseStore lease, Poster poster) {
        this(env, lease, poster, Clock.SYSTEM, env.tetheringAvailable());
    }

    public boolean hotspotControllable() {
        return tetheringAvailable;
    }

    /**
     * Idempotent. It ends both flows without notifying their listeners and leaves the lease and
     * the hotspot as they are; afterwards start and stop fail with controller-shutdown.
     */
    public void shutdown() {
        if (shutdownRequested) return;
        shutdownRequested = true;
        lifecycleGeneration++;
        if (startFlow != null) {
            startFlow.cancelForShutdown();
            startFlow = null;
        }
        if (stopFlow != null) {
            stopFlow.cancelForShutdown();
            stopFlow = null;
        }
        phase = Phase.IDLE;
    }

    /**
     * Checks run in order, and the first one that fails decides the reason: no lease, lease not
     * confirmed, hotspot not enabled, config unreadable, HMAC error, then the fingerprint
     * comparison. Only a confirmed lease plus an enabled hotspot whose current config HMAC equals
     * the stored one counts as owned.
     */
    public Ownership evaluateOwnership() {
        HotspotLeaseStore.Lease current = lease.read();
        HotspotEnvironment.FrameworkState state = env.hotspotFrameworkState();
        boolean active = state.isEnabled();
        if (current == null) {
            return new Ownership(false, false, active, null, "no-lease");
        }
        if (!current.isConfirmed()) {
            return new Ownership(false, false, active, current, "stage-not-confirmed");
        }
        // A hotspot that is not enabled is split in two. DISABLED or FAILED gives
        // no-active-hotspot, which callers act on by clearing the lease. Transitional or UNKNOWN
        // states give framework-state-unavailable, which callers treat as unproven.
        if (!active) {
            if (!state.isDefinitelyInactive()) {
                return new Ownership(false, false, false, current, "framework-state-unavailable");
            }
            return new Ownership(false, false, false, current, "no-active-hotspot");
        }
        SoftApFingerprint.ConfigIdentity identity = env.currentConfigIdentity();
        if (identity == null) {
            return new Ownership(false, false, true, current, "config-unreadable");
        }
        String mac;
        // Any Throwable from the HMAC, errors included, yields an unowned result instead of
        // propagating.
        try {
            mac = lease.configHmac(identity);
        } catch (Throwable tr) {
            return new Ownership(false, false, true, current, "hmac-error");
        }
        // The active config must match the fingerprint stored when this agent confirmed the hotspot.
        boolean matched = SoftApFingerprint.constantTimeEqualsHex(mac, current.configHmac);
        return new Ownership(matched, matched, true, current,
                matched ? "fingerprint-match" : "fingerprint-mismatch");
    }

    @Override
    public HotspotStateView hotspotState() {
        if (!env.hotspotActive()) {
            return HotspotStateView.NONE;
        }
        Ownership ownership = evaluateOwnership();
        if (!ownership.owned) {
            return new HotspotStateView(2, null, null, false);
        }
        String gateway = env.softApGatewayAddress();
        if (gateway == null || gateway.isEmpty()) {
            return new HotspotStateView(2, null, null, false);
        }
        String owner = ownership.lease != null ? ownership.lease.ownerClientId : null;
        return new HotspotStateView(1, gateway, owner, true);
    }

    /**
     * Settles a stored lease. A requested lease is deleted only when the hotspot is definitely
     * off, because otherwise the start may have gone through. An owned confirmed lease is
     * rewritten with the current generation. A fingerprint mismatch or a definitely inactive
     * hotspot deletes the lease. Every other unproven case keeps it and records why in the reason.
     */
    public ReclaimResult reclaimOnRestart() {
        HotspotLeaseStore.Lease current = lease.read();
        if (current == null) {
            return new ReclaimResult(false, false, false, "no-lease");
        }
        if (current.isRequested()) {
            if (env.hotspotDefinitelyInactive()) {
                boolean cleared = lease.clearOwnership();
                // For example, a failed clear returns reclaimed=false, deletedStale=false,
                // keptMarker=true with reason clear-requested-failed.
                return new ReclaimResult(false, cleared, !cleared,
                        cleared ? "deleted-requested-no-active" : "clear-requested-failed");
            }
            return new ReclaimResult(false, false, true, "kept-requested-active");
        }

        Ownership ownership = evaluateOwnership();
        if (ownership.owned) {
            try {
                lease.reclaimWithCurrentGeneration(current);
            } catch (Throwable tr) {
                return new ReclaimResult(false, false, true, "reclaim-write-failed-kept");
            }
            return new ReclaimResult(true, false, false, "reclaimed");
        }

        // Only these two reasons allow deletion: a mismatch means the running hotspot is not the
        // recorded one, and no-active-hotspot means nothing is running.
        if ("fingerprint-mismatch".equals(ownership.reason)) {
            boolean cleared = lease.clearOwnership();
            return new ReclaimResult(false, cleared, !cleared,
                    cleared ? "deleted-mismatch" : "clear-mismatch-failed");
        }
        if ("no-active-hotspot".equals(ownership.reason)) {
            boolean cleared = lease.clearOwnership();
            return new ReclaimResult(false, cleared, !cleared,
                    cleared ? "deleted-inactive" : "clear-inactive-failed");
        }
        // For example, a confirmed lease with an UNKNOWN framework state gives
        // kept-unprovable:framework-state-unavailable.
        return new ReclaimResult(false, false, true, "kept-unprovable:" + ownership.reason);
    }

    /**
     * Guards run in order: shutdown, then busy. Next, an already active hotspot is answered
     * without starting anything. Only after that is the framework state checked for a transition
     * that blocks a new start.
     */
    public void start(String clientId, long nonce, StartListener listener) {
        if (shutdownRequested) {
            listener.onStartResult(StartResult.startFailed("controller-shutdown"));
            return;
        }
        if (phase != Phase.IDLE) {
            listener.onStartResult(StartResult.startFailed("busy:" + phase));
            return;
        }
        // An active hotspot is never restarted. The owning client gets its credentials again; any
        // other client, or an unproven hotspot, gets external-active.
        if (env.hotspotActive()) {
            Ownership ownership = evaluateOwnership();
            if (ownership.owned) {
                if (ownership.lease != null && ownership.lease.ownerClientId.equals(clientId)) {
                    listener.onStartResult(successFromActive());
                } else {
                    listener.onStartResult(StartResult.external());
                }
            } else {
                listener.onStartResult(StartResult.external());
            }
            return;
        }
        // Reached only when hotspotActive is false. A DISABLING, ENABLING, ENABLED or UNKNOWN
        // state here refuses the start, while DISABLED and FAILED let it proceed.
        if (env.hotspotStartBlocked()) {
            log("start refused: framework-state="
                    + env.hotspotFrameworkState().name());
            listener.onStartResult(StartResult.startFailed("framework-state:"
                    + env.hotspotFrameworkState().name().toLowerCase()));
            return;
        }

        log("start requested: frameworkState=" + env.hotspotFrameworkState().name()
                + " tetheringAvailable=" + env.tetheringAvailable()
                + " timeoutMs=" + START_TIMEOUT_MS);
        // The requested marker is written before the system call, so reclaimOnRestart finds a
        // requested lease if the process dies mid-start; if this write fails, nothing is started.
        try {
            lease.writeRequested(clientId, nonce);
        } catch (Throwable tr) {
            listener.onStartResult(StartResult.startFailed("requested-marker-write-failed"));
            return;
        }
        // The system callback is re-posted to the poster and checks isCurrent. A result arriving
        // after the timeout, a failure or shutdown is therefore dropped.
        phase = Phase.STARTING;
        StartFlow flow = new StartFlow(clientId, nonce, listener);
        startFlow = flow;
        flow.armTimeout();
        env.startWifiTethering(result -> poster.post(() -> {
            if (!flow.isCurrent()) return;
            flow.onSystemResult(result);
        }));
    }

    /**
     * Rebuilds the success response from the live config when the owner repeats start. A missing
     * field fails instead of returning partial credentials.
     */
    private StartResult successFromActive() {
        SoftApFingerprint.ConfigIdentity identity = env.currentConfigIdentity();
        String gateway = env.softApGatewayAddress();
        if (identity == null
                || gateway == null
                || gateway.isEmpty()
                || identity.ssid.isEmpty()
                || identity.passphrase.isEmpty()) {
            return StartResult.startFailed("owned-active-response-field-missing");
        }
        return StartResult.success(identity.ssid, identity.passphrase, gateway,
                env.wireBand());
    }

    /**
     * Only the client named in the lease may stop. If the hotspot is already definitely off, the
     * lease is cleared and stopped is reported with no system call. Any other unproven state, such
     * as an unknown framework state, unreadable config or an unconfirmed lease, is refused with
     * the fingerprint-mismatch reason. The system is never asked to stop a hotspot not proven
     * owned.
     */
    public void stop(String clientId, StopListener listener) {
        if (shutdownRequested) {
            listener.onStopResult(StopResult.stopFailed("controller-shutdown"));
            return;
        }
        if (phase != Phase.IDLE) {
            listener.onStopResult(StopResult.stopFailed("busy:" + phase));
            return;
        }
        HotspotLeaseStore.Lease current = lease.read();
        if (current == null || !current.ownerClientId.equals(clientId)) {
            listener.onStopResult(StopResult.notOwner());
            return;
        }
        Ownership ownership = evaluateOwnership();
        if (!ownership.owned) {
            if ("no-active-hotspot".equals(ownership.reason)) {
                listener.onStopResult(lease.clearOwnership()
                        ? StopResult.stopped()
                        : StopResult.stopFailed("lease-clear-failed"));
            } else {
                listener.onStopResult(StopResult.stopFailed("fingerprint-mismatch-refuse-stop"));
            }
            return;
        }
        phase = Phase.STOPPING;
        StopFlow flow = new StopFlow(listener);
        stopFlow = flow;
        flow.armTimeout();
        env.stopWifiTethering(result -> poster.post(() -> {
            if (!flow.isCurrent()) return;
            flow.onSystemResult(result);
        }));
    }

    /**
     * While a flow runs, an external change only triggers an immediate poll. When idle, it drops
     * any stored lease, requested or confirmed, once the framework reports the hotspot definitely
     * off, and returns true only if that clear succeeded.
     */
    @Override
    public boolean onExternalTetherChange() {
        if (shutdownRequested) return false;
        if (phase == Phase.STARTING && startFlow != null) {
            startFlow.onExternalEvent();
            return false;
        }
        if (phase == Phase.STOPPING && stopFlow != null) {
            stopFlow.onExternalEvent();
            return false;
        }
        if (lease.read() == null) {
            return false;
        }
        if (!env.hotspotDefinitelyInactive()) {
            return false;
        }
        return lease.clearOwnership();
    }

    /**
     * One start attempt; requestId holds the caller's nonce and goes into the confirmed lease. It
     * finishes at most once, through confirm, a failure or the timeout, and every entry point
     * checks isCurrent first.
     */
    private final class StartFlow {
        final String ownerClientId;
        final long requestId;
        final StartListener listener;
        final long deadline;
        final long generation;
        /**
         * Kept as fields so removePending can find these exact instances.
         */
        final Runnable timeout = this::onTimeout;
        final Runnable tick = this::onTick;
        boolean systemStarted;
        boolean done;
        // A FAILED state left over from an earlier attempt is ignored until a non-failed state has been seen.
        final boolean failedBeforeRequest;
        boolean sawNonFailedState;

        StartFlow(String ownerClientId, long requestId, StartListener listener) {
            this.ownerClientId = ownerClientId;
            this.requestId = requestId;
            this.listener = listener;
            // The deadline and the posted timeout both use START_TIMEOUT_MS, and whichever is
            // noticed first ends the flow.
            this.deadline = clock.elapsedRealtimeMs() + START_TIMEOUT_MS;
            this.generation = lifecycleGeneration;
            this.failedBeforeRequest = env.hotspotFrameworkState()
                    == HotspotEnvironment.FrameworkState.FAILED;
        }

        boolean isCurrent() {
            return !done
                    && !shutdownRequested
                    && generation == lifecycleGeneration
                    && startFlow == this;
        }

        void armTimeout() {
            poster.postDelayed(timeout, START_TIMEOUT_MS);
        }

        /**
         * Only the string started counts as success. It does not finish the flow but starts
         * polling for the gateway. Any other string fails through leakSafeFailure, because the
         * hotspot may still have come up.
         */
        void onSystemResult(String result) {
            if (!isCurrent()) return;
            log("system start callback: " + result);
            if ("started".equals(result)) {
                systemStarted = true;
                onTick();
                return;
            }
            finish(leakSafeFailure("start-callback:" + result));
        }

        /**
         * Confirmation needs the system callback, a gateway address and an active hotspot at the
         * same time. An external event can run this before the callback, which starts polling
         * early.
         */
        void onTick() {
            if (!isCurrent()) return;
            if (systemStarted
                    && env.softApGatewayAddress() != null
                    && env.hotspotActive()) {
                confirm();
                return;
            }
            // Example: the state is FAILED at construction, so failedBeforeRequest is true. After
            // started, polls still reading FAILED keep waiting. Once ENABLING is seen,
            // sawNonFailedState becomes true, and a later FAILED ends the flow with
            // softap-framework-failed. Without a stale FAILED, the first FAILED after started
            // fails at once.
            HotspotEnvironment.FrameworkState state = env.hotspotFrameworkState();
            if (state != HotspotEnvironment.FrameworkState.FAILED) {
                sawNonFailedState = true;
            } else if (systemStarted
                    && (!failedBeforeRequest || sawNonFailedState)) {
                finish(leakSafeFailure("softap-framework-failed"));
                return;
            }
            // Checked on each poll as well as by the posted timeout.
            if (clock.elapsedRealtimeMs() >= deadline) {
                onTimeout();
                return;
            }
            poster.postDelayed(tick, TICK_INTERVAL_MS);
        }

        void onExternalEvent() {
            onTick();
        }

        /**
         * The confirmed lease with the config HMAC is written before the response fields are
         * checked, so even response-field-missing leaves the hotspot recorded as owned and
         * stoppable by this client. An unreadable config or a failed write leaves a running
         * hotspot without a provable lease, reported as an unprovable leak.
         */
        void confirm() {
            SoftApFingerprint.ConfigIdentity identity = env.currentConfigIdentity();
            if (identity == null) {
                finish(StartResult.unprovableLeak("config-unreadable-after-start"));
                return;
            }
            String mac;
            try {
                mac = lease.configHmac(identity);
                lease.writeConfirmed(ownerClientId, requestId, mac);
            } catch (Throwable tr) {
                finish(StartResult.unprovableLeak("confirm-write-failed"));
                return;
            }
            String gateway = env.softApGatewayAddress();
            if (identity.ssid.isEmpty() || identity.passphrase.isEmpty()
                    || gateway == null || gateway.isEmpty()) {
                finish(StartResult.startFailed("response-field-missing"));
                return;
            }
            finish(StartResult.success(identity.ssid, identity.passphrase,
                    gateway, env.wireBand()));
        }

        void onTimeout() {
            if (!isCurrent()) return;
            finish(leakSafeFailure("softap-ready-timeout"));
        }

        // Reports a leak when a hotspot may still be running that this agent cannot prove it owns.
        StartResult leakSafeFailure(String reason) {
            // After a timeout with an UNKNOWN state, the reason becomes
            // softap-ready-timeout:framework-state-unavailable. With an active hotspot, the result
            // is a plain failure only when evaluateOwnership proves ownership.
            if (env.hotspotDefinitelyInactive()) {
                return StartResult.startFailed(reason);
            }
            if (!env.hotspotActive()) {
                return StartResult.unprovableLeak(reason + ":framework-state-unavailable");
            }
            Ownership ownership = evaluateOwnership();
            return ownership.owned
                    ? StartResult.startFailed(reason)
                    : StartResult.unprovableLeak(reason);
        }

        /**
         * State is reset before the listener runs, so the listener may call start or stop again
         * from inside its callback. Elapsed time is derived from the deadline: started at 1000 ms,
         * the deadline is 36000; finishing at 6000 logs 35000 - 30000 = 5000.
         */
        void finish(StartResult result) {
            if (!isCurrent()) return;
            log("start finished: systemStarted=" + systemStarted
                    + " frameworkState=" + env.hotspotFrameworkState().name()
                    + " gatewayPresent=" + (env.softApGatewayAddress() != null)
                    + " elapsedMs=" + (START_TIMEOUT_MS - Math.max(0L, deadline - clock.elapsedRealtimeMs())));
            done = true;
            poster.removePending(timeout);
            poster.removePending(tick);
            phase = Phase.IDLE;
            startFlow = null;
            listener.onStartResult(result);
        }

        /**
         * Ends the flow without calling the listener; shutdown nulls startFlow itself.
         */
        void cancelForShutdown() {
            done = true;
            poster.removePending(timeout);
            poster.removePending(tick);
        }
    }

    /**
     * Success is judged only from the framework state, never from the callback string, which is
     * kept only to explain a timeout. A callback of stopped while the state stays DISABLING ends
     * at the deadline as not-inactive:stopped.
     */
    private final class StopFlow {
        final StopListener listener;
        final long deadline;
        final long generation;
        final Runnable timeout = this::onTimeout;
        final Runnable tick = this::onTick;
        boolean done;
        String systemResult = "pending";

        StopFlow(StopListener listener) {
            this.listener = listener;
            this.deadline = clock.elapsedRealtimeMs() + STOP_TIMEOUT_MS;
            this.generation = lifecycleGeneration;
        }

        boolean isCurrent() {
            return !done
                    && !shutdownRequested
                    && generation == lifecycleGeneration
                    && stopFlow == this;
        }

        void armTimeout() {
            poster.postDelayed(timeout, STOP_TIMEOUT_MS);
        }

        void onSystemResult(String result) {
            if (!isCurrent()) return;
            systemResult = result;
            onTick();
        }

        void onTick() {
            if (!isCurrent()) return;
            // The lease is cleared only once the hotspot is definitely off. A failed clear is
            // still reported as a stop failure, though the hotspot is down.
            if (env.hotspotDefinitelyInactive()) {
                boolean cleared = lease.clearOwnership();
                finish(cleared ? StopResult.stopped() : StopResult.stopFailed("lease-clear-failed"));
                return;
            }
            if (clock.elapsedRealtimeMs() >= deadline) {
                onTimeout();
                return;
            }
            poster.postDelayed(tick, TICK_INTERVAL_MS);
        }

        void onExternalEvent() {
            onTick();
        }

        void onTimeout() {
            if (!isCurrent()) return;
            finish(StopResult.stopFailed("not-inactive:" + systemResult));
        }

        void finish(StopResult result) {
            if (!isCurrent()) return;
            done = true;
            poster.removePending(timeout);
            poster.removePending(tick);
            phase = Phase.IDLE;
            stopFlow = null;
            listener.onStopResult(result);
        }

        void cancelForShutdown() {
            done = true;
            poster.removePending(timeout);
            poster.removePending(tick);
        }
    }
}
