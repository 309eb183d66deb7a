/*
 * Runs a Bluetooth LE presence service made of a GATT server and a presence advertiser, built and
 * torn down together as a pair. Triggers are Bluetooth state broadcasts, credential changes,
 * Bluetooth binder death, GATT registration failure and advertiser failure; each routes through
 * requestRebuild, which coalesces them into one posted rebuildRunnable that calls rebuildNow.
 * Every state change happens on the Handler's looper, and callbacks from the GATT server are
 * honoured only while that server is still currentGattServer. A repeating rotation timer swaps
 * only the advertiser with a fresh 4-byte nonce, and the same timer retries after failures.
 * start() must be called on the owning looper before anything else, while shutdown() may be called
 * from any thread.
 */
package com.mirotra.andfiles.helper.agent.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;

import agent.admin.ClientStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BLE presence lifecycle. Every Android side effect runs on the owning looper; callbacks from a
 * replaced GATT server are discarded.
 */
public final class BleTransportRuntime implements BleControlGattServer.Owner {

    /**
     * Wait after binder death before binderRecoveryRunnable tries a freshly built
     * BluetoothManager.
     */
    static final long BINDER_RECOVERY_DELAY_MS = 3_000L;

    /**
     * Elapsed-millisecond source passed to the connection governor; the public constructor
     * supplies SystemClock.elapsedRealtime, and the package-private one lets callers inject their
     * own.
     */
    interface Clock { long elapsedMs(); }

    /**
     * One token shared by every unauthenticated-deadline callback, so teardownBle can cancel all
     * of them with a single removeCallbacksAndMessages call.
     */
    private static final Object DEADLINE_TOKEN = new Object();

    /**
     * Nonce rotation period: 15 * 60_000 = 900000 ms normally, or 120000 ms when the probe flag is
     * passed to the public constructor.
     */
    static final long ADVERT_NONCE_ROTATION_MS_PRODUCTION = 15 * 60_000L;
    static final long ADVERT_NONCE_ROTATION_MS_PROBE = 120_000L;
    static final int ADVERTISE_MODE_DEFAULT = 0;
    static final int ADVERTISE_MODE_BOOSTED = 1;
    /**
     * Boosted advertising lasts this long after the most recent connection, then
     * advertBoostExpiryRunnable reverts to the default mode.
     */
    static final long ADVERT_BOOST_MS = 30_000L;
    /**
     * A new connection must authenticate within this window, or the server's
     * enforceUnauthenticatedDeadline is invoked for that device.
     */
    static final long UNAUTH_ALIVE_DEADLINE_MS = 5_000L;
    private static void log(String message) {
        System.err.println("[DraveTix Device Agent] ble-runtime: " + message);
    }

