/*
 * Keeps one chosen display awake for a session. It holds a partial wake lock, holds a
 * display-scoped screen wake lock obtained by reflection, and runs a daemon thread that checks
 * interactivity and pokes user activity through the system power service about every five seconds.
 * applyKeepAwake switches the loop on or off, wakeDisplayNow forces an immediate wake, and
 * releaseAll ends the instance for good. All mutable state is guarded by the single monitor lock,
 * which also wakes the loop thread, while binder and listener calls are made outside it. Each
 * state change is reported once to an optional Listener, and repeated log lines and failures are
 * throttled.
 */
package com.mirotra.andfiles.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;

/**
 * Instances come only from create, because the constructor is private.
 */
final class MirrorPowerController {
    private static final String LOG_TAG = "AndDrivePower";
    /**
     * Failure and state log lines with the same signature are suppressed for 30 seconds after the
     * last one written.
     */
    private static final long FAILURE_LOG_INTERVAL_MS = 30_000L;
    private static final long STATE_LOG_INTERVAL_MS = 30_000L;
    /**
     * Upper bound on how long the loop thread waits between passes; notifyAll from an entry method
     * cuts the wait short.
     */
    private static final long DISPLAY_KEEP_AWAKE_INTERVAL_MS = 5_000L;
    /**
     * Resolved once at class load and falls back to 0 if the PowerManager field cannot be read.
     */
    private static final int USER_ACTIVITY_EVENT_OTHER = resolveUserActivityEventOther();

    /**
     * Reason codes sent with each state report; resolveReason yields INTERACTIVE_FALSE or
     * DISPLAY_STATE_OFF from the probes, and the explicit wake path uses WAKE_REQUESTED.
     */
    static final byte DISPLAY_POWER_REASON_UNKNOWN = 0;
    static final byte DISPLAY_POWER_REASON_INTERACTIVE_FALSE = 1;
    static final byte DISPLAY_POWER_REASON_DISPLAY_STATE_OFF = 2;
    static final byte DISPLAY_POWER_REASON_VIRTUAL_DISPLAY_PAUSED = 3;
    static final byte DISPLAY_POWER_REASON_WAKE_REQUESTED = 4;

    /**
     * wireValue is the byte stored in lastReportedState, so change detection compares plain bytes.
     */
    enum DisplayPowerState {
        UNKNOWN((byte) 0),
        AWAKE((byte) 1),
        ASLEEP((byte) 2),
        WAKING((byte) 3);

        final byte wireValue;

        DisplayPowerState(byte wireValue) {
            this.wireValue = wireValue;
        }
    }

    /**
     * Invoked on whichever thread saw the change (the loop thread or the caller of
     * wakeDisplayNow), and never while this class holds lock.
     */
    interface Listener {
        void onDisplayPowerStateChanged(int displayId, @NonNull DisplayPowerState state, byte reason);
    }

    @NonNull
    private final Context context;
    @NonNull
    private final PowerManager powerManager;
    @NonNull
    private final DisplayManager displayManager;
    @Nullable
    private final Listener listener;
    @NonNull
    private final String sessionName;
    /**
     * Guards every mutable field below and is the monitor the loop thread waits on.
     */
    private final Object lock = new Object();

    @Nullable
    private Thread keepAwakeThread;
    private boolean keepAwakeEnabled;
    private boolean wakeDisplayAllowed;
    /**
     * -1 means no usable target, because sanitizeDisplayId maps every negative id to -1.
     */
    private int targetDisplayId = -1;
    /**
     * Set when the loop must skip its next timed wait and run a pass at once; each pass clears it
     * when it starts.
     */
    private boolean immediatePokeRequested;
    /**
     * One-way flag set by releaseAll; the entry methods and the loop read it under lock and return
     * once it is set.
     */
    private boolean released;

    @Nullable
    private WakeLock sessionPartialWakeLock;
    @Nullable
    private WakeLock displayScreenWakeLock;
    private int displayScreenWakeLockDisplayId = -1;
    /**
     * Once creating or releasing the display wake lock fails, this stays true, so later passes
     * stop retrying the reflective call.
     */
    private boolean displayScreenWakeLockDisabled;
    /**
     * Ensures the degraded message is logged only once per instance.
     */
    private boolean displayWakeLockDegraded;

