/*
 * Watches whether the keyguard is locked. It registers a dynamic proxy as an
 * IKeyguardLockedStateListener with the window manager, using reflection on hidden platform
 * classes. The constructor resolves the service, the add and remove methods, the binder descriptor
 * and the transaction code, then builds the proxy and a BridgeBinder. start runs a dedicated
 * handler thread, registers the proxy and posts the initial state; stop unregisters and quits the
 * thread. Both are synchronized, and once stop has run, start does nothing.
 */
package app.mirror;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import app.task.LockedStateChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Tracks the device keyguard locked state through a listener registered with the
 * window manager.
 */
public final class KeyguardLockMonitor {
    public final KeyguardManager keyguardManager;
    public final Object windowManager;
    public final Object listenerProxy;
    public final Method addListenerMethod;
    public final Method removeListenerMethod;
    public final ControlHandler callback;
    /**
     * start must run at most once, because HandlerThread.start throws if called twice.
     */
    public final HandlerThread thread = new HandlerThread("anddrive-mirror-device-lock");
    /**
     * volatile so other threads see the handler set in start and cleared in stop.
     */
    public volatile Handler handler;
    public boolean listening;
    public boolean released;
    public Boolean keyguardLocked;

    public final BridgeBinder listener;
    public final String descriptor;
    public final int transactionCode;

    public KeyguardLockMonitor(ShellContext context, ControlHandler callback)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        this.callback = callback;
        Object keyguardService = context.getSystemService(Context.KEYGUARD_SERVICE);
        // Fails early when the keyguard service is missing or is not a KeyguardManager.
        if (!(keyguardService instanceof KeyguardManager)) {
            throw new IllegalStateException("Keyguard manager is unavailable");
        }
        keyguardManager = (KeyguardManager) keyguardService;

        // ServiceManager.getService("window") gives the raw window binder, and
        // IWindowManager.Stub.asInterface wraps it as the object whose listener methods are looked
        // up.
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        IBinder windowBinder = (IBinder) serviceManager
                .getMethod("getService", String.class).invoke(null, "window");
        if (windowBinder == null) {
            throw new IllegalStateException("Window service binder is unavailable");
        }
        Class<?> windowManagerStub = Class.forName("android.view.IWindowManager$Stub");
        windowManager = windowManagerStub.getMethod("asInterface", IBinder.class)
                .invoke(null, windowBinder);

        Class<?> listenerClass = Class.forName("com.android.internal.policy.IKeyguardLockedStateListener");
        Class<?> stubClass = Class.forName("com.android.internal.policy.IKeyguardLockedStateListener$Stub");
        addListenerMethod = windowManager.getClass().getMethod("addKeyguardLockedStateListener", listenerClass);
        removeListenerMethod = windowManager.getClass().getMethod("removeKeyguardLockedStateListener", listenerClass);
        descriptor = (String) stubClass.getField("DESCRIPTOR").get(null);
        // Read through getDeclaredField with setAccessible, which can also reach fields that
        // aren't public.
        Field transactionField = stubClass.getDeclaredField("TRANSACTION_onKeyguardLockedStateChanged");
        transactionField.setAccessible(true);
        transactionCode = transactionField.getInt(null);
        listener = new BridgeBinder(this, 2);

        // The proxy implements the listener interface and routes each call to a LockStateHandler
        // in mode 0.
        listenerProxy = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                new Class<?>[]{listenerClass}, new LockStateHandler(this, 0));
    }

    public synchronized void start() throws IllegalAccessException, InvocationTargetException {
        if (released) {
            return;
        }
        // The thread and handler exist before the listener is registered and before the initial
        // state is posted.
        thread.start();
        handler = new Handler(thread.getLooper());
        addListenerMethod.invoke(windowManager, listenerProxy);
        listening = true;
        // The initial state counts as locked if either the device is locked or the keyguard is
        // locked. It is posted as a LockedStateChange in mode 2 so it is handled on the monitor
        // thread.
        boolean locked = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
        Handler h = handler;
        if (h != null) {
            h.post(new LockedStateChange(2, this, locked));
        }
    }

    /** Idempotent teardown; safe even before the listener registered. */
    public synchronized void stop() {
        // released is set first, so any later start returns at once.
        released = true;
        if (listening) {
            try {
                // Unregistration errors are ignored so teardown always goes on to stop the thread.
                removeListenerMethod.invoke(windowManager, listenerProxy);
            } catch (Throwable ignored) {
            }
            listening = false;
        }
        Handler h = handler;
        if (h != null) {
            // All pending posts are dropped before quitSafely ends the looper.
            h.removeCallbacksAndMessages(null);
            handler = null;
            thread.quitSafely();
        }
    }
}
