/*
 * Runs start and stop requests for the device's Wi-Fi hotspot one at a time and answers each
 * through the HotspotCommandHandler it is given. Both paths first check for shutdown and a
 * non-idle state, then consult the lease file through verifyLease. verifyLease ties the running
 * soft-AP configuration to the client that started it by comparing HMAC fingerprints. A start that
 * passes writes a start-requested lease, enters the starting state and hands the tethering result
 * to a SoftApStartWatcher. A stop enters the stopping state and posts its outcome to a
 * ProbeWatcher, and each watcher gets a timeout task queued on the host's Handler.
 */
package app.ble.peer;

import android.net.TetheringManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.Log2;
import app.callbacks.CallbackAdapter;
import app.mirror.HandlerExecutor;
import app.mirror.HotspotCommandHandler;
import app.mirror.JsonParser;
import app.mirror.PendingState;
import app.mirror.RunnableTask;
import app.task.LeaseCheck;
import app.task.MultiTaskDispatcher;

/**
 * Android hotspot state machine. The controller state is 1 (idle), 2 (starting)
 * or 3 (stopping).
 *
 *   start: write a "start-requested" lease → startTethering, guarded by a
 *       35 s watchdog. A hotspot that is already running is only reported
 *       back to the owner of a confirmed lease whose config fingerprint matches.
 *   stop: only the lease owner may stop; the lease must be confirmed and its
 *       config fingerprint must match → stopTethering, guarded by a 35 s
 *       watchdog. With no hotspot running the lease is simply cleared.
 */
public final class HotspotController {
    private static final int STATE_IDLE = 1;
    private static final int STATE_STARTING = 2;
    private static final int STATE_STOPPING = 3;
    /**
     * Framework soft-AP state value that getStatus, startHotspot and verifyLease treat as a
     * running hotspot; it is compared with getWifiApState, not with the controller's own state
     * values 1 to 3.
     */
    private static final int AP_ENABLED = 4;
    private static final long WATCHDOG_MS = 35000L;

    public final SoftApController framework;
    public final LeaseStore leaseStore;
    public final CallbackAdapter host;
    public final Sentinel scheduler;
    /**
     * Captured once at construction; startHotspot and stopHotspot read framework.tetheringManager
     * again rather than this field.
     */
    public final boolean tetheringAvailable;

    /**
     * Only startHotspot, stopHotspot and shutdown in this class assign it; any value other than
     * idle makes both request methods answer busy.
     */
    public int state = STATE_IDLE;
    /**
     * Watcher for the start in flight, or null; shutdown marks it finished, cancels its timeout
     * and poll tasks and drops it.
     */
    public SoftApStartWatcher pendingStart;
    public ProbeWatcher pendingStop;
    /**
     * Starts at 1 and is incremented by shutdown.
     */
    public long generation = 1;
    /**
     * Never reset once set, so every later start or stop answers controller-shutdown.
     */
    public boolean shutdown;

    public HotspotController(SoftApController framework,
                             LeaseStore leaseStore,
                             CallbackAdapter host) {
        this.framework = framework;
        this.leaseStore = leaseStore;
        this.host = host;
        this.scheduler = Sentinel.INSTANCE;
        this.tetheringAvailable = framework.tetheringManager != null;
    }

    public static void logMessage(String s) {
        Log2.println("[DraveTix Device Agent] hotspot: ", s, System.err);
    }

    /**
     * Returns EMPTY unless the framework reports the AP enabled, status 2 when the lease check
     * fails or no IPv4 address is known, and status 1 with the address and lease owner otherwise.
     */
    public HotspotStatus getStatus() {
        if (framework.getWifiApState() != AP_ENABLED) return HotspotStatus.EMPTY;
        LeaseCheck c = verifyLease();
        if (!c.ok) return new HotspotStatus(2, null, null, false);
        // When c.ok is true the lease is not null, because verifyLease only reports ok after it
        // has read a lease.
        PendingState p = (PendingState) c.pending;
        String ip = framework.getIpv4Address();
        if (ip == null || ip.isEmpty()) {
            return new HotspotStatus(2, null, null, false);
        }
        return new HotspotStatus(1,
                ip,
                p != null ? (String) p.owner : null,
                true);
    }