    /**
     * Signatures and times for throttled logging; resetLoopStateLocked clears the signatures so
     * the next message is written at once.
     */
    private String lastStateLogSignature;
    private long lastStateLoggedAt;
    private String lastFailureSignature;
    private long lastFailureLoggedAt;
    /**
     * Last report sent to the listener; a report matching all three fields is dropped.
     */
    private int lastReportedDisplayId = -1;
    private byte lastReportedState = DisplayPowerState.UNKNOWN.wireValue;
    private byte lastReportedReason = DISPLAY_POWER_REASON_UNKNOWN;

    /**
     * Reflection results are cached on first success; a failed lookup leaves the field null, so it
     * is retried on the next call.
     */
    @Nullable
    private Object powerService;
    @Nullable
    private Method userActivityMethod;
    @Nullable
    private Method wakeUpWithDisplayIdMethod;
    @Nullable
    private Method isDisplayInteractiveMethod;
    @Nullable
    private Method displayContextUserActivityMethod;
    @Nullable
    private Method newWakeLockWithDisplayIdMethod;

    /**
     * A null or empty session name becomes the current uptime in hex, so wake lock tags and the
     * thread name still carry an identifier.
     */
    private MirrorPowerController(@NonNull Context context,
            @Nullable PowerManager powerManager,
            @Nullable DisplayManager displayManager,
            @Nullable String sessionName,
            @Nullable Listener listener) {
        this.context = context;
        this.powerManager = requirePowerManager(powerManager);
        this.displayManager = requireDisplayManager(displayManager);
        this.sessionName = sessionName == null || sessionName.isEmpty()
                ? Long.toHexString(SystemClock.uptimeMillis()) : sessionName;
        this.listener = listener;
    }

    /**
     * Throws IllegalArgumentException for a null context and IllegalStateException when the power
     * or display service is missing; no wake lock or thread starts until applyKeepAwake or
     * wakeDisplayNow is called.
     */
    @NonNull
    static MirrorPowerController create(@NonNull Context context,
            @Nullable String sessionName,
            @Nullable Listener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        Object powerServiceObject = context.getSystemService(Context.POWER_SERVICE);
        // The instanceof test also rejects a null service.
        if (!(powerServiceObject instanceof PowerManager)) {
            throw new IllegalStateException("Power manager service is unavailable");
        }
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        return new MirrorPowerController(context, (PowerManager) powerServiceObject, displayManager, sessionName,
                listener);
    }

    /**
     * Enabling acquires the partial wake lock, starts the loop thread if needed and requests an
     * immediate pass; disabling releases both wake locks and clears log signatures, while the
     * thread stays parked in wait. The id is sanitized first, so -5 becomes -1 and the loop then
     * skips that target.
     */
    void applyKeepAwake(boolean enabled, boolean wakeDisplayAllowed, int targetDisplayId) {
        boolean shouldWakeDisplay = false;
        int resolvedDisplayId = sanitizeDisplayId(targetDisplayId);
        synchronized (lock) {
            if (released) {
                return;
            }
            keepAwakeEnabled = enabled;
            this.wakeDisplayAllowed = wakeDisplayAllowed;
            updateTargetDisplayLocked(resolvedDisplayId);
            if (enabled) {
                ensureSessionPartialWakeLockHeldLocked();
                ensureKeepAwakeThreadLocked();
                immediatePokeRequested = true;
                // The explicit wake runs after the lock is released, because wakeDisplayNow takes
                // lock itself and makes binder calls.
                shouldWakeDisplay = wakeDisplayAllowed && resolvedDisplayId != -1;
            } else {
                releaseDisplayScreenWakeLockLocked();
                releaseSessionPartialWakeLockLocked();
                resetLoopStateLocked();
            }
            // Wakes the loop from either its idle wait or its timed wait, so new settings apply
            // immediately.
            lock.notifyAll();
        }
        if (shouldWakeDisplay) {
            wakeDisplayNow(resolvedDisplayId);
        }
    }

    /**
     * Does nothing when the id is unchanged. On a change, updateTargetDisplayLocked drops the
     * display wake lock and the log signatures are cleared, so the new display's state is logged
     * right away.
     */
    void updateTargetDisplay(int targetDisplayId) {
        int resolvedDisplayId = sanitizeDisplayId(targetDisplayId);
        synchronized (lock) {
            if (released) {
                return;
            }
            if (!updateTargetDisplayLocked(resolvedDisplayId)) {
                return;
            }
            resetLoopStateLocked();
            if (keepAwakeEnabled) {
                immediatePokeRequested = true;
            }
            lock.notifyAll();
        }
    }

