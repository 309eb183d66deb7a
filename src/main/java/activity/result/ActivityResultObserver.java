/*
 * Delivers results for one key according to lifecycle events: method a puts a CallbackEntry under
 * key in registry.e on ON_START, removes it on ON_STOP and calls registry.e(key) on ON_DESTROY.
 * Results already waiting in registry.f or registry.g when ON_START arrives go straight to the
 * callback. This means a result stored for the key before the observer started is handed over at
 * that point.
 */
package activity.result;

import V.E_2;

import X.s_2;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import b.h_2;

import java.util.LinkedHashMap;
import java.util.Map;

import lifecycle.LibraryBase;
import lifecycle.LifecycleEvent;

/**
 * 活动结果观察者
 */
public final class ActivityResultObserver implements s_2 {

    public final h_2 registry;

    public final String key;

    public final ResultCallback callback;

    public final E_2 contract;

    public ActivityResultObserver(h_2 registry, String key, ResultCallback callback, E_2 contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    /**
     * ON_START registers the callback, then hands over any result held for the key: first a parsed
     * one, then a raw ActivityResult through the contract's parseResult. Each is removed before
     * delivery, so it is delivered once.
     */
    @Override
    public final void a(LibraryBase source, LifecycleEvent event) {
        String key = this.key;
        h_2 registry = this.registry;
        if (LifecycleEvent.ON_START == event) {
            Map callbacks = registry.e;
            ResultCallback callback = this.callback;
            E_2 contract = this.contract;
            // Map.put replaces any entry already held for the key, so repeated ON_START events
            // keep one entry. The entry is put before the held results are checked.
            callbacks.put(key, new CallbackEntry(callback, contract));
            LinkedHashMap parsedResults = registry.f;
            if (parsedResults.containsKey(key)) {
                Object parsed = parsedResults.get(key);
                // Removing before the callback runs means a callback that throws still leaves no
                // copy behind to be delivered again.
                parsedResults.remove(key);
                callback.onResult(parsed);
            }
            Bundle pendingResults = registry.g;
            ActivityResult result = pendingResults.getParcelable(key, ActivityResult.class);
            if (result != null) {
                pendingResults.remove(key);
                int resultCode = result.a;
                Intent data = result.b;
                callback.onResult(contract.parseResult(resultCode, data));
            }
        } else if (LifecycleEvent.ON_STOP == event) {
            // Only the callback entry is removed here; registry.f and registry.g are left as they
            // are.
            registry.e.remove(key);
        } else if (LifecycleEvent.ON_DESTROY == event) {
            registry.e(key);
        }
    }
}