    private final Handler handler;
    private final SecureRandom random = new SecureRandom();
    private final Context context;
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    private final BleCredentialProvider credentialProvider;
    private final BleCommandHandler commandHandler;
    private final int capabilityBits;
    private final long rotationMs;
    private final Clock clock;
    /**
     * Values set in this class are starting, dormant, registering, ready, idle-no-credentials,
     * failed, degraded, stopping and stopped; the state receiver reads this value to decide
     * whether STATE_ON needs a rebuild.
     */
    private String lifecycle = "starting";
    private long rebuildEpoch;
    /**
     * True from the moment rebuildRunnable is posted until it runs, so that repeated requests post
     * it only once.
     */
    private boolean rebuildScheduled;
    /**
     * True only while rebuildNow is building; requests arriving meanwhile are recorded but not
     * posted.
     */
    private boolean bleTransitionInProgress;
    /**
     * Latest requested reason, where an empty string means no rebuild is pending; checked after
     * each transition to decide whether to start another rebuild.
     */
    private String pendingRebuildReason = "";
    private BleControlGattServer currentGattServer;
    private BlePresenceAdvertiser currentAdvertiser;
    /**
     * Mode reused by nonce rotation; teardownBle resets it to default, so each rebuilt advertiser
     * starts in default mode.
     */
    private int currentAdvertiseMode = ADVERTISE_MODE_DEFAULT;
    private final BleConnectionGovernor governor = new BleConnectionGovernor();
    private boolean receiverRegistered;
    private boolean binderDeathArmed;
    private IBinder bluetoothBinder;
    /**
     * Set first from any thread and checked by every posted task, so queued work becomes a no-op
     * once shutdown begins.
     */
    private final AtomicBoolean shutdownRequested = new AtomicBoolean();
    /**
     * Ensures shutdownOnOwner runs its teardown only once, even if called both directly and via a
     * posted task.
     */
    private final AtomicBoolean shutdownCompleted = new AtomicBoolean();
    /**
     * Fires every rotationMs and also serves as the retry timer after failures or while idle,
     * because rotateAdvertNonce turns into a rebuild when no registered server exists.
     */
    private final Runnable rotateRunnable = () -> {
        if (!shutdownRequested.get()) rotateAdvertNonce();
    };
    private final Runnable advertBoostExpiryRunnable = () -> {
        if (!shutdownRequested.get()) applyAdvertiseMode(ADVERTISE_MODE_DEFAULT);
    };
    /**
     * Added to ClientStore.listeners and may run on any thread, so it only hops onto the owner
     * looper.
     */
    private final Runnable credentialChangeListener = () -> {
        if (!shutdownRequested.get()) postToOwner(this::onCredentialsChangedOnOwner);
    };
    /**
     * Clears the flag before the shutdown check so later requests can post again; the reason is
     * taken and cleared first, so a request made during rebuildNow is seen as new work.
     */
    private final Runnable rebuildRunnable = () -> {
        rebuildScheduled = false;
        if (shutdownRequested.get()) return;
        String reason = pendingRebuildReason;
        pendingRebuildReason = "";
        rebuildNow(reason);
    };
    /**
     * Runs after binder death; if no usable adapter comes back, lifecycle becomes degraded, and
     * the next STATE_ON broadcast retries.
     */
    private final Runnable binderRecoveryRunnable = () -> {
        if (shutdownRequested.get()) return;
        if (!refreshBluetoothManager()) {
            lifecycle = "degraded";
            return;
        }
        if (adapter != null && adapter.isEnabled()) requestRebuild("binder-death-recovery");
        else lifecycle = "dormant";
    };
    /**
     * Registered with the owner handler in start(), so onReceive runs on the owning looper.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (shutdownRequested.get()) {
                return;
            }
            // TURNING_OFF is treated like OFF so the pair is torn down before the adapter
            // disappears; a pending rebuild is cancelled so it cannot run against a disabled
            // adapter.
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                teardownBle("bluetooth-off");
                cancelPendingRebuild();
                lifecycle = "dormant";
            } else if (state == BluetoothAdapter.STATE_ON) {
                // A pending binder recovery or a degraded state is resolved with a fresh manager.
                if (handler.hasCallbacks(binderRecoveryRunnable) || "degraded".equals(lifecycle)) {
                    handler.removeCallbacks(binderRecoveryRunnable);
                    if (!refreshBluetoothManager()) {
                        lifecycle = "degraded";
                        return;
                    }
                    requestRebuild("binder-death-recovery-on");
                } else if (!"ready".equals(lifecycle) && !"registering".equals(lifecycle)) {
                    requestRebuild("bluetooth-on");
                }
            }
        }
    };
    private final IBinder.DeathRecipient bluetoothDeathRecipient = this::onBinderDeath;
    /**
     * Clears the binder fields so armBinderDeath can link a new binder later, drops the pair and
     * delays recovery; a STATE_ON broadcast that arrives during the delay replaces the delayed
     * recovery.
     */
    private void onBinderDeathOnOwner() {
        if (shutdownRequested.get()) {
            return;
        }
        binderDeathArmed = false;
        bluetoothBinder = null;
        teardownBle("binder-death");
        cancelPendingRebuild();
        lifecycle = "dormant";
        if (!shutdownRequested.get()) handler.postDelayed(binderRecoveryRunnable, BINDER_RECOVERY_DELAY_MS);
    }

