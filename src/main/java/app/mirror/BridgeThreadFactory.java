/*
 * Creates daemon threads for bridge work. Each thread's name is a prefix chosen by kind, followed
 * by the source's b field.
 */
package app.mirror;

import com.google.android.gms.internal.firebase_auth_api.D_2;

import java.util.concurrent.ThreadFactory;

public final class BridgeThreadFactory implements ThreadFactory {
    public final int kind;
    public final D_2 source;

    public BridgeThreadFactory(D_2 config, int i) {
        this.kind = i;
        this.source = config;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        int i = this.kind;
        D_2 config = this.source;
        // Kind 0 gets the fusion-link prefix, and every other value, negatives included, gets the
        // ime prefix. Marking the threads as daemons keeps them from holding the process open.
        switch (i) {
            case 0:
                Thread thread = new Thread(runnable, "anddrive-fusion-link-bridge-" + config.b);
                thread.setDaemon(true);
                return thread;
            default:
                Thread thread2 = new Thread(runnable, "anddrive-ime-bridge-" + config.b);
                thread2.setDaemon(true);
                return thread2;
        }
    }
}
