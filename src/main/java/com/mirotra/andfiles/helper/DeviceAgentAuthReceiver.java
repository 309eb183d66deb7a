/*
 * Starts a pairing request. From an allowed sender it reads the request id, client name, code and
 * a callback binder, then posts a notification showing the name and code with allow and deny
 * actions. Each action, and dismissing the notification, sends a broadcast built by
 * createDecisionIntent to DeviceAgentAuthDecisionReceiver. The callback is registered under the
 * request id so that receiver can answer it. The binder is told 4 once the notification is posted,
 * or 3 when notifications cannot be shown.
 */
package com.mirotra.andfiles.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mirotra.andfiles.helper.agent.pairing.DeviceAgentBinderParcel;

public final class DeviceAgentAuthReceiver extends BroadcastReceiver
{
    /**
     * The request code mixes the request id and the decision because PendingIntents that differ
     * only in extras are treated as the same. This keeps one request's allow and deny intents
     * distinct unless their hashes collide.
     */
    public static PendingIntent createDecisionIntent(final Context context, final String str, final String s) {
        return PendingIntent.getBroadcast(context, (str + s).hashCode() & Integer.MAX_VALUE, new Intent(context, (Class)DeviceAgentAuthDecisionReceiver.class).setAction("com.mirotra.andfiles.helper.action.DEVICE_AGENT_PAIR_DECISION").putExtra("com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_REQUEST_ID", str).putExtra("com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_DECISION", s), 201326592);
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent == null || context == null) {
            return;
        }
        // only shell, root or an unknown sender may start pairing
        final int sentFromUid = this.getSentFromUid();
        if (sentFromUid != -1 && sentFromUid != 2000 && sentFromUid != 0) {
            return;
        }
        try {
            intent.setExtrasClassLoader(DeviceAgentBinderParcel.class.getClassLoader());
        }
        catch (Throwable t) {}
        final String stringExtra = intent.getStringExtra("com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_REQUEST_ID");
        final String stringExtra2 = intent.getStringExtra("com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_CLIENT_NAME");
        final String stringExtra3 = intent.getStringExtra("com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_CODE");
        // Client names longer than 120 characters are cut to their first 120 before being shown.
        Object substring = stringExtra2;
        if (stringExtra2 != null) {
            substring = stringExtra2;
            if (stringExtra2.length() > 120) {
                substring = stringExtra2.substring(0, 120);
            }
        }
        // A code that is present but not exactly six digits ends handling silently; a null or
        // empty code passes this test.
        if (stringExtra3 == null || stringExtra3.isEmpty() || stringExtra3.matches("\\d{6}")) {
            final DeviceAgentBinderParcel deviceAgentBinderParcel = (DeviceAgentBinderParcel)intent.getParcelableExtra("com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_CALLBACK");
            IBinder binder;
            if (deviceAgentBinderParcel == null) {
                binder = null;
            }
            else {
                binder = ((DeviceAgentBinderParcel)deviceAgentBinderParcel).binder;
            }
            // Without both a request id and a code nothing is sent back, and a missing binder also
            // returns silently because there is nothing to reply to.
            if (stringExtra != null && stringExtra3 != null) {
                if (binder == null) {
                    return;
                }
                final NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
                if (notificationManager != null) {
                    if (notificationManager.areNotificationsEnabled()) {
                        // The callback is registered before the notification is posted, so a tap
                        // on either action can find it.
                        DeviceAgentAuthCallbackRegistry.register(stringExtra, binder);
                        notificationManager.createNotificationChannel(new NotificationChannel("dravetix_agent_pairing", context.getString(2131689517), 4));
                        final int n = stringExtra.hashCode() & Integer.MAX_VALUE;
                        if (substring == null) {
                            substring = "";
                        }
                        final String string = context.getString(2131689519, new Object[] { substring });
                        final String string2 = context.getString(2131689518, new Object[] { substring, stringExtra3 });
                        final Notification.Action build = new Notification.Action.Builder(null, context.getString(2131689515), createDecisionIntent(context, stringExtra, "allow")).build();
                        final Notification.Action build2 = new Notification.Action.Builder(null, context.getString(2131689516), createDecisionIntent(context, stringExtra, "deny")).build();
                        // The notification cancels itself after 120000 ms, which is two minutes.
                        // Swiping it away sends deny through the delete intent.
                        notificationManager.notify("dravetix_agent_pairing", n, new Notification.Builder(context, "dravetix_agent_pairing").setSmallIcon(2131230867).setContentTitle(string).setContentText(string2).setStyle(new Notification.BigTextStyle().bigText(string2)).setAutoCancel(true).setOngoing(false).setTimeoutAfter(120000L).setDeleteIntent(createDecisionIntent(context, stringExtra, "deny")).addAction(build).addAction(build2).build());
                        DeviceAgentAuthCallbackRegistry.transact(binder, 4);
                        return;
                    }
                }
                // Reached when the notification manager is missing or notifications are disabled;
                // nothing is registered in that case.
                DeviceAgentAuthCallbackRegistry.transact(binder, 3);
            }
        }
    }
}
