/*
 * Starts a NearbyAgent runtime in the background with the given peer identity, client store, UDP
 * port, names and callback options. A shutdown request is checked both before and after
 * startRuntime, so a request that arrives during startup still shuts the agent down. Any failure
 * in startRuntime marks shutdown as requested, logs only the exception's class name and shuts
 * down.
 */
package app.mirror;

import app.device.DeviceIdentity;
import app.rtc.CallbackOptions;
import agent.admin.ClientStore;

public final class InitTask implements Runnable {
    public final NearbyAgent app;
    public final DeviceIdentity peer;
    public final ClientStore store;
    public final int udpPort;
    public final String deviceName;
    public final String advertisedName;
    public final CallbackOptions callbackOptions;

    public InitTask(NearbyAgent app, DeviceIdentity peer, ClientStore store, int udpPort,
                    String deviceName, String advertisedName, CallbackOptions callbackOptions) {
        this.app = app;
        this.peer = peer;
        this.store = store;
        this.udpPort = udpPort;
        this.deviceName = deviceName;
        this.advertisedName = advertisedName;
        this.callbackOptions = callbackOptions;
    }

    @Override
    public void run() {
        if (app.shutdownRequested.get()) {
            app.shutdown();
            return;
        }
        try {
            app.startRuntime(peer, store, udpPort, deviceName, advertisedName, callbackOptions);
        } catch (Throwable t) {
            app.shutdownRequested.set(true);
            NearbyAgent.logDisabled("initialization failed: " + t.getClass().getSimpleName());
            app.shutdown();
            return;
        }
        if (app.shutdownRequested.get()) {
            app.shutdown();
        }
    }
}