    /**
     * Wakes one display synchronously, whether or not keep-awake is on. It reports WAKING, calls
     * wakeUpWithDisplayId only if the display is not already interactive, takes the display wake
     * lock, pokes user activity, then probes again and reports AWAKE or ASLEEP. Binder failures
     * are logged and do not stop the later steps.
     */
    void wakeDisplayNow(int targetDisplayId) {
        int resolvedDisplayId = sanitizeDisplayId(targetDisplayId);
        if (resolvedDisplayId == -1) {
            log("explicitWake skipped: invalid display");
            return;
        }
        synchronized (lock) {
            if (released) {
                return;
            }
            updateTargetDisplayLocked(resolvedDisplayId);
            // The partial wake lock is taken even when keep-awake is off; applyKeepAwake(false) or
            // releaseAll releases it.
            ensureSessionPartialWakeLockHeldLocked();
        }
        sendDisplayPowerStateIfChanged(resolvedDisplayId, DisplayPowerState.WAKING,
                DISPLAY_POWER_REASON_WAKE_REQUESTED);
        logStateThrottled(resolvedDisplayId, "explicitWake requested displayId=" + resolvedDisplayId, true);
        boolean interactiveBefore = tryIsDisplayInteractive(resolvedDisplayId);
        if (!interactiveBefore) {
            try {
                wakeDisplayViaBinder(resolvedDisplayId);
            } catch (Throwable error) {
                logFailureThrottled("explicitWake#wakeUpWithDisplayId", error);
            }
        }
        // released is checked again because releaseAll may have run during the binder calls above.
        synchronized (lock) {
            if (!released) {
                ensureDisplayScreenWakeLockHeld(resolvedDisplayId);
            }
        }
        try {
            pokeUserActivity(resolvedDisplayId);
        } catch (Throwable error) {
            logFailureThrottled("explicitWake#userActivity", error);
        }
        boolean interactiveAfter = tryIsDisplayInteractive(resolvedDisplayId);
        int displayState = resolveDisplayState(resolvedDisplayId);
        // Example: interactiveAfter true with display state OFF reports ASLEEP with reason
        // DISPLAY_STATE_OFF.
        if (isAsleep(interactiveAfter, displayState)) {
            sendDisplayPowerStateIfChanged(resolvedDisplayId, DisplayPowerState.ASLEEP,
                    resolveReason(interactiveAfter, displayState));
        } else {
            sendDisplayPowerStateIfChanged(resolvedDisplayId, DisplayPowerState.AWAKE,
                    DISPLAY_POWER_REASON_WAKE_REQUESTED);
        }
        logStateThrottled(resolvedDisplayId,
                "explicitWake result displayId=" + resolvedDisplayId
                        + " interactiveBefore=" + interactiveBefore
                        + " interactiveAfter=" + interactiveAfter
                        + " displayState=" + describeDisplayState(displayState),
                false);
    }

