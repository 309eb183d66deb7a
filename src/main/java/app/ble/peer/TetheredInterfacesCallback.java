/*
 * Reduces each tethered-interfaces snapshot to the names of its Wi-Fi interfaces and posts them,
 * wrapped in a RunnableTask with this callback, onto the Handler, so the set is handled on that
 * Handler's thread rather than the caller's.
 */
package app.ble.peer;

import android.net.TetheringInterface;
import android.net.TetheringManager;
import android.os.Handler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.mirror.RunnableTask;

/**
 * Collects the names of the tethered Wi-Fi interfaces from each
 * onTetheredInterfacesChanged snapshot and posts them onto the handler.
 */
public final class TetheredInterfacesCallback implements TetheringManager.TetheringEventCallback {
    public final SoftApController framework;
    public final long owner;
    public final Handler handler;
    public final TetherTask listener;

    public TetheredInterfacesCallback(SoftApController framework, long owner, Handler handler,
                                      TetherTask listener) {
        this.framework = framework;
        this.owner = owner;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onTetheredInterfacesChanged(Set interfaces) {
        HashSet<String> found = new HashSet<>();
        // The set is raw, so each element is cast; null entries and non-Wi-Fi types are skipped,
        // and a snapshot with no Wi-Fi interface still posts an empty set.
        for (Object o : interfaces) {
            TetheringInterface ti = (TetheringInterface) o;
            if (ti != null && ti.getType() == TetheringManager.TETHERING_WIFI) {
                found.add(ti.getInterface());
            }
        }
        // The wrapper covers a set created in this call, so nothing else holds a reference that
        // could change it after posting.
        Set captured = Collections.unmodifiableSet(found);
        handler.post(new RunnableTask(13, this, captured));
    }
}
