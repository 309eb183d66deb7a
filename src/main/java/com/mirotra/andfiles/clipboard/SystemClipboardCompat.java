/*
 * Wraps the system clipboard binder from ServiceManager and picks, once at creation, an adapter
 * that matches the device's SDK level. The constructor captures the calling package, attribution
 * tag, user id and device id. Every later call forwards these fixed values through the adapter,
 * and older adapters drop the values their interface does not accept. Listener registration wraps
 * a Runnable in a binder listener and returns a handle that removes that same listener object with
 * the same identifying values.
 */
package com.mirotra.andfiles.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.mirotra.andfiles.clipboard.api28.IClipboardApi28;
import com.mirotra.andfiles.clipboard.api29.IClipboardApi29;
import com.mirotra.andfiles.clipboard.api31.IClipboardApi31;
import com.mirotra.andfiles.clipboard.api34.IClipboardApi34;
import com.mirotra.andfiles.clipboard.common.IOnPrimaryClipChangedListenerCompat;

public final class SystemClipboardCompat {

    /**
     * Returned by addPrimaryClipChangedListener. unregister swallows RemoteException, so it never
     * throws that, and each call sends another remove request.
     */
    public interface ListenerRegistration {
        void unregister();
    }

    private static final int DEVICE_ID_DEFAULT = 0;

    /**
     * Chosen once by createImpl from the SDK level and never replaced.
     */
    private final Impl impl;
    /**
     * Never null or empty, because resolveCallingPackage falls back to the shell package name.
     */
    private final String callingPackage;
    /**
     * Taken directly from the Context and may be null; only the API 34 adapter forwards it.
     */
    private final String attributionTag;
    private final int userId;
    private final int deviceId;

    private SystemClipboardCompat(Context context, Impl impl, int userId, int deviceId) {
        this.impl = impl;
        this.callingPackage = resolveCallingPackage(context);
        this.attributionTag = context.getAttributionTag();
        // Negative ids are clamped to 0, so -1 becomes 0; deviceId gets the same treatment on the
        // next line.
        this.userId = Math.max(0, userId);
        this.deviceId = Math.max(0, deviceId);
    }

    /**
     * Uses the user derived from this process's uid and the default device id 0.
     */
    public static SystemClipboardCompat create(Context context) {
        return create(context, resolveUserId());
    }

    public static SystemClipboardCompat create(Context context, int userId) {
        return create(context, userId, DEVICE_ID_DEFAULT);
    }

    /**
     * Throws IllegalStateException when no clipboard binder is registered. A null context fails in
     * the constructor on getAttributionTag.
     */
    public static SystemClipboardCompat create(Context context, int userId, int deviceId) {
        IBinder binder = ServiceManager.getService(Context.CLIPBOARD_SERVICE);
        if (binder == null) {
            throw new IllegalStateException("Clipboard service is unavailable");
        }
        return new SystemClipboardCompat(context, createImpl(binder), userId, deviceId);
    }

    public ClipData getPrimaryClip() throws RemoteException {
        return impl.getPrimaryClip(callingPackage, attributionTag, userId, deviceId);
    }

    public ClipDescription getPrimaryClipDescription() throws RemoteException {
        return impl.getPrimaryClipDescription(callingPackage, attributionTag, userId, deviceId);
    }

    /**
     * A null clip is rejected here before any binder call.
     */
    public void setPrimaryClip(ClipData clip) throws RemoteException {
        if (clip == null) {
            throw new IllegalArgumentException("clip == null");
        }
        impl.setPrimaryClip(clip, callingPackage, attributionTag, userId, deviceId);
    }

