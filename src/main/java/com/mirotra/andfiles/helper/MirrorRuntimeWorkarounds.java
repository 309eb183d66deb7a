/*
 * Supplies, by reflection, framework state this process needs: a main Looper, a current
 * ActivityThread flagged as the system thread, and that thread's configuration controller. apply
 * must run before systemContext, which returns null until both the class and the instance are
 * stored. Each reflective failure is logged and swallowed, so callers must cope with a null result
 * or with state left unchanged.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class MirrorRuntimeWorkarounds {

    /**
     * Set by ensureActivityThread and cleared again on its failure, so later calls see no thread
     * at all.
     */
    private static Class<?> activityThreadClass;
    private static Object activityThread;
    /**
     * Records that setup was attempted, not that it worked. Because it is set before the try, a
     * failed setup is never retried.
     */
    private static boolean activityThreadPrepared;

    private MirrorRuntimeWorkarounds() {
    }

    public static void prepareMainLooper() {
        // Looper.prepare throws when the thread already has a looper, so it runs only for a thread
        // without one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // If a main looper already exists, the calling thread's looper stays an ordinary thread
        // looper.
        if (Looper.getMainLooper() != null) {
            return;
        }
        synchronized (Looper.class) {
            if (Looper.getMainLooper() != null) {
                return;
            }
            try {
                Field mainLooper = Looper.class.getDeclaredField("sMainLooper");
                mainLooper.setAccessible(true);
                // The looper created or found above for this thread becomes what
                // Looper.getMainLooper returns from then on.
                mainLooper.set(null, Looper.myLooper());
            } catch (ReflectiveOperationException error) {
                MirrorServerMain.log("Could not register main looper: " + error.getMessage());
            }
        }
    }

    static void apply() {
        // Order matters: fillConfigurationController returns at once unless ensureActivityThread
        // stored both the class and the instance.
        ensureActivityThread();
        fillConfigurationController();
    }

    static Context systemContext() {
        if (activityThreadClass == null || activityThread == null) {
            return null;
        }
        try {
            // The method is looked up again on every call. Any failure, including one thrown by
            // the invoked method, is logged and yields null.
            Method getSystemContext = activityThreadClass.getDeclaredMethod("getSystemContext");
            getSystemContext.setAccessible(true);
            return (Context) getSystemContext.invoke(activityThread);
        } catch (Throwable error) {
            MirrorServerMain.log("Could not resolve system context: " + error.getMessage());
            return null;
        }
    }

    private static void ensureActivityThread() {
        if (activityThreadPrepared) {
            return;
        }
        activityThreadPrepared = true;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
            Constructor<?> cons = activityThreadClass.getDeclaredConstructor();
            cons.setAccessible(true);
            activityThread = cons.newInstance();
            Field sCurrentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
            sCurrentActivityThreadField.setAccessible(true);
            // Storing the instance in this static field makes
            // ActivityThread.currentActivityThread() return it.
            sCurrentActivityThreadField.set(null, activityThread);
            Field mSystemThreadField = activityThreadClass.getDeclaredField("mSystemThread");
            mSystemThreadField.setAccessible(true);
            mSystemThreadField.setBoolean(activityThread, true);
        } catch (Throwable error) {
            // Clearing both fields makes systemContext and fillConfigurationController bail out,
            // although a static field already written above stays set.
            activityThreadClass = null;
            activityThread = null;
            MirrorServerMain.log("Could not prepare ActivityThread workaround: " + error.getMessage());
        }
    }

    private static void fillConfigurationController() {
        if (activityThreadClass == null || activityThread == null) {
            return;
        }
        try {
            Field configurationControllerField = activityThreadClass.getDeclaredField("mConfigurationController");
            configurationControllerField.setAccessible(true);
            if (configurationControllerField.get(activityThread) != null) {
                return;
            }
            Class<?> configurationControllerClass = Class.forName("android.app.ConfigurationController");
            Class<?> activityThreadInternalClass = Class.forName("android.app.ActivityThreadInternal");
            Constructor<?> constructor = configurationControllerClass.getDeclaredConstructor(activityThreadInternalClass);
            constructor.setAccessible(true);
            // activityThread is passed as the ActivityThreadInternal argument. If either class or
            // the constructor is absent on this platform, the exception is logged and the field
            // stays null.
            Object configurationController = constructor.newInstance(activityThread);
            configurationControllerField.set(activityThread, configurationController);
        } catch (Throwable error) {
            MirrorServerMain.log("Could not fill configuration controller: " + error.getMessage());
        }
    }
}