    /**
     * A second call returns at once. Under lock it drops both wake locks, marks the instance
     * released and wakes the loop. Outside lock it interrupts the thread and joins it for up to
     * one second, since the loop needs lock to see released. The join is skipped when called from
     * the loop thread, which would otherwise wait on itself.
     */
    void releaseAll() {
        Thread threadToJoin = null;
        synchronized (lock) {
            if (released) {
                return;
            }
            released = true;
            keepAwakeEnabled = false;
            wakeDisplayAllowed = false;
            immediatePokeRequested = false;
            releaseDisplayScreenWakeLockLocked();
            releaseSessionPartialWakeLockLocked();
            threadToJoin = keepAwakeThread;
            keepAwakeThread = null;
            lock.notifyAll();
        }
        if (threadToJoin != null && Thread.currentThread() != threadToJoin) {
            threadToJoin.interrupt();
            try {
                threadToJoin.join(1_000L);
            } catch (InterruptedException interruptedException) {
                // Restores the caller's interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
        log("releaseAll session=" + sessionName);
    }

    /**
     * Runs as the body of the daemon thread. It parks on lock while disabled, then under lock
     * snapshots targetDisplayId and clears immediatePokeRequested. It runs one pass without the
     * lock, then waits up to five seconds unless a new poke was requested during the pass. It
     * returns only after seeing released.
     */
    private void keepAwakeLoop() {
        while (true) {
            int displayId;
            synchronized (lock) {
                while (!released && !keepAwakeEnabled) {
                    try {
                        lock.wait();
                    } catch (InterruptedException interruptedException) {
                        // The loop is left only if released; releaseAll sets released before it
                        // interrupts the thread.
                        Thread.currentThread().interrupt();
                        if (released) {
                            return;
                        }
                    }
                }
                if (released) {
                    return;
                }
                displayId = targetDisplayId;
                immediatePokeRequested = false;
            }
            keepDisplayAwakeOnce(displayId);
            synchronized (lock) {
                if (released) {
                    return;
                }
                // If applyKeepAwake or updateTargetDisplay set immediatePokeRequested during the
                // pass, the wait is skipped and the next pass starts at once.
                if (keepAwakeEnabled && !immediatePokeRequested) {
                    try {
                        lock.wait(DISPLAY_KEEP_AWAKE_INTERVAL_MS);
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                        if (released) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Does one keep-awake pass, returning early for -1 or when released or disabled in the
     * meantime. It makes sure both wake locks are held and probes interactivity and display state.
     * If either probe shows sleep it reports ASLEEP with a reason and does not poke; otherwise it
     * pokes user activity and reports AWAKE.
     */
    private void keepDisplayAwakeOnce(int displayId) {
        if (displayId == -1) {
            return;
        }

        synchronized (lock) {
            if (released || !keepAwakeEnabled) {
                return;
            }
            // lock is reentrant, so taking it again inside this block is allowed.
            ensureSessionPartialWakeLockHeld();
            ensureDisplayScreenWakeLockHeld(displayId);
        }

        boolean interactive = tryIsDisplayInteractive(displayId);
        int displayState = resolveDisplayState(displayId);
        // Example: isDisplayInteractive returning false reports ASLEEP with INTERACTIVE_FALSE, and
        // allowImmediate makes each such pass log.
        if (isAsleep(interactive, displayState)) {
            byte reason = resolveReason(interactive, displayState);
            sendDisplayPowerStateIfChanged(displayId, DisplayPowerState.ASLEEP, reason);
            logStateThrottled(displayId,
                    "asleep displayId=" + displayId
                            + " interactive=" + interactive
                            + " displayState=" + describeDisplayState(displayState)
                            + " showOverlay=true",
                    true);
            return;
        }

        // Prefer the hidden IPowerManager call, fall back to the display context's PowerManager.
        String method;
        try {
            pokeUserActivityViaBinder(displayId);
            method = "binder.userActivity";
        } catch (Throwable binderError) {
            try {
                pokeUserActivityViaDisplayContext(displayId);
                method = "displayContext.userActivity";
            } catch (Throwable displayContextError) {
                // Both errors are folded into one message, so the throttle signature covers the
                // pair; AWAKE is not reported when both pokes fail.
                logFailureThrottled("keepAwake#userActivity",
                        new IllegalStateException(summarizeThrowable(binderError)
                                + " / " + summarizeThrowable(displayContextError)));
                return;
            }
        }
        sendDisplayPowerStateIfChanged(displayId, DisplayPowerState.AWAKE, DISPLAY_POWER_REASON_UNKNOWN);
        logStateThrottled(displayId,
                "keepAwake enabled=" + keepAwakeEnabled
                        + " targetDisplayId=" + displayId
                        + " screenWakeLockHeld=" + isDisplayScreenWakeLockHeld(displayId)
                        + " interactive=true"
                        + " method=" + method,
                false);
    }

    /**
     * Locking wrapper for callers that may not hold lock.
     */
    private void ensureSessionPartialWakeLockHeld() {
        synchronized (lock) {
            ensureSessionPartialWakeLockHeldLocked();
        }
    }

    @SuppressLint("WakelockTimeout")
    private void ensureSessionPartialWakeLockHeldLocked() {
        if (sessionPartialWakeLock == null) {
            sessionPartialWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "AndDrive:session:" + sessionName
            );
            sessionPartialWakeLock.setReferenceCounted(false);
        }
        if (!sessionPartialWakeLock.isHeld()) {
            sessionPartialWakeLock.acquire();
        }
    }

    /**
     * The WakeLock object is kept, so a later enable reacquires the same one.
     */
    private void releaseSessionPartialWakeLockLocked() {
        if (sessionPartialWakeLock == null || !sessionPartialWakeLock.isHeld()) {
            return;
        }
        sessionPartialWakeLock.release();
    }

    /**
     * Ids of 0 or below (the default display and -1) get no display-scoped lock, and any existing
     * one is released. For a positive id, a held lock for the same id is kept; otherwise it is
     * replaced by a bright-screen ON_AFTER_RELEASE lock from the reflective newWakeLock(int,
     * String, int) overload. Any failure disables this path for the rest of the instance.
     */
    private void ensureDisplayScreenWakeLockHeld(int displayId) {
        if (displayId <= 0) {
            synchronized (lock) {
                releaseDisplayScreenWakeLockLocked();
            }
            return;
        }
        synchronized (lock) {
            if (displayScreenWakeLockDisabled) {
                return;
            }
            if (displayScreenWakeLock != null
                    && displayScreenWakeLockDisplayId == displayId
                    && displayScreenWakeLock.isHeld()) {
                return;
            }
            releaseDisplayScreenWakeLockLocked();
            try {
                Method method = resolveNewWakeLockWithDisplayIdMethod();
                WakeLock newWakeLock = (WakeLock) method.invoke(
                        powerManager,
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        "AndDrive:display:" + displayId + ":" + sessionName,
                        displayId
                );
                newWakeLock.setReferenceCounted(false);
                newWakeLock.acquire();
                displayScreenWakeLock = newWakeLock;
                displayScreenWakeLockDisplayId = displayId;
            } catch (Throwable error) {
                disableDisplayScreenWakeLockLocked("unavailable", error);
            }
        }
    }

    /**
     * Used only to build log text.
     */
    private boolean isDisplayScreenWakeLockHeld(int displayId) {
        synchronized (lock) {
            return displayScreenWakeLock != null
                    && displayScreenWakeLockDisplayId == displayId
                    && displayScreenWakeLock.isHeld();
        }
    }

    /**
     * The fields are cleared before release, so they stay consistent even if release throws; such
     * a failure also disables further display wake locks.
     */
    private void releaseDisplayScreenWakeLockLocked() {
        WakeLock wakeLock = displayScreenWakeLock;
        int releasingDisplayId = displayScreenWakeLockDisplayId;
        displayScreenWakeLock = null;
        displayScreenWakeLockDisplayId = -1;
        if (wakeLock == null || !wakeLock.isHeld()) {
            return;
        }
        try {
            wakeLock.release();
        } catch (Throwable error) {
            disableDisplayScreenWakeLockLocked("release failed displayId=" + releasingDisplayId, error);
        }
    }

    /**
     * Returns whether the target changed, and callers use false to skip their resets. A change
     * always drops the display wake lock, because that lock is tied to the old id.
     */
    private boolean updateTargetDisplayLocked(int newDisplayId) {
        if (targetDisplayId == newDisplayId) {
            return false;
        }
        int oldDisplayId = targetDisplayId;
        targetDisplayId = newDisplayId;
        releaseDisplayScreenWakeLockLocked();
        log("target display changed old=" + oldDisplayId + " new=" + newDisplayId);
        return true;
    }

    /**
     * Created at most once per instance, since entry methods return early after release. It is a
     * daemon thread, so it does not keep the process alive.
     */
    private void ensureKeepAwakeThreadLocked() {
        if (keepAwakeThread != null) {
            return;
        }
        keepAwakeThread = new Thread(this::keepAwakeLoop, "anddrive-keep-awake-" + sessionName);
        keepAwakeThread.setDaemon(true);
        keepAwakeThread.start();
    }

    /**
     * Clearing the signatures lets the next state and failure messages bypass the 30 second
     * throttle.
     */
    private void resetLoopStateLocked() {
        lastStateLogSignature = null;
        lastFailureSignature = null;
    }

    /**
     * Compares and records the last report under lock, then calls the listener without holding
     * lock. Example: two passes that both see AWAKE/UNKNOWN on display 5 report once; switching to
     * display 6 reports again.
     */
    private void sendDisplayPowerStateIfChanged(int displayId,
            @NonNull DisplayPowerState state,
            byte reason) {
        @Nullable Listener currentListener = listener;
        synchronized (lock) {
            if (displayId == lastReportedDisplayId
                    && state.wireValue == lastReportedState
                    && reason == lastReportedReason) {
                return;
            }
            lastReportedDisplayId = displayId;
            lastReportedState = state.wireValue;
            lastReportedReason = reason;
        }
        if (currentListener != null) {
            currentListener.onDisplayPowerStateChanged(displayId, state, reason);
        }
    }

    /**
     * Uses the display-context path only if the binder path throws; an exception from the second
     * path propagates to the caller.
     */
    private void pokeUserActivity(int displayId) throws Exception {
        try {
            pokeUserActivityViaBinder(displayId);
        } catch (Throwable binderError) {
            pokeUserActivityViaDisplayContext(displayId);
        }
    }

    /**
     * Calls userActivity(displayId, uptime, event, flags 0) on the power service obtained by
     * reflection.
     */
    private void pokeUserActivityViaBinder(int displayId) throws Exception {
        Object service = resolvePowerService();
        Method method = resolveUserActivityMethod(service);
        method.invoke(
                service,
                Integer.valueOf(displayId),
                Long.valueOf(SystemClock.uptimeMillis()),
                Integer.valueOf(USER_ACTIVITY_EVENT_OTHER),
                Integer.valueOf(0)
        );
    }

    /**
     * Calls wakeUpWithDisplayId with the current uptime, a resolved wake reason, a description and
     * the package name.
     */
    private void wakeDisplayViaBinder(int displayId) throws Exception {
        Object service = resolvePowerService();
        Method method;
        try {
            method = resolveWakeUpWithDisplayIdMethod(service);
        } catch (NoSuchMethodException missing) {
            // Without the per-display call, the older wakeUp can wake display 0 alone.
            if (displayId != Display.DEFAULT_DISPLAY) {
                throw missing;
            }
            // This lookup is not cached, so it repeats on every default-display wake that takes
            // this path.
            service.getClass().getMethod("wakeUp", Long.TYPE, Integer.TYPE, String.class, String.class).invoke(service,
                    Long.valueOf(SystemClock.uptimeMillis()), Integer.valueOf(resolveWakeReasonApplication()),
                    "AndDrive virtual display keep awake", resolveOpPackageName());
            return;
        }
        method.invoke(
                service,
                Long.valueOf(SystemClock.uptimeMillis()),
                Integer.valueOf(resolveWakeReasonApplication()),
                "AndDrive virtual display keep awake",
                resolveOpPackageName(),
                Integer.valueOf(displayId)
        );
    }

    /**
     * Tries the binder probe first. If it throws, any display state other than OFF counts as
     * interactive, including UNKNOWN for a missing display.
     */
    private boolean tryIsDisplayInteractive(int displayId) {
        try {
            return isDisplayInteractiveViaBinder(displayId);
        } catch (Throwable ignored) {
            return resolveDisplayState(displayId) != Display.STATE_OFF;
        }
    }

    /**
     * A non-Boolean result, including null, becomes an exception so the caller falls back to the
     * display state.
     */
    private boolean isDisplayInteractiveViaBinder(int displayId) throws Exception {
        Object service = resolvePowerService();
        Method method = resolveIsDisplayInteractiveMethod(service);
        Object result = method.invoke(service, Integer.valueOf(displayId));
        if (!(result instanceof Boolean)) {
            throw new IllegalStateException("isDisplayInteractive did not return a boolean");
        }
        return ((Boolean) result).booleanValue();
    }

    /**
     * A missing display or any lookup error yields STATE_UNKNOWN, which isAsleep treats as awake.
     */
    private int resolveDisplayState(int displayId) {
        try {
            Display display = displayManager.getDisplay(displayId);
            return display == null ? Display.STATE_UNKNOWN : display.getState();
        } catch (Throwable ignored) {
            return Display.STATE_UNKNOWN;
        }
    }

    /**
     * Builds a Context bound to the display so its PowerManager addresses that display, then
     * reflectively calls its userActivity(long, int, int) overload. It throws when the display or
     * service is missing, and the callers catch that.
     */
    private void pokeUserActivityViaDisplayContext(int displayId) throws Exception {
        Display display = displayManager.getDisplay(displayId);
        if (display == null) {
            throw new IllegalStateException("Display " + displayId + " is unavailable");
        }
        Context displayContext = context.createDisplayContext(display);
        Object powerManagerObject = displayContext.getSystemService(Context.POWER_SERVICE);
        if (!(powerManagerObject instanceof PowerManager)) {
            throw new IllegalStateException("Power manager is unavailable for display " + displayId);
        }
        PowerManager displayPowerManager = (PowerManager) powerManagerObject;
        Method method = resolveDisplayContextUserActivityMethod(displayPowerManager);
        method.invoke(
                displayPowerManager,
                Long.valueOf(SystemClock.uptimeMillis()),
                Integer.valueOf(USER_ACTIVITY_EVENT_OTHER),
                Integer.valueOf(0)
        );
    }

    // Obtains the hidden IPowerManager binder interface through ServiceManager.
    @NonNull
    private Object resolvePowerService() throws Exception {
        // Cached after the first success; a null binder or interface throws without caching, so
        // the next call retries.
        if (powerService != null) {
            return powerService;
        }
        Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
        Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
        IBinder binder = (IBinder) getServiceMethod.invoke(null, Context.POWER_SERVICE);
        if (binder == null) {
            throw new IllegalStateException("Power service binder is unavailable");
        }
        Class<?> stubClass = Class.forName("android.os.IPowerManager$Stub");
        Method asInterfaceMethod = stubClass.getMethod("asInterface", IBinder.class);
        Object service = asInterfaceMethod.invoke(null, binder);
        if (service == null) {
            throw new IllegalStateException("IPowerManager is unavailable");
        }
        powerService = service;
        return powerService;
    }

    @NonNull
    private Method resolveUserActivityMethod(@NonNull Object service) throws Exception {
        // Looked up on the runtime class of the first service seen and reused after that;
        // getMethod finds only public methods.
        if (userActivityMethod != null) {
            return userActivityMethod;
        }
        userActivityMethod = service.getClass().getMethod(
                "userActivity",
                Integer.TYPE,
                Long.TYPE,
                Integer.TYPE,
                Integer.TYPE
        );
        return userActivityMethod;
    }

    @NonNull
    private Method resolveWakeUpWithDisplayIdMethod(@NonNull Object service) throws Exception {
        if (wakeUpWithDisplayIdMethod != null) {
            return wakeUpWithDisplayIdMethod;
        }
        wakeUpWithDisplayIdMethod = service.getClass().getMethod(
                "wakeUpWithDisplayId",
                Long.TYPE,
                Integer.TYPE,
                String.class,
                String.class,
                Integer.TYPE
        );
        return wakeUpWithDisplayIdMethod;
    }

    @NonNull
    private Method resolveIsDisplayInteractiveMethod(@NonNull Object service) throws Exception {
        if (isDisplayInteractiveMethod != null) {
            return isDisplayInteractiveMethod;
        }
        isDisplayInteractiveMethod = service.getClass().getMethod("isDisplayInteractive", Integer.TYPE);
        return isDisplayInteractiveMethod;
    }

    @NonNull
    private Method resolveDisplayContextUserActivityMethod(@NonNull PowerManager displayPowerManager) throws Exception {
        if (displayContextUserActivityMethod != null) {
            return displayContextUserActivityMethod;
        }
        // Cached from the first display's PowerManager and reused for every display.
        displayContextUserActivityMethod = displayPowerManager.getClass().getMethod(
                "userActivity",
                Long.TYPE,
                Integer.TYPE,
                Integer.TYPE
        );
        return displayContextUserActivityMethod;
    }

    // Hidden PowerManager overload that creates a wake lock scoped to a single display.
    @NonNull
    private Method resolveNewWakeLockWithDisplayIdMethod() throws Exception {
        // getDeclaredMethod together with setAccessible also reaches an overload that is not
        // public.
        if (newWakeLockWithDisplayIdMethod != null) {
            return newWakeLockWithDisplayIdMethod;
        }
        newWakeLockWithDisplayIdMethod = PowerManager.class.getDeclaredMethod(
                "newWakeLock",
                Integer.TYPE,
                String.class,
                Integer.TYPE
        );
        newWakeLockWithDisplayIdMethod.setAccessible(true);
        return newWakeLockWithDisplayIdMethod;
    }

    /**
     * Drops the reference without releasing it and disables the path permanently; the message is
     * logged only on the first call.
     */
    private void disableDisplayScreenWakeLockLocked(@NonNull String reason, @Nullable Throwable error) {
        displayScreenWakeLockDisabled = true;
        displayScreenWakeLock = null;
        displayScreenWakeLockDisplayId = -1;
        if (!displayWakeLockDegraded) {
            displayWakeLockDegraded = true;
            log("degraded display-scoped-screen-wakelock " + reason
                    + (error == null ? "" : ": " + summarizeThrowable(error)));
        }
    }

    /**
     * Falls back from the op package name to the package name, then to a fixed package string.
     */
    @NonNull
    private String resolveOpPackageName() {
        String packageName = context.getOpPackageName();
        if (packageName == null || packageName.isEmpty()) {
            packageName = context.getPackageName();
        }
        if (packageName == null || packageName.isEmpty()) {
            packageName = "com.android.shell";
        }
        return packageName;
    }

    /**
     * Read by reflection on every call, trying WAKE_REASON_APPLICATION, then WAKE_REASON_UNKNOWN,
     * then 0.
     */
    private static int resolveWakeReasonApplication() {
        try {
            return PowerManager.class.getField("WAKE_REASON_APPLICATION").getInt(null);
        } catch (Throwable ignored) {
            try {
                return PowerManager.class.getField("WAKE_REASON_UNKNOWN").getInt(null);
            } catch (Throwable ignoredToo) {
                return 0;
            }
        }
    }

    private static int resolveUserActivityEventOther() {
        try {
            return PowerManager.class.getField("USER_ACTIVITY_EVENT_OTHER").getInt(null);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @NonNull
    private static PowerManager requirePowerManager(@Nullable PowerManager powerManager) {
        if (powerManager == null) {
            throw new IllegalStateException("Power manager service is unavailable");
        }
        return powerManager;
    }

    @NonNull
    private static DisplayManager requireDisplayManager(@Nullable DisplayManager displayManager) {
        if (displayManager == null) {
            throw new IllegalStateException("Display manager service is unavailable");
        }
        return displayManager;
    }

    /**
     * Example: the same action and exception message within 30 seconds logs once, while a
     * different message logs at once.
     */
    private void logFailureThrottled(@NonNull String action, @NonNull Throwable error) {
        long now = SystemClock.uptimeMillis();
        String signature = action + "|" + summarizeThrowable(error);
        synchronized (lock) {
            if (signature.equals(lastFailureSignature)
                    && now - lastFailureLoggedAt < FAILURE_LOG_INTERVAL_MS) {
                return;
            }
            lastFailureSignature = signature;
            lastFailureLoggedAt = now;
        }
        log(action + " failed: " + summarizeThrowable(error));
    }

    /**
     * allowImmediate skips the throttle but still records the signature, so an identical
     * non-immediate message right after it is suppressed for 30 seconds.
     */
    private void logStateThrottled(int displayId, @NonNull String message, boolean allowImmediate) {
        long now = SystemClock.uptimeMillis();
        String signature = displayId + "|" + message;
        synchronized (lock) {
            if (!allowImmediate
                    && signature.equals(lastStateLogSignature)
                    && now - lastStateLoggedAt < STATE_LOG_INTERVAL_MS) {
                return;
            }
            lastStateLogSignature = signature;
            lastStateLoggedAt = now;
        }
        log(message);
    }

    /**
     * Example: an IllegalStateException with message "x" becomes "IllegalStateException:x"; an
     * empty message yields just the class name.
     */
    @NonNull
    private static String summarizeThrowable(@Nullable Throwable error) {
        if (error == null) {
            return "none";
        }
        String message = error.getMessage();
        if (message == null || message.isEmpty()) {
            return error.getClass().getSimpleName();
        }
        return error.getClass().getSimpleName() + ":" + message;
    }

    /**
     * Only ON and OFF are named; every other state prints as its numeric value.
     */
    @NonNull
    private static String describeDisplayState(int displayState) {
        switch (displayState) {
            case Display.STATE_ON:
                return "ON";
            case Display.STATE_OFF:
                return "OFF";
            default:
                return String.valueOf(displayState);
        }
    }

    /**
     * Writes each message to both logcat and stderr.
     */
    private static void log(@NonNull String message) {
        Log.i(LOG_TAG, message);
        System.err.println("[" + LOG_TAG + "] " + message);
    }

    /**
     * Either probe showing sleep is enough to count the display as asleep.
     */
    private static boolean isAsleep(boolean interactive, int displayState) {
        return !interactive || displayState == Display.STATE_OFF;
    }

    /**
     * Interactivity is checked first, so a display that is both non-interactive and OFF reports
     * INTERACTIVE_FALSE.
     */
    private static byte resolveReason(boolean interactive, int displayState) {
        if (!interactive) {
            return DISPLAY_POWER_REASON_INTERACTIVE_FALSE;
        }
        if (displayState == Display.STATE_OFF) {
            return DISPLAY_POWER_REASON_DISPLAY_STATE_OFF;
        }
        return DISPLAY_POWER_REASON_UNKNOWN;
    }

    /**
     * Positive ids pass through and DEFAULT_DISPLAY (0) stays 0, while every negative id becomes
     * -1; for example 7 gives 7, 0 gives 0, and -3 gives -1.
     */
    private static int sanitizeDisplayId(int displayId) {
        if (displayId > 0) {
            return displayId;
        }
        return displayId == Display.DEFAULT_DISPLAY ? Display.DEFAULT_DISPLAY : -1;
    }
}