    /**
     * Each call builds a new listener object, so registering one Runnable twice creates two
     * independent registrations. The callback runs directly inside dispatchPrimaryClipChanged,
     * with no thread switch.
     */
    public ListenerRegistration addPrimaryClipChangedListener(Runnable callback) throws RemoteException {
        if (callback == null) {
            throw new IllegalArgumentException("callback == null");
        }
        IOnPrimaryClipChangedListenerCompat listener = new IOnPrimaryClipChangedListenerCompat.Stub() {
            @Override
            public void dispatchPrimaryClipChanged() {
                callback.run();
            }
        };
        impl.addPrimaryClipChangedListener(listener, callingPackage, attributionTag, userId, deviceId);
        // The handle captures the exact listener instance and the same package, tag, user and
        // device values used to add it, which is what the remove call passes back.
        return () -> {
            try {
                impl.removePrimaryClipChangedListener(listener, callingPackage, attributionTag, userId, deviceId);
            } catch (RemoteException ignored) {
            }
        };
    }

    /**
     * Tries the op package name first, then the package name, and uses the shell package only when
     * both are null or empty.
     */
    private static String resolveCallingPackage(Context context) {
        String packageName = context.getOpPackageName();
        if (packageName != null && !packageName.isEmpty()) {
            return packageName;
        }
        packageName = context.getPackageName();
        if (packageName != null && !packageName.isEmpty()) {
            return packageName;
        }
        return "com.android.shell";
    }

    // Each user owns a range of 100000 uids.
    private static int resolveUserId() {
        // Integer division keeps only the user part; for example, uid 1010123 gives user 10 and
        // uid 10057 gives user 0.
        return android.os.Process.myUid() / 100000;
    }

