/*
 * Keeps a process-wide map from request key to callback binder. A result is delivered as a one-way
 * transaction whose code is the result, and the entry is removed only after the send succeeds.
 * register() overwrites any earlier callback for the same key. deliver() is synchronized, so for
 * one registration a second deliver finds no entry and returns false.
 */
package com.mirotra.andfiles.helper;

import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.ConcurrentHashMap;

final class DeviceAgentAuthCallbackRegistry {
    static final ConcurrentHashMap<String, IBinder> CALLBACKS =
            new ConcurrentHashMap<>();

    private DeviceAgentAuthCallbackRegistry() {
    }

    static void register(String requestKey, IBinder callback) {
        if (requestKey == null || callback == null) {
            return;
        }
        CALLBACKS.put(requestKey, callback);
    }

    /**
     * If the binder is dead or the call throws, the entry stays so that a later deliver can retry.
     */
    static synchronized boolean deliver(String requestKey, int transactionCode) {
        final IBinder callback = requestKey == null
                ? null
                : CALLBACKS.get(requestKey);
        if (callback == null) {
            return false;
        }
        final boolean delivered = transact(callback, transactionCode);
        if (delivered) {
            // The two-argument remove leaves the map unchanged if the key was registered again
            // with another callback in the meantime.
            CALLBACKS.remove(requestKey, callback);
        }
        return delivered;
    }

    static boolean transact(IBinder callback, int transactionCode) {
        // Dead binders are rejected without attempting the call.
        if (callback == null || !callback.isBinderAlive()) {
            return false;
        }
        final Parcel data = Parcel.obtain();
        try {
            // One-way call with an empty parcel; the code alone carries the result.
            return callback.transact(transactionCode,
                    data,
                    null,
                    IBinder.FLAG_ONEWAY);
        } catch (Exception ignored) {
        } finally {
            // The parcel is recycled on every path, including when transact throws.
            data.recycle();
        }
        return false;
    }
}
