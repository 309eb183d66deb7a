/*
 * Handles the allow or deny broadcast from a pairing notification. It sends the decision to the
 * callback binder registered under the request id, drops that registration once delivery succeeds,
 * and removes the notification.
 */
package com.mirotra.andfiles.helper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ConcurrentHashMap;

public final class DeviceAgentAuthDecisionReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent == null || context == null) {
            return;
        }
        final String stringExtra = intent.getStringExtra("com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_REQUEST_ID");
        final String stringExtra2 = intent.getStringExtra("com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_DECISION");
        if (stringExtra == null) {
            return;
        }
        if (stringExtra2 == null) {
            return;
        }
        // Only the exact text allow maps to 1; deny and any other value map to 2.
        final int decision = "allow".equals(stringExtra2) ? 1 : 2;
        final ConcurrentHashMap requests = DeviceAgentAuthCallbackRegistry.CALLBACKS;
        // Lookup, transact and remove share one lock on the registry class. A failed transact
        // leaves the entry in place.
        synchronized (DeviceAgentAuthCallbackRegistry.class) {
            final ConcurrentHashMap pending = DeviceAgentAuthCallbackRegistry.CALLBACKS;
            final IBinder binder = (IBinder)pending.get(stringExtra);
            // forget the request once its callback got the decision
            if (binder != null && DeviceAgentAuthCallbackRegistry.transact(binder, decision)) {
                pending.remove(stringExtra, binder);
            }
        }
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        Label_0095: {
            if (notificationManager == null) {
                break Label_0095;
            }
            // Masking with Integer.MAX_VALUE gives the same non-negative id that
            // DeviceAgentAuthReceiver posted under; for example, a hash of -5 becomes 2147483643.
            // This runs even when no callback was found.
            notificationManager.cancel("dravetix_agent_pairing", stringExtra.hashCode() & Integer.MAX_VALUE);
        }
    }
}
