/*
 * Acquires a content provider by authority for one user through the activity manager's
 * external-provider calls, queries it with the creating context's AttributionSource, and releases
 * it afterwards. create resolves the activity manager service and looks up the acquire and release
 * methods once. withProvider acquires the provider under a fresh Binder token, reads the holder's
 * provider field, wraps it in ExternalProvider and runs the caller's operation, then releases it
 * with the same token. ExternalProvider.query calls the provider's five-argument query
 * reflectively and closes the cursor after the callback.
 */
package com.mirotra.andfiles.content;

import android.content.AttributionSource;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Opens content providers through ActivityManager#getContentProviderExternal() and queries them
 * via reflection, using the AttributionSource-based query signature of Android 12+ (API 31).
 */
public final class SystemExternalContentProviderCompat {
    private static final int MIN_SUPPORTED_SDK = 31;
    /**
     * Used as the external tag whenever the context's attribution tag is null or empty.
     */
    private static final String DEFAULT_EXTERNAL_TAG = "DraveTixDeviceAgent";

    /**
     * Runs while the provider is held; it is released as soon as run returns or throws, so the
     * ExternalProvider must not be kept after run.
     */
    public interface ProviderOperation<T> {
        T run(ExternalProvider provider) throws Exception;
    }

    /**
     * The cursor may be null, and it is closed when run returns, so any results must be copied out
     * inside run.
     */
    public interface CursorOperation<T> {
        T run(Cursor cursor) throws Exception;
    }

    public static final class ExternalProvider {
        private final Object provider;
        private final AttributionSource attributionSource;
        /**
         * getMethod needs the exact parameter types, so a device whose query signature differs
         * fails with NoSuchMethodException while the wrapper is built, before any query runs.
         */
        private final Method queryMethod;

        private ExternalProvider(Object provider, AttributionSource attributionSource) throws Exception {
            this.provider = requireProvider(provider);
            this.attributionSource = attributionSource;
            // ICancellationSignal is a hidden platform type, so it is loaded by name to build the
            // parameter list.
            Class<?> cancellationSignalClass = Class.forName("android.os.ICancellationSignal");
            this.queryMethod = findExactMethod(
                    provider.getClass(),
                    "query",
                    AttributionSource.class,
                    Uri.class,
                    String[].class,
                    Bundle.class,
                    cancellationSignalClass);
        }

        /** The acquired IContentProvider, for calls beyond query (call, openFile). */
        public Object provider() {
            return provider;
        }

        public <T> T query(
                Uri uri,
                String[] projection,
                Bundle queryArgs,
                CursorOperation<T> operation) throws Exception {
            if (uri == null) throw new IllegalArgumentException("uri == null");
            if (operation == null) throw new IllegalArgumentException("operation == null");
            // No cancellation signal is passed, and the attribution source sent is the one
            // captured from the creating context.
            Cursor cursor = (Cursor) invoke(queryMethod, provider, attributionSource, uri, projection, queryArgs, null);
            try {
                return operation.run(cursor);
            } finally {
                // Closing in finally releases the cursor even when the operation throws.
                if (cursor != null) cursor.close();
            }
        }
    }

    private final Object activityManager;
    private final AttributionSource attributionSource;
    private final int userId;
    private final String externalTag;
    private final Method acquireMethod;
    private final Method releaseMethod;

    private SystemExternalContentProviderCompat(Context context, int userId) throws Exception {
        if (context == null) throw new IllegalArgumentException("context == null");
        if (userId < 0) throw new IllegalArgumentException("userId must be non-negative: " + userId);
        this.activityManager = requireService(resolveActivityManager());
        this.attributionSource = context.getAttributionSource();
        this.userId = userId;
        String attributionTag = context.getAttributionTag();
        // Both null and empty tags fall back to the default, so an empty string is never passed as
        // the tag.
        this.externalTag = attributionTag == null || attributionTag.isEmpty()
                ? DEFAULT_EXTERNAL_TAG
                : attributionTag;
        // Both methods are resolved here so that a missing or changed signature fails in create
        // rather than inside withProvider.
        this.acquireMethod = findExactMethod(
                activityManager.getClass(),
                "getContentProviderExternal",
                String.class,
                int.class,
                IBinder.class,
                String.class);
        this.releaseMethod = findExactMethod(
                activityManager.getClass(),
                "removeContentProviderExternal",
                String.class,
                IBinder.class);
    }

    public static SystemExternalContentProviderCompat create(Context context, int userId) throws Exception {
        return new SystemExternalContentProviderCompat(context, userId);
    }

    public <T> T withProvider(String authority, ProviderOperation<T> operation) throws Exception {
        if (authority == null || authority.isEmpty()) throw new IllegalArgumentException("authority is empty");
        if (operation == null) throw new IllegalArgumentException("operation == null");
        // Each call gets its own token; the release must pass the same token and authority to end
        // this acquisition.
        Binder token = new Binder();
        boolean acquired = false;
        Throwable primaryError = null;
        try {
            // Returns a holder object, or null when no provider matches the authority for userId.
            Object containerProviderHolder = invoke(acquireMethod, activityManager, authority, userId, token, externalTag);
            if (containerProviderHolder == null) {
                throw new IllegalStateException("Could not find provider: " + authority);
            }
            // Set only after a non-null holder comes back, so release runs only for an acquisition
            // that succeeded.
            acquired = true;
            Field providerField = containerProviderHolder.getClass().getField("provider");
            providerField.setAccessible(true);
            Object provider = providerField.get(containerProviderHolder);
            return operation.run(new ExternalProvider(provider, attributionSource));
        } catch (Exception | Error error) {
            primaryError = error;
            throw error;
        } finally {
            if (acquired) {
                if (primaryError == null) {
                    // On the success path a release failure propagates and replaces the
                    // operation's result.
                    invoke(releaseMethod, activityManager, authority, token);
                } else {
                    // Keep the original failure; a release failure is attached to it.
                    try {
                        invoke(releaseMethod, activityManager, authority, token);
                    } catch (Exception | Error releaseError) {
                        primaryError.addSuppressed(releaseError);
                    }
                }
            }
        }
    }

    private static Object resolveActivityManager() throws Exception {
        // getService is static, so it is invoked with a null receiver.
        Method getService = Class.forName("android.app.ActivityManager")
                .getDeclaredMethod("getService");
        getService.setAccessible(true);
        return invoke(getService, null);
    }

    private static Method findExactMethod(Class<?> type, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        Method method = type.getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * Unwraps InvocationTargetException so callers see the target method's own exception; a cause
     * that is neither Exception nor Error is wrapped in RuntimeException, while
     * IllegalAccessException and IllegalArgumentException from reflection itself pass through
     * unchanged.
     */
    public static Object invoke(Method method, Object receiver, Object... args) throws Exception {
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    private static Object requireService(Object service) {
        if (service == null) throw new IllegalStateException("Activity manager service is unavailable");
        return service;
    }

    private static Object requireProvider(Object provider) {
        if (provider == null) throw new IllegalStateException("External content provider is unavailable");
        return provider;
    }
}
