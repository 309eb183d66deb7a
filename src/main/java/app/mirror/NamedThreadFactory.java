package app.mirror;

import app.rtc.PeerEndpoint;

/**
 * Threads are daemons, so they never keep the process alive; kind 0 expects a FileSaveBridge
 * target and any other kind a PeerEndpoint, or the cast throws.
 */
public final class NamedThreadFactory implements java.util.concurrent.ThreadFactory {
    public final int kind;
    public final Object target;


    public NamedThreadFactory(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }


    @Override
    public final Thread newThread(java.lang.Runnable runnable) {
        switch (this.kind) {
            /* Kind 0, not in this build (FileSaveBridge; the built file-save bridge is
               AndroidFileSaveServerBridge, which names its own threads).
            case 0:
                FileSaveBridge fileSaveBridge = (FileSaveBridge) this.target;
                // The thread name carries the bridge's user id, so threads for different users can
                // be told apart.
                Thread fileSaveThread = new Thread(runnable, "dravetix-file-save-bridge-" + fileSaveBridge.userId);
                fileSaveThread.setDaemon(true);
                return fileSaveThread;
            */
            default:
                PeerEndpoint peerEndpoint = (PeerEndpoint) this.target;
                Thread rtcThread = new Thread(runnable, "amdp-rtc-accept-" + peerEndpoint.name);
                rtcThread.setDaemon(true);
                return rtcThread;
        }
    }
}