    private static Impl createImpl(IBinder binder) {
        // Binds through the interface matching the device's OS release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34 and newer use this branch, and it is the only adapter that forwards the
            // attribution tag and device id.
            return new Api34Impl(IClipboardApi34.Stub.asInterface(binder));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new Api31Impl(IClipboardApi31.Stub.asInterface(binder));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new Api29Impl(IClipboardApi29.Stub.asInterface(binder));
        }
        // Every release below Q ends up here, with no lower bound checked.
        return new Api28Impl(IClipboardApi28.Stub.asInterface(binder));
    }

    /**
     * Gives every adapter one signature that carries all five identifying values; each adapter
     * passes on only the ones its service interface takes.
     */
    private interface Impl {
        ClipData getPrimaryClip(String pkg, String attributionTag, int userId, int deviceId)
                throws RemoteException;

        ClipDescription getPrimaryClipDescription(String pkg, String attributionTag, int userId,
                int deviceId) throws RemoteException;

        void setPrimaryClip(
                ClipData clip,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException;

        void addPrimaryClipChangedListener(
                IOnPrimaryClipChangedListenerCompat listener,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException;

        void removePrimaryClipChangedListener(
                IOnPrimaryClipChangedListenerCompat listener,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException;
    }

    /**
     * Forwards every argument unchanged.
     */
    private static final class Api34Impl implements Impl {
        private final IClipboardApi34 service;

        Api34Impl(IClipboardApi34 service) {
            this.service = requireService(service);
        }

        @Override
        public ClipData getPrimaryClip(String pkg, String attributionTag, int userId, int deviceId)
                throws RemoteException {
            return service.getPrimaryClip(pkg, attributionTag, userId, deviceId);
        }

        @Override
        public ClipDescription getPrimaryClipDescription(String pkg, String attributionTag,
                int userId, int deviceId) throws RemoteException {
            return service.getPrimaryClipDescription(pkg, attributionTag, userId, deviceId);
        }

        @Override
        public void setPrimaryClip(
                ClipData clip,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.setPrimaryClip(clip, pkg, attributionTag, userId, deviceId);
        }

        @Override
        public void addPrimaryClipChangedListener(
                IOnPrimaryClipChangedListenerCompat listener,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.addPrimaryClipChangedListener(listener, pkg, attributionTag, userId, deviceId);
        }

        @Override
        public void removePrimaryClipChangedListener(
                IOnPrimaryClipChangedListenerCompat listener,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.removePrimaryClipChangedListener(listener, pkg, attributionTag, userId, deviceId);
        }
    }

    /**
     * Drops attributionTag and deviceId and keeps the package and user. Its calls have the same
     * shape as Api29Impl but go through a different interface type.
     */
    private static final class Api31Impl implements Impl {
        private final IClipboardApi31 service;

        Api31Impl(IClipboardApi31 service) {
            this.service = requireService(service);
        }

        @Override
        public ClipData getPrimaryClip(String pkg, String attributionTag, int userId, int deviceId)
                throws RemoteException {
            return service.getPrimaryClip(pkg, userId);
        }

        @Override
        public ClipDescription getPrimaryClipDescription(String pkg, String attributionTag,
                int userId, int deviceId) throws RemoteException {
            return service.getPrimaryClipDescription(pkg, userId);
        }

        @Override
        public void setPrimaryClip(
                ClipData clip,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.setPrimaryClip(clip, pkg, userId);
        }

        @Override
        public void addPrimaryClipChangedListener(
                IOnPrimaryClipChangedListenerCompat listener,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.addPrimaryClipChangedListener(listener, pkg, userId);
        }

        @Override
        public void removePrimaryClipChangedListener(
                IOnPrimaryClipChangedListenerCompat listener,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.removePrimaryClipChangedListener(listener, pkg, userId);
        }
    }

    /**
     * Like Api31Impl, forwards only the package and user id.
     */
    private static final class Api29Impl implements Impl {
        private final IClipboardApi29 service;

        Api29Impl(IClipboardApi29 service) {
            this.service = requireService(service);
        }

        @Override
        public ClipData getPrimaryClip(String pkg, String attributionTag, int userId, int deviceId)
                throws RemoteException {
            return service.getPrimaryClip(pkg, userId);
        }

        @Override
        public ClipDescription getPrimaryClipDescription(String pkg, String attributionTag,
                int userId, int deviceId) throws RemoteException {
            return service.getPrimaryClipDescription(pkg, userId);
        }

        @Override
        public void setPrimaryClip(
                ClipData clip,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.setPrimaryClip(clip, pkg, userId);
        }

        @Override
        public void addPrimaryClipChangedListener(
                IOnPrimaryClipChangedListenerCompat listener,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.addPrimaryClipChangedListener(listener, pkg, userId);
        }

        @Override
        public void removePrimaryClipChangedListener(
                IOnPrimaryClipChangedListenerCompat listener,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.removePrimaryClipChangedListener(listener, pkg, userId);
        }
    }

    /**
     * Forwards only the package, so the user and device ids given at creation have no effect below
     * Q.
     */
    private static final class Api28Impl implements Impl {
        private final IClipboardApi28 service;

        Api28Impl(IClipboardApi28 service) {
            this.service = requireService(service);
        }

        @Override
        public ClipData getPrimaryClip(String pkg, String attributionTag, int userId, int deviceId)
                throws RemoteException {
            return service.getPrimaryClip(pkg);
        }

        @Override
        public ClipDescription getPrimaryClipDescription(String pkg, String attributionTag,
                int userId, int deviceId) throws RemoteException {
            return service.getPrimaryClipDescription(pkg);
        }

        @Override
        public void setPrimaryClip(
                ClipData clip,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.setPrimaryClip(clip, pkg);
        }

        @Override
        public void addPrimaryClipChangedListener(
                IOnPrimaryClipChangedListenerCompat listener,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.addPrimaryClipChangedListener(listener, pkg);
        }

        @Override
        public void removePrimaryClipChangedListener(
                IOnPrimaryClipChangedListenerCompat listener,
                String pkg,
                String attributionTag,
                int userId,
                int deviceId
        ) throws RemoteException {
            service.removePrimaryClipChangedListener(listener, pkg);
        }
    }

    /**
     * Shared by all four adapter constructors; rejects a null interface from asInterface with
     * IllegalStateException.
     */
    private static <T> T requireService(T service) {
        if (service == null) {
            throw new IllegalStateException("Clipboard service binder is unavailable");
        }
        return service;
    }
}
