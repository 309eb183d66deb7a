/*
 * Reacts to three broadcast actions and ignores any other action, as well as a null context or
 * intent. Agent-ready only asks a running MacLinkForegroundService to reconcile; the other two
 * actions pass only when the sender is unknown, the shell or root. A Mac-link change announces a
 * web state change and then either starts the Mac-link foreground service for a connected device
 * or asks a running one to reconcile. A web-client connection reaches the web service only when no
 * privacy consent is pending, web_enabled is set and the web foreground service is active.
 */
package com.mirotra.andfiles.helper;

import app.task.WebServiceHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mirotra.andfiles.helper.ondevice.MacLinkForegroundService;
import com.mirotra.andfiles.helper.ondevice.WebServiceForegroundService;

/** Turns web-client, Mac-link and agent-ready broadcasts into reconcile and state-change broadcasts. */
public final class WebClientConnectedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        final String action = intent.getAction();
        final boolean webClientConnected =
                "com.mirotra.andfiles.helper.action.WEB_CLIENT_CONNECTED".equals(action);
        final boolean macLinkChanged =
                "com.mirotra.andfiles.helper.action.MAC_LINK_CHANGED".equals(action);
        final boolean agentReady =
                "com.mirotra.andfiles.helper.action.AGENT_READY".equals(action);
        if (!webClientConnected && !macLinkChanged && !agentReady) {
            return;
        }
        // Agent-ready is handled before the sender check, so any sender can trigger this
        // reconcile.
        if (agentReady) {
            if (MacLinkForegroundService.running) {
                // Each outgoing broadcast is limited to this app's package with setPackage, so
                // only its own receivers get it.
                context.sendBroadcast(new Intent(
                        "com.mirotra.andfiles.helper.action.MAC_LINK_RECONCILE")
                        .setPackage(context.getPackageName()));
            }
            return;
        }
        // Only an unknown sender, the shell or root may go on.
        final int senderUid = getSentFromUid();
        if (senderUid != -1 && senderUid != 2000 && senderUid != 0) {
            return;
        }
        if (macLinkChanged) {
            // The state change is sent before the device flag is read, so listeners hear about
            // both connects and disconnects.
            context.sendBroadcast(new Intent(
                    "com.mirotra.andfiles.helper.action.WEB_STATE_CHANGED")
                    .setPackage(context.getPackageName()));
            final boolean deviceConnected = intent.getBooleanExtra(
                    "deviceConnected", false);
            if (deviceConnected) {
                try {
                    // The system can refuse a foreground service start; the RuntimeException is
                    // logged and dropped so the receiver returns normally.
                    context.startForegroundService(
                            new Intent(context, MacLinkForegroundService.class)
                                    .setAction("com.mirotra.andfiles.helper.action.MAC_LINK_DEVICE_CONNECTED"));
                } catch (RuntimeException foregroundServiceError) {
                    Log.i("DraveTixMacLink",
                            "foreground service start denied: "
                                    + foregroundServiceError);
                }
            } else if (MacLinkForegroundService.running) {
                context.sendBroadcast(new Intent(
                        "com.mirotra.andfiles.helper.action.MAC_LINK_RECONCILE")
                        .setPackage(context.getPackageName()));
            }
            return;
        }
        if (!WebServiceHelper.needsPrivacyConsent(context)
                && context.getSharedPreferences("ondevice_web_service", Context.MODE_PRIVATE)
                .getBoolean("web_enabled", false)) {
            // Both broadcasts go out only when the web foreground service is already active;
            // otherwise the connect is ignored.
            if (WebServiceForegroundService.webActive) {
                context.sendBroadcast(new Intent(
                        "com.mirotra.andfiles.helper.action.WEB_FGS_RECONCILE")
                        .setPackage(context.getPackageName()));
                context.sendBroadcast(new Intent(
                        "com.mirotra.andfiles.helper.action.WEB_STATE_CHANGED")
                        .setPackage(context.getPackageName()));
            }
        }
    }
}
