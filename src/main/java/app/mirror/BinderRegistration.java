/*
 * Holds one binder registration and removes it from the shared registry when its binder dies.
 */
package app.mirror;

import android.os.IBinder;

import java.util.LinkedHashMap;

public final class BinderRegistration implements IBinder.DeathRecipient {
    public final IBinder binder;
    public final String key;
    public final int priority;
    public final boolean persistent;

    public BinderRegistration(IBinder binder, String key, int priority, boolean persistent) {
        this.binder = binder;
        // A null key becomes empty, and priority is clamped to at least zero.
        this.key = key != null ? key.trim() : "";
        this.priority = Math.max(0, priority);
        this.persistent = persistent;
    }

    @Override
    public final void binderDied() {
        synchronized (FsUtil.lock) {
            LinkedHashMap<String, BinderRegistration> registry = FsUtil.registry;
            // The identity check keeps a newer registration under the same key from being removed.
            if (registry.get(this.key) == this) {
                registry.remove(this.key);
            }
        }
    }
}
