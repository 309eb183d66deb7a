/*
 * Keeps one chosen display awake for a mirroring session by combining wake locks with reflective
 * calls into the hidden power service, and reports each change in display power state to the
 * connected client as a packet. explicitWake drives the flow: it records the target display, wakes
 * the display if it is not interactive, takes a display-scoped bright wake lock, sends user
 * activity, then rechecks and reports the outcome. Reflected methods and the power service proxy
 * are looked up once and cached in fields. The lock object guards the wake-lock, released and
 * dedup state, and releaseAll is terminal: afterwards explicitWake and positive-id acquires return
 * early.
 */
package app.mirror;

import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import app.text.MessageFormatter;
import app.Log2;
import com.mirotra.andfiles.helper.MirrorServerMain;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DisplayWakeController {
    public static final int userActivityEventOther;
    public final ShellContext context;
    public final DisplayManager displayManager;
    /**
     * -1 means no display-scoped lock is recorded; it changes together with displayWakeLock.
     */
    public int displayWakeId = -1;
    public PowerManager.WakeLock displayWakeLock;
    public boolean explicitWakeActive;
    /**
     * Ensures the degraded message is logged at most once per instance, however many failures
     * follow.
     */
    public boolean loggedDegraded;
    public Method newWakeLockMethod;
    public long lastFailureTimeMillis;
    public String lastFailureKey;
    public long lastStateTimeMillis;
    public String lastStateKey;
    public Method displayUserActivityMethod;
    /**
     * Once set, acquireDisplayWakeLock stops trying for the rest of this instance; nothing in this
     * class clears it.
     */
    public boolean degraded;
    /**
     * Together with lastPowerState and lastPowerFlags, this holds the last reported tuple used to
     * suppress duplicate packets. The -1 start means the first report from explicitWake, which
     * never passes a negative id, always goes out.
     */
    public int lastPowerDisplayId = -1;
    public byte lastPowerState = 0;
    public byte lastPowerFlags = 0;

    /**
     * Guards the display lock, released flag, target and both log-dedup windows; the same object
     * is notified by releaseAll.
     */
    public final Object lock = new Object();
    public int lastReportedDisplayId = -1;
    public int targetDisplayId = -1;
    public boolean wakeRequested;
    public boolean released;
    public Thread thread;
    public Method userActivityMethod;
    public Object powerService;
    public Method wakeUpMethod;
    public Method isDisplayInteractiveMethod;
    public final PowerManager powerManager;
    public final String sessionTag;
    public PowerManager.WakeLock sessionWakeLock;
    public final ControlHandler host;

    static {
        int i = 0;
        // The constant is read reflectively so class loading cannot fail where it is missing; any
        // error leaves 0.
        try {
            i = PowerManager.class.getField("USER_ACTIVITY_EVENT_OTHER").getInt(null);
        } catch (Throwable th) {
        }
        userActivityEventOther = i;
    }

    public DisplayWakeController(ShellContext shellContext, PowerManager powerManager, DisplayManager displayManager, String str, ControlHandler host) {
        this.context = shellContext;
        if (powerManager == null) {
            throw new IllegalStateException("Power manager service is unavailable");
        }
        this.powerManager = powerManager;
        if (displayManager == null) {
            throw new IllegalStateException("Display manager service is unavailable");
        }
        this.displayManager = displayManager;
        // A missing or empty tag falls back to uptime in hex, e.g. 90061 ms gives "15fcd". The tag
        // ends both wake lock names.
        this.sessionTag = str != null && !str.isEmpty() ? str : Long.toHexString(SystemClock.uptimeMillis());
        this.host = host;
    }

    public static void logInfo(String str) {
        Log.i("AndDrivePower", str);
        // Each message goes to both logcat and stderr, the latter with the bracketed tag prefix.
        Log2.printTagged("[AndDrivePower] ", str, System.err);
    }

    /**
     * An IllegalStateException with message "x" yields "IllegalStateException:x"; a null or empty
     * message yields the simple name alone.
     */
    public static String describeThrowable(Throwable th) {
        String message = th.getMessage();
        if (message != null && !message.isEmpty()) {
            return th.getClass().getSimpleName() + ":" + message;
        }
        return th.getClass().getSimpleName();
    }

    public final void markDegraded(String str, Throwable th) {
        // Clears the display lock fields without releasing. Both callers have already released or
        // cleared the lock before getting here.
        this.degraded = true;
        this.displayWakeLock = null;
        this.displayWakeId = -1;
        if (this.loggedDegraded) {
            return;
        }
        this.loggedDegraded = true;
        logInfo("degraded display-scoped-screen-wakelock " + str + ": " + describeThrowable(th));
    }

    public final void acquireDisplayWakeLock(int i) {
        // A non-positive id only releases, so display 0 never ends up holding a display-scoped
        // lock through this method.
        if (i <= 0) {
            synchronized (this.lock) {
                releaseDisplayWakeLock();
            }
            return;
        }
        synchronized (this.lock) {
            if (this.degraded || this.released) {
                return;
            }
            PowerManager.WakeLock wakeLock = this.displayWakeLock;
            // If the same display's lock is still held, there is nothing to do, which avoids a
            // release and reacquire on every call.
            if (wakeLock != null && this.displayWakeId == i && wakeLock.isHeld()) {
                return;
            }
            releaseDisplayWakeLock();
            try {
                if (this.newWakeLockMethod == null) {
                    // The three-argument newWakeLock taking a display id is not public, so it is
                    // fetched with getDeclaredMethod, made accessible and cached.
                    Method declaredMethod = PowerManager.class.getDeclaredMethod("newWakeLock", new Class[]{Integer.TYPE, String.class, Integer.TYPE});
                    this.newWakeLockMethod = declaredMethod;
                    declaredMethod.setAccessible(true);
                }
                // SCREEN_BRIGHT_WAKE_LOCK | ON_AFTER_RELEASE, scoped to the given display
                PowerManager.WakeLock wakeLock2 = (PowerManager.WakeLock) this.newWakeLockMethod.invoke(this.powerManager, 536870922, "AndDrive:display:" + i + ":" + this.sessionTag, Integer.valueOf(i));
                // Not reference-counted, so a single release frees it no matter how often acquire
                // ran.
                wakeLock2.setReferenceCounted(false);
                wakeLock2.acquire();
                this.displayWakeLock = wakeLock2;
                this.displayWakeId = i;
            } catch (Throwable th) {
                markDegraded("unavailable", th);
            }
        }
    }

    public final void acquireSessionWakeLock() {
        // Created lazily once per instance and never reference-counted; acquire is skipped while
        // it is already held. This method does not take the lock.
        if (this.sessionWakeLock == null) {
            String str = "AndDrive:session:" + this.sessionTag;
            PowerManager.WakeLock wakeLock = this.powerManager.newWakeLock(1, str);
            this.sessionWakeLock = wakeLock;
            wakeLock.setReferenceCounted(false);
        }
        if (this.sessionWakeLock.isHeld()) {
            return;
        }
        this.sessionWakeLock.acquire();
    }

    public final boolean isDisplayInteractive(int i) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object powerService = getPowerService();
        if (this.isDisplayInteractiveMethod == null) {
            this.isDisplayInteractiveMethod = powerService.getClass().getMethod("isDisplayInteractive", Integer.TYPE);
        }
        Object objInvoke = this.isDisplayInteractiveMethod.invoke(powerService, Integer.valueOf(i));
        if (objInvoke instanceof Boolean) {
            return ((Boolean) objInvoke).booleanValue();
        }
        // Callers catch this like any other failure and fall back to the display's state.
        throw new IllegalStateException("isDisplayInteractive did not return a boolean");
    }

    public final void logFailureOnce(String str, Throwable th) {
        // Throttles repeats: the key is the context plus the throwable description, and the same
        // key within 30000 ms is dropped. Example: failures at 1000 and 20000 ms log once; a third
        // at 31001 ms logs again.
        long jUptimeMillis = SystemClock.uptimeMillis();
        String str2 = str + "|" + describeThrowable(th);
        synchronized (this.lock) {
            if (str2.equals(this.lastFailureKey) && jUptimeMillis - this.lastFailureTimeMillis < 30000) {
                return;
            }
            this.lastFailureKey = str2;
            this.lastFailureTimeMillis = jUptimeMillis;
        }
        logInfo(str + " failed: " + describeThrowable(th));
    }

    public final void logStateOnce(String str, int i, boolean z) {
        long jUptimeMillis = SystemClock.uptimeMillis();
        String str2 = i + "|" + str;
        synchronized (this.lock) {
            // z forces the line out and restarts the 30 s window for this display-and-text key.
            if (!z && str2.equals(this.lastStateKey) && jUptimeMillis - this.lastStateTimeMillis < 30000) {
                return;
            }
            this.lastStateKey = str2;
            this.lastStateTimeMillis = jUptimeMillis;
        }
        logInfo(str);
    }

    public final void sendUserActivityForDisplay(int i) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Any failure of the service path, including a missing method, triggers the
        // display-context fallback. The first throwable is discarded, and fallback failures
        // propagate to the caller.
        try {
            sendUserActivityViaService(i);
        } catch (Throwable th) {
            // Fall back to the display-scoped PowerManager of a display context
            Display display = this.displayManager.getDisplay(i);
            if (display == null) {
                throw new IllegalStateException(MessageFormatter.wrap(i, "Display ", " is unavailable"));
            }
            // The power service obtained from a context created for this display, used when the
            // service-level call is unavailable.
            Object systemService = this.context.createDisplayContext(display).getSystemService("power");
            if (!(systemService instanceof PowerManager)) {
                throw new IllegalStateException(Log2.concat(i, "Power manager is unavailable for display "));
            }
            PowerManager powerManager = (PowerManager) systemService;
            if (this.displayUserActivityMethod == null) {
                this.displayUserActivityMethod = powerManager.getClass().getMethod("userActivity", Long.TYPE, Integer.TYPE, Integer.TYPE);
            }
            this.displayUserActivityMethod.invoke(powerManager, Long.valueOf(SystemClock.uptimeMillis()), Integer.valueOf(userActivityEventOther), 0);
        }
    }

    public final void sendUserActivityViaService(int i) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object powerService = getPowerService();
        if (this.userActivityMethod == null) {
            this.userActivityMethod = powerService.getClass().getMethod("userActivity", Integer.TYPE, Long.TYPE, Integer.TYPE, Integer.TYPE);
        }
        // Arguments are display id, uptime timestamp, event type and flags 0.
        this.userActivityMethod.invoke(powerService, Integer.valueOf(i), Long.valueOf(SystemClock.uptimeMillis()), Integer.valueOf(userActivityEventOther), 0);
    }

    public final void releaseAll() {
        Thread thread;
        synchronized (this.lock) {
            // The released flag makes the method idempotent; only the first call releases the
            // locks and stops the thread.
            if (this.released) {
                return;
            }
            this.released = true;
            this.explicitWakeActive = false;
            this.wakeRequested = false;
            releaseDisplayWakeLock();
            PowerManager.WakeLock wakeLock = this.sessionWakeLock;
            if (wakeLock != null && wakeLock.isHeld()) {
                this.sessionWakeLock.release();
            }
            thread = this.thread;
            this.thread = null;
            // Wakes any thread waiting on the lock so it can observe released.
            this.lock.notifyAll();
        }
        // The join happens outside the lock so the stopping thread can still take the lock to
        // finish. It waits at most 1000 ms and is skipped when the caller is that thread, because
        // a thread cannot join itself.
        if (thread != null && Thread.currentThread() != thread) {
            thread.interrupt();
            try {
                thread.join(1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
        logInfo("releaseAll session=" + this.sessionTag);
    }

    public final void releaseDisplayWakeLock() {
        PowerManager.WakeLock wakeLock = this.displayWakeLock;
        int i = this.displayWakeId;
        // The fields are cleared before releasing, so a release that throws still leaves no stale
        // reference, and the failure marks the controller degraded.
        this.displayWakeLock = null;
        this.displayWakeId = -1;
        if (wakeLock == null || !wakeLock.isHeld()) {
            return;
        }
        try {
            wakeLock.release();
        } catch (Throwable th) {
            markDegraded("release failed displayId=" + i, th);
        }
    }

    public final int getDisplayState(int i) {
        // Returns 0 when the display is unknown or the lookup throws. explicitWake's log shows 1
        // as OFF and 2 as ON.
        int state = 0;
        try {
            Display display = this.displayManager.getDisplay(i);
            if (display != null) {
                state = display.getState();
            }
        } catch (Throwable th) {
        }
        return state;
    }

    public final Object getPowerService() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object obj = this.powerService;
        if (obj != null) {
            return obj;
        }
        // Reaches the hidden ServiceManager and IPowerManager.Stub through reflection. Only a
        // successful result is cached, so a failure is retried on the next call.
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "power");
        if (binder == null) {
            throw new IllegalStateException("Power service binder is unavailable");
        }
        Object objInvoke2 = Class.forName("android.os.IPowerManager$Stub").getMethod("asInterface", IBinder.class).invoke(null, binder);
        if (objInvoke2 == null) {
            throw new IllegalStateException("IPowerManager is unavailable");
        }
        this.powerService = objInvoke2;
        return objInvoke2;
    }

    public final void reportDisplayPowerState(int i, int i2, byte b) {
        ControlHandler host = this.host;
        synchronized (this.lock) {
            // The new tuple is stored even if no packet is sent afterwards, so a dropped or failed
            // packet is not retried for the same tuple.
            if (i == this.lastPowerDisplayId && Log2.stateCode(i2) == this.lastPowerState && b == this.lastPowerFlags) {
                return;
            }
            this.lastPowerDisplayId = i;
            this.lastPowerState = Log2.stateCode(i2);
            this.lastPowerFlags = b;
        }
        if (host != null) {
            MirrorServerMain server = host.server;
            if (server.running) {
                try {
                    // Seven bytes (type, 4-byte id, state, flags) are written and flushed while
                    // holding server.stateLock, so they do not interleave with other writers that
                    // hold that lock. Errors are logged, not thrown.
                    synchronized (server.stateLock) {
                        // Packet type 13: display power state
                        server.output.writeByte(13);
                        server.output.writeInt(i);
                        server.output.writeByte(Log2.stateCode(i2));
                        server.output.writeByte(b);
                        server.output.flush();
                    }
                } catch (Throwable th) {
                    Log2.logError("Display power state packet failed: ", th);
                }
            }
        }
    }

    public final boolean setTargetDisplay(int i) {
        int i2 = this.targetDisplayId;
        // Returns true only on an actual change. The display lock belongs to the old target, so it
        // is released.
        if (i2 == i) {
            return false;
        }
        this.targetDisplayId = i;
        releaseDisplayWakeLock();
        logInfo("target display changed old=" + i2 + " new=" + i);
        return true;
    }

    public final void explicitWake(int i) {
        // Negative ids become -1 and are rejected; 0 and positive ids pass through unchanged.
        int i2 = i > 0 ? i : i == 0 ? 0 : -1;
        if (i2 == -1) {
            logInfo("explicitWake skipped: invalid display");
            return;
        }
        synchronized (this.lock) {
            if (this.released) {
                return;
            }
            setTargetDisplay(i2);
        }
        // Reports the request before any power call is made, so the client sees it even if later
        // steps fail.
        reportDisplayPowerState(i2, 4, (byte) 4);
        logStateOnce("explicitWake requested displayId=" + i2, i2, true);
        boolean zIsDisplayInteractive = false;
        try {
            zIsDisplayInteractive = isDisplayInteractive(i2);
        } catch (Throwable th) {
            // If the interactivity query fails, the display counts as interactive unless its state
            // is 1 (OFF). An unknown display, state 0, therefore skips wakeUp.
            if (getDisplayState(i2) != 1) {
                zIsDisplayInteractive = true;
            }
        }
        if (!zIsDisplayInteractive) {
            try {
                wakeUpDisplay(i2);
            } catch (Throwable th2) {
                logFailureOnce("explicitWake#wakeUp", th2);
            }
        }
        // The lock is taken whether or not the wake attempt succeeded.
        acquireDisplayWakeLock(i2);
        try {
            sendUserActivityForDisplay(i2);
        } catch (Throwable th3) {
            logFailureOnce("explicitWake#userActivity", th3);
        }
        boolean zIsDisplayInteractive2 = false;
        try {
            zIsDisplayInteractive2 = isDisplayInteractive(i2);
        } catch (Throwable th4) {
            if (getDisplayState(i2) != 1) {
                zIsDisplayInteractive2 = true;
            }
        }
        int displayState = getDisplayState(i2);
        // The outcome is rechecked the same way. Not interactive gives state 3 with flags 1;
        // interactive but OFF gives 3 with flags 2; otherwise state 2 with flags 4. Example:
        // interactive and state 2 gives (2, 4).
        if (!zIsDisplayInteractive2 || displayState == 1) {
            reportDisplayPowerState(i2, 3, !zIsDisplayInteractive2 ? (byte) 1 : displayState == 1 ? (byte) 2 : (byte) 0);
        } else {
            reportDisplayPowerState(i2, 2, (byte) 4);
        }
        // Passing false means an identical result line for this display within 30 s is suppressed.
        logStateOnce("explicitWake result displayId=" + i2 + " interactiveBefore=" + zIsDisplayInteractive + " interactiveAfter=" + zIsDisplayInteractive2 + " displayState=" + (displayState != 1 ? displayState != 2 ? String.valueOf(displayState) : "ON" : "OFF"), i2, false);
    }

    public final void wakeUpDisplay(int i) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object powerService = getPowerService();
        if (this.wakeUpMethod == null) {
            try {
                // The five-parameter wakeUpWithDisplayId is preferred. If it is missing, the
                // four-parameter wakeUp is cached instead, and that method cannot target a
                // display.
                this.wakeUpMethod = powerService.getClass().getMethod("wakeUpWithDisplayId", Long.TYPE, Integer.TYPE, String.class, String.class, Integer.TYPE);
            } catch (NoSuchMethodException e) {
                this.wakeUpMethod = powerService.getClass().getMethod("wakeUp", Long.TYPE, Integer.TYPE, String.class, String.class);
            }
        }
        Method method = this.wakeUpMethod;
        long jUptimeMillis = SystemClock.uptimeMillis();
        int i2;
        try {
            // The wake reason tries WAKE_REASON_APPLICATION, then WAKE_REASON_UNKNOWN, then 0, so
            // a missing constant never aborts the wake.
            i2 = PowerManager.class.getField("WAKE_REASON_APPLICATION").getInt(null);
        } catch (Throwable th) {
            try {
                i2 = PowerManager.class.getField("WAKE_REASON_UNKNOWN").getInt(null);
            } catch (Throwable th2) {
                i2 = 0;
            }
        }
        // The cached method is identified by its parameter count; the four-parameter form only
        // serves display 0 and throws for any other id.
        if (method.getParameterCount() == 5) {
            method.invoke(powerService, Long.valueOf(jUptimeMillis), Integer.valueOf(i2), "AndDrive display keep awake", "com.android.shell", Integer.valueOf(i));
        } else {
            if (i != 0) {
                throw new UnsupportedOperationException(Log2.concat(i, "Per-display wake is unavailable; cannot wake display "));
            }
            method.invoke(powerService, Long.valueOf(jUptimeMillis), Integer.valueOf(i2), "AndDrive display keep awake", "com.android.shell");
        }
    }
}