    /** Cancels any in-flight start or stop and refuses all later requests. */
    public void shutdown() {
        // A second call returns at once, so generation is bumped only once.
        if (shutdown) return;
        shutdown = true;
        generation++;
        if (pendingStart != null) {
            pendingStart.finished = true;
            host.cancel(pendingStart.timeoutTask);
            host.cancel(pendingStart.pollTask);
            pendingStart = null;
        }
        if (pendingStop != null) {
            pendingStop.finished = true;
            host.cancel(pendingStop.timeoutTask);
            host.cancel(pendingStop.pollTask);
            pendingStop = null;
        }
        state = STATE_IDLE;
    }

    /**
     * Checks run in this order: shutdown, busy, hotspot already up, framework state, lease write.
     * Each early return answers out once, while the success path leaves the answer to the watcher
     * and the tethering callback.
     */
    public void startHotspot(String requesterId, long operationId, HotspotCommandHandler out) {
        if (shutdown) {
            out.handleStartHotspot(StartResult.ofError("controller-shutdown"));
            return;
        }
        if (state != STATE_IDLE) {
            out.handleStartHotspot(StartResult.ofError("busy:" + Log2.controllerStateName(state)));
            return;
        }
        // A running hotspot is never restarted; credentials go back only to the owner of a
        // confirmed lease whose fingerprint matches. For example, requester B facing a lease owned
        // by A gets external-active.
        if (framework.getWifiApState() == AP_ENABLED) {
            LeaseCheck c = verifyLease();
            if (!c.ok
                    || c.pending == null
                    || !((PendingState) c.pending).owner.equals(requesterId)) {
                out.handleStartHotspot(new StartResult(2, 2,
                        null, null, null, "external-active"));
                return;
            }
            SoftApSnapshot config = framework.readSnapshot();
            String ip = framework.getIpv4Address();
            // The credentials reply needs a readable config, a non-empty address, SSID and
            // passphrase; otherwise it is an error rather than a partial answer.
            if (config == null || ip == null || ip.isEmpty() || config.ssid.isEmpty()
                    || config.passphrase.isEmpty()) {
                out.handleStartHotspot(StartResult.ofError("owned-active-response-field-missing"));
                return;
            }
            out.handleStartHotspot(new StartResult(1, framework.getSecurityMode(),
                    config.ssid, config.passphrase, ip, "ok"));
            return;
        }
        int fw = framework.getWifiApState();
        // only framework states 2 and 5 mean that no hotspot is running
        boolean fwIdle = fw != 1 && fw != 3 && fw != AP_ENABLED && fw != 6;
        // The reply carries the lowercased state name after framework-state:.
        if (!fwIdle) {
            logMessage("start refused: framework-state="
                    + Log2.frameworkStateName(framework.getWifiApState()));
            out.handleStartHotspot(StartResult.ofError("framework-state:"
                    + Log2.frameworkStateName(framework.getWifiApState()).toLowerCase()));
            return;
        }
        logMessage("start requested: frameworkState=" + Log2.frameworkStateName(framework.getWifiApState())
                + " tetheringAvailable=" + (framework.tetheringManager != null)
                + " timeoutMs=" + WATCHDOG_MS);
        // The lease is written before tethering starts, with an empty fingerprint because no
        // config exists yet. Any throwable from writeLease, including an empty requesterId or a
        // rethrown IOException, becomes requested-marker-write-failed.
        boolean written;
        try {
            leaseStore.writeLease(operationId, requesterId, "start-requested", "");
            written = true;
        } catch (Throwable e) {
            written = false;
        }
        if (!written) {
            out.handleStartHotspot(StartResult.ofError("requested-marker-write-failed"));
            return;
        }
        // The state is set before the watchdog and startTethering, so a start or stop made while
        // this one is in flight is answered busy.
        state = STATE_STARTING;
        final SoftApStartWatcher w = new SoftApStartWatcher(this, requesterId, operationId, out);
        pendingStart = w;
        ((HandlerExecutor) host.executor).handler.postDelayed(w.timeoutTask, WATCHDOG_MS);
        framework.startTethering(new MultiTaskDispatcher(18, this, w));
    }