    /** Binder death can arrive on a Binder thread; serialize lifecycle mutation through the owner. */
    private void onBinderDeath() {
        if (shutdownRequested.get()) return;
        // binderDeathRunnable is a field so shutdownOnOwner can remove a death notice that is
        // still queued.
        handler.post(binderDeathRunnable);
    }

    private final Runnable binderDeathRunnable = this::onBinderDeathOnOwner;

    /**
     * Maps a device address to its pending timeout; touched only on the owner looper, and a new
     * connection from the same address replaces the earlier entry.
     */
    private final Map<String, Runnable> unauthDeadlines = new LinkedHashMap<>();

    /**
     * Only stores its arguments; registration, listeners and the first rebuild wait for start().
     */
    BleTransportRuntime(
            Handler handler,
            Context context,
            BluetoothManager manager,
            BluetoothAdapter adapter,
            BleCredentialProvider credentialProvider,
            BleCommandHandler commandHandler,
            int capabilityBits,
            long rotationMs,
            Clock clock) {
        this.handler = handler;
        this.context = context;
        this.manager = manager;
        this.adapter = adapter;
        this.credentialProvider = credentialProvider;
        this.commandHandler = commandHandler;
        this.capabilityBits = capabilityBits;
        this.rotationMs = rotationMs;
        this.clock = clock;
    }

    public BleTransportRuntime(
            Handler handler,
            Context context,
            BluetoothManager manager,
            BluetoothAdapter adapter,
            BleCredentialProvider credentialProvider,
            BleCommandHandler commandHandler,
            int capabilityBits,
            boolean bleNonceRotationProbeEnabled) {
        this(handler, context, manager, adapter, credentialProvider, commandHandler, capabilityBits,
            bleNonceRotationProbeEnabled ? ADVERT_NONCE_ROTATION_MS_PROBE
                : ADVERT_NONCE_ROTATION_MS_PRODUCTION,
            () -> SystemClock.elapsedRealtime());
    }

    public void start() {
        // Receiver registration and binder arming below touch owner-only state, so any other
        // thread is rejected.
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("start() must run on the owning looper");
        }
        context.registerReceiver(bluetoothStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                null, handler, Context.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
        ClientStore.listeners.add(credentialChangeListener);
        // Linked before the first rebuild; rebuildNow arms again if this attempt failed or the
        // binder later died.
        armBinderDeath();
        if (adapter == null || !adapter.isEnabled()) {
            lifecycle = "dormant";
        } else {
            requestRebuild("startup");
        }
    }

