/*
 * Defines a readiness broadcast: broadcastIntent addresses it to one package, and register listens
 * for it while accepting only senders that hold the DUMP permission.
 */
package com.mirotra.andfiles.helper;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class AgentReadySignal {
    public static final String ACTION = "com.mirotra.andfiles.helper.action.AGENT_READY";

    // Same value as Intent.FLAG_INCLUDE_STOPPED_PACKAGES.
    private static final int FLAG_INCLUDE_STOPPED_PACKAGES = 32;

    private AgentReadySignal() {
    }

    public static Intent broadcastIntent(String packageName) {
        // setPackage limits delivery to the named package, and the flag lets the broadcast reach
        // that package even while it is stopped.
        return new Intent(ACTION)
                .setPackage(packageName)
                .addFlags(FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    public static void register(Context context, BroadcastReceiver receiver) {
        // Exported so broadcasts from other apps arrive; the DUMP permission filters senders, and
        // the null scheduler runs onReceive on the main thread.
        context.registerReceiver(
                receiver,
                new IntentFilter(ACTION),
                Manifest.permission.DUMP,
                null,
                Context.RECEIVER_EXPORTED);
    }
}
