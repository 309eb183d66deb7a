/*
 * Obtains the system window manager service by reflection and reads or sets a display's IME policy
 * through it. create() first asks WindowManagerGlobal.getWindowManagerService; if that fails or
 * returns null, it looks up the "window" binder in ServiceManager and wraps it with
 * IWindowManager$Stub.asInterface. The constructor rejects null, so every instance holds a
 * non-null service, and each policy call looks its method up on the service's runtime class.
 */
package com.mirotra.andfiles.windowmanager;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * 统一处理不同 Android 版本上的系统窗口服务访问。
 */
public final class SystemWindowManagerCompat {

    public static final int DISPLAY_IME_POLICY_LOCAL = 0;

    private final Object service;

    private SystemWindowManagerCompat(Object service) {
        this.service = requireService(service);
    }

    public static SystemWindowManagerCompat create() {
        return new SystemWindowManagerCompat(resolveService());
    }

    public int getDisplayImePolicy(int displayId) throws Exception {
        Method getDisplayImePolicy = service.getClass()
                .getMethod("getDisplayImePolicy", int.class);
        getDisplayImePolicy.setAccessible(true);
        // invoke returns a boxed Integer that the cast unboxes; a failure inside the service
        // arrives as an InvocationTargetException, which is thrown to the caller as is.
        return (int) getDisplayImePolicy.invoke(service, displayId);
    }

    public void setDisplayImePolicy(int displayId, int policy) throws Exception {
        Method setDisplayImePolicy = service.getClass()
                .getMethod("setDisplayImePolicy", int.class, int.class);
        setDisplayImePolicy.setAccessible(true);
        setDisplayImePolicy.invoke(service, displayId, policy);
    }

    private static Object resolveService() {
        try {
            Method getWindowManagerService = Class.forName("android.view.WindowManagerGlobal")
                    .getDeclaredMethod("getWindowManagerService");
            getWindowManagerService.setAccessible(true);
            // The target method is static, so invoke takes a null receiver.
            Object service = getWindowManagerService.invoke(null);
            // A null service, or any Throwable caught below, falls through to the ServiceManager
            // lookup.
            if (service != null) {
                return service;
            }
        } catch (Throwable ignored) {
        }

        try {
            Object windowBinder = Class.forName("android.os.ServiceManager")
                    .getDeclaredMethod("getService", String.class)
                    .invoke(null, "window");
            // A missing binder returns null, which requireService turns into an
            // IllegalStateException.
            if (windowBinder == null) {
                return null;
            }

            Method asInterface = Class.forName("android.view.IWindowManager$Stub")
                    .getDeclaredMethod("asInterface", IBinder.class);
            asInterface.setAccessible(true);
            return asInterface.invoke(null, windowBinder);
        } catch (Throwable e) {
            // Any failure in the fallback path, including a missing class, is wrapped with the
            // same message requireService uses.
            throw new IllegalStateException("Window manager service is unavailable", e);
        }
    }

    private static Object requireService(Object service) {
        if (service == null) {
            throw new IllegalStateException("Window manager service is unavailable");
        }
        return service;
    }
}