    /**
     * The flag is set before anything else so tasks already queued become no-ops. Off the looper,
     * the teardown is posted and the caller waits at most 10 seconds; if the post is refused
     * because the looper is exiting, the method returns without tearing down.
     */
    public void shutdown() {
        shutdownRequested.set(true);
        if (Looper.myLooper() == handler.getLooper()) shutdownOnOwner();
        else {
            CountDownLatch barrier = new CountDownLatch(1);
            if (handler.post(() -> {
                try { shutdownOnOwner(); } finally { barrier.countDown(); }
            })) {
                try {
                    // Bound the wait for the owner looper to finish shutting down.
                    barrier.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Listener and recovery callbacks are removed before teardown so nothing re-posts work; a
     * queued rebuildRunnable still runs but exits on the shutdown flag.
     */
    private void shutdownOnOwner() {
        if (!shutdownCompleted.compareAndSet(false, true)) {
            return;
        }
        lifecycle = "stopping";
        ClientStore.listeners.remove(credentialChangeListener);
        handler.removeCallbacks(binderDeathRunnable);
        handler.removeCallbacks(binderRecoveryRunnable);
        teardownBle("shutdown");
        if (receiverRegistered) {
            try { context.unregisterReceiver(bluetoothStateReceiver); } catch (Throwable ignored) {}
            receiverRegistered = false;
        }
        // Unlinks only when linkToDeath earlier succeeded on this binder.
        if (binderDeathArmed && bluetoothBinder != null) {
            try { bluetoothBinder.unlinkToDeath(bluetoothDeathRecipient, 0); } catch (Throwable ignored) {}
        }
        binderDeathArmed = false;
        lifecycle = "stopped";
    }

    /**
     * Requests coalesce: "bluetooth-on" followed by "credential-change" before the runnable runs
     * produces one rebuild logged as "credential-change". During a transition the reason is only
     * stored, and rebuildNow posts it when it finishes.
     */
    private void requestRebuild(String reason) {
        if (shutdownRequested.get()) {
            return;
        }
        pendingRebuildReason = reason;
        if (!rebuildScheduled && !bleTransitionInProgress) {
            rebuildScheduled = true;
            handler.post(rebuildRunnable);
        }
    }

    private void rebuildNow(String reason) {
        if (shutdownRequested.get()) {
            return;
        }
        // Re-entry guard that defers to the coalescing path instead of nesting transitions.
        if (bleTransitionInProgress) {
            requestRebuild(reason);
            return;
        }
        bleTransitionInProgress = true;
        // The logged epoch is epoch+1 because the counter is incremented only after the teardown.
        log("rebuild reason=" + reason + " epoch=" + (rebuildEpoch + 1) + " lifecycle=" + lifecycle);
        teardownBle(reason);
        rebuildEpoch++;
        lifecycle = "registering";
        try {
            if (adapter == null || !adapter.isEnabled()) {
                lifecycle = "dormant";
            } else if (credentialProvider.activeCredentials().isEmpty()) {
                lifecycle = "idle-no-credentials";
                handler.removeCallbacks(rotateRunnable);
                handler.postDelayed(rotateRunnable, rotationMs);
            } else {
                // Re-links the death recipient if binder death or an earlier failure left it
                // unarmed.
                armBinderDeath();
                byte[] advertNonce = new byte[4];
                random.nextBytes(advertNonce);
                BleControlGattServer server = new BleControlGattServer(
                    this, context, manager, random);
                BlePresenceAdvertiser advertiser = new BlePresenceAdvertiser(
                    adapter, capabilityBits, advertNonce, currentAdvertiseMode);
                // Fields are assigned before open and start, so callbacks arriving during open
                // pass the currentGattServer check and a throw can be cleaned up by teardownBle.
                currentGattServer = server;
                currentAdvertiser = advertiser;
                // lifecycle stays registering until onServiceRegistered reports this server and
                // updateReadyState marks it ready.
                server.open();
                advertiser.start();
                handler.removeCallbacks(rotateRunnable);
                handler.postDelayed(rotateRunnable, rotationMs);
            }
        } catch (Throwable error) {
            log("rebuild failed reason=" + reason + " error=" + error.getClass().getSimpleName());
            // Drop whatever was built so far; a rebuild queued meanwhile still runs.
            try {
                teardownBle("rebuild-failed");
                lifecycle = "failed";
                // Retries on the rotation timer rather than immediately, so repeated failures cost
                // one attempt per rotationMs.
                scheduleFailureRecheck();
            } finally {
                bleTransitionInProgress = false;
                if (!shutdownRequested.get() && !pendingRebuildReason.isEmpty() && !rebuildScheduled) {
                    rebuildScheduled = true;
                    handler.post(rebuildRunnable);
                }
            }
            return;
        }
        bleTransitionInProgress = false;
        // Run a rebuild that was requested while this transition was in progress.
        if (!shutdownRequested.get() && !pendingRebuildReason.isEmpty() && !rebuildScheduled) {
            rebuildScheduled = true;
            handler.post(rebuildRunnable);
        }
    }

    /**
     * Stops the advertiser before closing the server, then resets the governor and cancels every
     * unauthenticated deadline by its token. It leaves lifecycle and any pending rebuild to the
     * caller.
     */
    private void teardownBle(String reason) {
        handler.removeCallbacks(rotateRunnable);
        handler.removeCallbacks(advertBoostExpiryRunnable);
        currentAdvertiseMode = ADVERTISE_MODE_DEFAULT;
        if (currentAdvertiser != null) {
            currentAdvertiser.stop();
            currentAdvertiser = null;
        }
        if (currentGattServer != null) {
            currentGattServer.close();
            currentGattServer = null;
        }
        governor.resetConnections();
        handler.removeCallbacksAndMessages(DEADLINE_TOKEN);
        unauthDeadlines.clear();
    }

    /**
     * Reuses rotateRunnable: with no registered server, rotateAdvertNonce converts the tick into a
     * rebuild.
     */
    private void scheduleFailureRecheck() {
        handler.removeCallbacks(rotateRunnable);
        handler.postDelayed(rotateRunnable, rotationMs);
    }

    /**
     * Forgets the queued runnable and its reason together, so a later check of
     * pendingRebuildReason finds nothing pending.
     */
    private void cancelPendingRebuild() {
        handler.removeCallbacks(rebuildRunnable);
        rebuildScheduled = false;
        pendingRebuildReason = "";
    }

    /**
     * Once shutdown is requested even the current server is reported as stale.
     */
    @Override public boolean isCurrentGattServer(BleControlGattServer server) {
        return !shutdownRequested.get() && server == currentGattServer;
    }

    @Override public void onServiceRegistered(BleControlGattServer server) {
        if (server != currentGattServer) return;
        updateReadyState();
    }

    /**
     * Callbacks from a replaced server are ignored so they cannot tear down a newer pair.
     */
    @Override public void onServiceRegistrationFailed(BleControlGattServer server, int status) {
        if (server != currentGattServer) return;
        log("gatt service add failed status=" + status);
        // Drop both the advertiser and the GATT server and retry on the rotation timer.
        teardownBle("gatt-service-add-failure");
        lifecycle = "failed";
        scheduleFailureRecheck();
    }

    /**
     * Admission for unauthenticated links is decided by the governor from elapsed time alone.
     */
    @Override public boolean onUnauthenticatedConnectAllowed() {
        return governor.tryAcceptUnauthenticated(clock.elapsedMs());
    }

    /**
     * Each accepted connection boosts advertising and starts the UNAUTH_ALIVE_DEADLINE_MS timer
     * for that device.
     */
    @Override public void onConnectionEstablished(BleControlGattServer server,
            BluetoothDevice device) {
        if (server != currentGattServer) return;
        noteAdvertiseActivity();
        postUnauthDeadline(server, device);
    }

    @Override public void onSessionAuthenticated(BleControlGattServer server,
            BluetoothDevice device, String sessionId) {
        if (server != currentGattServer) return;
        cancelUnauthDeadline(device);
        // The governor may return the address of an older authenticated session to evict, and the
        // server then drops that session.
        String evicted = governor.onAuthenticated(device.getAddress(), clock.elapsedMs());
        if (evicted != null) {
            server.evictAuthenticatedByAddress(evicted);
        }
    }

    /**
     * Not filtered by server, so failures reported by a replaced server still count toward the
     * governor's record.
     */
    @Override public void onAuthenticationFailure() {
        governor.recordAuthFailure(clock.elapsedMs());
    }

    @Override public void onAuthenticatedActivity(BleControlGattServer server,
            BluetoothDevice device) {
        if (server != currentGattServer) return;
        governor.touchAuthenticated(device.getAddress(), clock.elapsedMs());
    }

    @Override public void onConnectionClosed(BleControlGattServer server,
            BluetoothDevice device, boolean authenticated) {
        if (server != currentGattServer) return;
        cancelUnauthDeadline(device);
        // Releases the governor slot matching how the connection ended: authenticated slots by
        // address, unauthenticated ones by count.
        if (authenticated) governor.releaseAuthenticated(device.getAddress());
        else governor.releaseUnauthenticated();
    }

    @Override public byte[] currentAdvertNonce() {
        BlePresenceAdvertiser advertiser = currentAdvertiser;
        // Returns four zero bytes when no advertiser exists, for example while idle or torn down.
        return advertiser != null ? advertiser.advertNonce() : new byte[4];
    }

    @Override public BleCredentialProvider credentialProvider() {
        return credentialProvider;
    }

    @Override public BleCommandHandler commandHandler() {
        return commandHandler;
    }

    /**
     * Re-arming cancels any earlier deadline for the same address first, so each address has at
     * most one pending timeout.
     */
    private void postUnauthDeadline(BleControlGattServer server, BluetoothDevice device) {
        String address = device.getAddress();
        cancelUnauthDeadline(device);
        Runnable timeout = () -> {
            unauthDeadlines.remove(address);
            // Also checks that the server is still current, so a timeout that survives a rebuild
            // does not act on a replaced server.
            if (!shutdownRequested.get() && server == currentGattServer) server.enforceUnauthenticatedDeadline(device);
        };
        unauthDeadlines.put(address, timeout);
        // postAtTime is scheduled on uptimeMillis, not on the injected Clock, so this deadline
        // ignores any test clock.
        handler.postAtTime(timeout, DEADLINE_TOKEN, SystemClock.uptimeMillis() + UNAUTH_ALIVE_DEADLINE_MS);
    }

    private void cancelUnauthDeadline(BluetoothDevice device) {
        Runnable timeout = unauthDeadlines.remove(device.getAddress());
        if (timeout != null) handler.removeCallbacks(timeout, DEADLINE_TOKEN);
    }

    /**
     * Forwards a network change to the authenticated sessions of the current server, if one
     * exists.
     */
    public void onNetworkChanged() {
        if (shutdownRequested.get()) return;
        BleControlGattServer server = currentGattServer;
        if (server != null) server.pushNetworkSnapshotToAuthenticated();
    }

    /**
     * Every connection restarts the 30-second expiry, so advertising stays boosted until 30
     * seconds after the last connection.
     */
    private void noteAdvertiseActivity() {
        if (shutdownRequested.get()) return;
        handler.removeCallbacks(advertBoostExpiryRunnable);
        handler.postDelayed(advertBoostExpiryRunnable, ADVERT_BOOST_MS);
        applyAdvertiseMode(ADVERTISE_MODE_BOOSTED);
    }

    private void applyAdvertiseMode(int mode) {
        // Same mode means no restart; otherwise the mode is recorded first so a later rotation
        // reuses it even when re-advertising is skipped below.
        if (currentAdvertiseMode == mode) return;
        currentAdvertiseMode = mode;
        if (shutdownRequested.get()) return;
        if (bleTransitionInProgress || currentAdvertiser == null || currentGattServer == null) return;
        if (adapter == null || !adapter.isEnabled()) return;
        reAdvertise(mode, currentAdvertiser.advertNonce());
    }

    /**
     * A healthy pair gets an advertiser-only swap that keeps GATT connections alive; any missing
     * or unregistered part, a running transition, or a disabled adapter yields a full rebuild
     * instead.
     */
    private void rotateAdvertNonce() {
        if (currentAdvertiser == null || !isGattServiceRegistered() || bleTransitionInProgress
                || adapter == null || !adapter.isEnabled()) {
            requestRebuild("advert-nonce-rotation");
            return;
        }
        byte[] nonce = new byte[4];
        random.nextBytes(nonce);
        log("advert nonce rotation (advertiser only, connections kept)");
        reAdvertise(currentAdvertiseMode, nonce);
        handler.removeCallbacks(rotateRunnable);
        handler.postDelayed(rotateRunnable, rotationMs);
    }

    /**
     * The replacement is stored before the old advertiser stops, and if it fails to start, the
     * whole pair is dropped and rebuilt, closing every live connection.
     */
    private void reAdvertise(int mode, byte[] nonce) {
        BlePresenceAdvertiser old = currentAdvertiser;
        BlePresenceAdvertiser replacement = new BlePresenceAdvertiser(
            adapter, capabilityBits, nonce, mode);
        currentAdvertiser = replacement;
        old.stop();
        try {
            replacement.start();
        } catch (Throwable error) {
            log("re-advertise failed mode=" + mode
                    + " error=" + error.getClass().getSimpleName()
                    + " -> full rebuild (drops all live connections)");
            teardownBle("re-advertise-failed");
            requestRebuild("re-advertise-failed");
        }
    }

    /**
     * Rebuilds only when having credentials disagrees with having an advertiser: credentials
     * appear while none is running, or the last credential goes while one runs.
     */
    private void onCredentialsChangedOnOwner() {
        if (shutdownRequested.get()) return;
        if (adapter != null && adapter.isEnabled()
                && !credentialProvider.activeCredentials().isEmpty() != (currentAdvertiser != null)
                && !bleTransitionInProgress) requestRebuild("credential-change");
    }

    private void updateReadyState() {
        if (currentGattServer != null && currentGattServer.isServiceRegistered()) {
            lifecycle = "ready";
        }
    }

    /**
     * Checked both before posting and when running, so a task queued just before shutdown still
     * does nothing.
     */
    @Override public void postToOwner(Runnable runnable) {
        // Runs the task on the owner looper unless shutdown has been requested.
        if (shutdownRequested.get()) return;
        handler.post(() -> {
            if (shutdownRequested.get()) return;
            runnable.run();
        });
    }

    /**
     * Reads the adapter's hidden service field by reflection, falling back to the
     * bluetooth_manager service; any failure leaves it unarmed silently, to be retried on the next
     * rebuild.
     */
    private void armBinderDeath() {
        if (binderDeathArmed) return;
        IBinder binder = null;
        try {
            // Prefer the adapter's current service binder; fall back to the bluetooth_manager service.
            Field service = BluetoothAdapter.class.getDeclaredField("mService");
            service.setAccessible(true);
            Object value = service.get(adapter);
            if (value instanceof IInterface) binder = ((IInterface) value).asBinder();
        } catch (Throwable ignored) {}
        try {
            if (binder == null) {
                Object binderValue = Class.forName("android.os.ServiceManager")
                    .getDeclaredMethod("getService", String.class).invoke(null, "bluetooth_manager");
                binder = (IBinder) binderValue;
            }
            if (binder == null) return;
            binder.linkToDeath(bluetoothDeathRecipient, 0);
            bluetoothBinder = binder;
            binderDeathArmed = true;
        } catch (Throwable ignored) {}
    }

    /**
     * Builds a new BluetoothManager through its Context constructor by reflection; on a null
     * adapter or any exception, the old manager and adapter are kept and false is returned.
     */
    private boolean refreshBluetoothManager() {
        try {
            Constructor<BluetoothManager> constructor = BluetoothManager.class.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            BluetoothManager newManager = constructor.newInstance(context);
            BluetoothAdapter newAdapter = newManager.getAdapter();
            if (newAdapter == null) return false;
            manager = newManager;
            adapter = newAdapter;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Used by rotation to decide between an advertiser-only swap and a full rebuild.
     */
    private boolean isGattServiceRegistered() {
        return currentGattServer != null && currentGattServer.isServiceRegistered();
    }
}