    /**
     * Checks run in this order: shutdown, busy, ownership, lease verification. Only a lease owner
     * passes, and a missing lease counts as not-owner.
     */
    public void stopHotspot(String requesterId, HotspotCommandHandler out) {
        if (shutdown) {
            out.handleStopHotspot(JsonParser.ofPrefix("controller-shutdown"));
            return;
        }
        if (state != STATE_IDLE) {
            out.handleStopHotspot(JsonParser.ofPrefix("busy:" + Log2.controllerStateName(state)));
            return;
        }
        // The cleared flag skips the file read, so after clearLease every requester is not-owner
        // until a new lease is written.
        PendingState p = leaseStore.cleared ? null : leaseStore.readLease();
        if (p == null || !p.owner.equals(requesterId)) {
            out.handleStopHotspot(new JsonParser("not-owner", 2, false));
            return;
        }
        LeaseCheck c = verifyLease();
        if (!c.ok) {
            // A confirmed lease with no hotspot running (framework state 2 or 5) is simply
            // cleared, giving ok only when both deletion and the re-read succeed. Every other
            // failure, such as an unconfirmed stage, unreadable config or HMAC error, answers
            // fingerprint-mismatch-refuse-stop.
            if ("no-active-hotspot".equals(c.reason)) {
                boolean cleared = leaseStore.clearLease();
                out.handleStopHotspot(cleared ? new JsonParser("ok", 1, false)
                        : JsonParser.ofPrefix("lease-clear-failed"));
                return;
            }
            out.handleStopHotspot(JsonParser.ofPrefix("fingerprint-mismatch-refuse-stop"));
            return;
        }
        // The stopping state and the watchdog are in place before the stop attempt, so every
        // outcome below reaches p2.
        state = STATE_STOPPING;
        final ProbeWatcher p2 = new ProbeWatcher(this, out);
        pendingStop = p2;
        ((HandlerExecutor) host.executor).handler.postDelayed(p2.timeoutTask, WATCHDOG_MS);

        String stopResult;
        if (framework.tetheringManager == null) {
            stopResult = "failed:no-tethering-manager";
        } else {
            try {
                // stopTethering(int) is looked up at runtime by reflection on the manager's class.
                java.lang.reflect.Method stopFn = framework.tetheringManager.getClass()
                        .getMethod("stopTethering", int.class);
                stopFn.invoke(framework.tetheringManager, TetheringManager.TETHERING_WIFI);
                stopResult = "requested";
            } catch (java.lang.reflect.InvocationTargetException e) {
                // The exception thrown inside stopTethering is unwrapped, so a SecurityException
                // there yields failed:stop-exception:SecurityException rather than the reflection
                // wrapper's name.
                stopResult = "failed:stop-exception:"
                        + e.getTargetException().getClass().getSimpleName();
            } catch (Throwable e) {
                stopResult = "failed:stop-exception:" + e.getClass().getSimpleName();
            }
        }

        // The result string, whether success or failure, is posted on host to the stop watcher
        // instead of being answered here.
        host.post(new RunnableTask(11, p2, stopResult));
    }

    /**
     * Reasons come back in check order: no-lease, stage-not-confirmed, no-active-hotspot or
     * framework-state-unavailable, config-unreadable, hmac-error, then the fingerprint result.
     * Only fingerprint-match sets ok, so a start-requested lease fails even while the AP runs.
     */
    public LeaseCheck verifyLease() {
        PendingState p = leaseStore.cleared ? null : leaseStore.readLease();
        int apState = framework.getWifiApState();
        boolean apActive = apState == AP_ENABLED;
        if (p == null) return new LeaseCheck(null, "no-lease", false);
        if (!"start-confirmed".equals(p.stage)) {
            return new LeaseCheck(p, "stage-not-confirmed", false);
        }
        if (!apActive) {
            if (apState == 2 || apState == 5) {
                return new LeaseCheck(p, "no-active-hotspot", false);
            }
            return new LeaseCheck(p, "framework-state-unavailable", false);
        }
        SoftApSnapshot config = framework.readSnapshot();
        if (config == null) return new LeaseCheck(p, "config-unreadable", false);
        String hmac;
        try {
            hmac = leaseStore.computeHmac(config);
        } catch (Throwable e) {
            return new LeaseCheck(p, "hmac-error", false);
        }
        // MessageDigest.isEqual compares the full arrays without stopping at the first differing
        // byte; a null HMAC counts as a mismatch.
        boolean match = hmac != null
                && MessageDigest.isEqual(
                hmac.getBytes(StandardCharsets.US_ASCII),
                ((String) p.configHmac).getBytes(StandardCharsets.US_ASCII));
        return new LeaseCheck(p, match ? "fingerprint-match" : "fingerprint-mismatch", match);
    }
}
