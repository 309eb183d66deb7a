/*
 * Wraps the system adb service's IAdbManager interface by reflection and chooses, at creation,
 * which allowWirelessDebugging signature the platform exposes. create() fetches the "adb" binder,
 * converts it with IAdbManager$Stub.asInterface and resolves enablePairingByQrCode. It then tries
 * the three-argument allowWirelessDebugging and falls back to the two-argument one, recording the
 * choice in takesSsid. Both public methods call the cached Method objects and unwrap
 * InvocationTargetException, so callers see the service's own exception rather than the reflection
 * wrapper.
 */
package com.mirotra.andfiles.wirelessadb;

import android.os.IBinder;
import android.os.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 统一处理不同 Android 版本上 adb framework 服务接口差异。
 */
public final class SystemAdbManagerCompat {

    private static final String ADB_SERVICE = "adb";
    private static final String ADB_MANAGER_INTERFACE = "android.debug.IAdbManager";

    private final Object service;
    private final Method allowWirelessDebugging;
    /**
     * True when the variant that takes a network name was found; this flag decides both the
     * argument checks and the call arity.
     */
    private final boolean takesSsid;
    private final Method enablePairingByQrCode;

    private SystemAdbManagerCompat(Object service, Method allowWirelessDebugging,
                                   boolean takesSsid, Method enablePairingByQrCode) {
        this.service = service;
        this.allowWirelessDebugging = allowWirelessDebugging;
        this.takesSsid = takesSsid;
        this.enablePairingByQrCode = enablePairingByQrCode;
    }

    public static SystemAdbManagerCompat create() throws Exception {
        IBinder binder = ServiceManager.getService(ADB_SERVICE);
        if (binder == null) {
            throw new IllegalStateException("adb service is unavailable");
        }

        Class<?> adbManagerStub = Class.forName("android.debug.IAdbManager$Stub");
        Method asInterface = adbManagerStub.getMethod("asInterface", IBinder.class);
        Object service = asInterface.invoke(null, binder);
        if (service == null) {
            throw new IllegalStateException("adb service interface is unavailable");
        }

        Class<?> adbManagerClass = Class.forName(ADB_MANAGER_INTERFACE);
        // This lookup runs before the signature probe, so if the method is absent, create() throws
        // NoSuchMethodException whichever variant exists.
        Method enablePairingByQrCode = adbManagerClass
                .getMethod("enablePairingByQrCode", String.class, String.class);
        try {
            Method allowNewWirelessDebugging = adbManagerClass
                    .getMethod("allowWirelessDebugging", boolean.class, String.class, String.class);
            return new SystemAdbManagerCompat(service, allowNewWirelessDebugging, true,
                    enablePairingByQrCode);
        } catch (NoSuchMethodException ignored) {
            // If the two-argument form is also absent, its NoSuchMethodException propagates out of
            // create().
            Method allowLegacyWirelessDebugging = adbManagerClass
                    .getMethod("allowWirelessDebugging", boolean.class, String.class);
            return new SystemAdbManagerCompat(service, allowLegacyWirelessDebugging, false,
                    enablePairingByQrCode);
        }
    }

    public void enablePairingByQrCode(String serviceName, String password) throws Exception {
        try {
            enablePairingByQrCode.invoke(service, serviceName, password);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            // Checked and runtime exceptions are rethrown unchanged; an Error cause is wrapped in
            // RuntimeException here, whereas allowWirelessDebugging rethrows it directly.
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    public void allowWirelessDebugging(boolean alwaysAllow, String address, String network)
            throws Exception {
        // The address is required by both variants. The network is checked only when takesSsid is
        // set, so a legacy instance accepts a null network and never passes it on.
        if (address == null || address.isEmpty()) {
            throw new IllegalArgumentException("bssid is empty");
        }
        if (takesSsid && (network == null || network.isEmpty())) {
            throw new IllegalArgumentException("ssid is empty");
        }

        try {
            if (takesSsid) {
                allowWirelessDebugging.invoke(service, alwaysAllow, address, network);
            } else {
                allowWirelessDebugging.invoke(service, alwaysAllow, address);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            // An Error cause is rethrown as is, and any other Throwable is wrapped in
            // RuntimeException.
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
