package task;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.net.Inet4Address;

import app.task.AgentAdminClient;
import app.task.ActivationState;
import app.task.WebServiceHelper;

import com.mirotra.andfiles.helper.ondevice.WebServiceForegroundService;

/**
 * One status refresh of the web service, on its worker: reads web.status (switching the agent on
 * when the app wants web access and the agent has it off), then rebuilds the notification, tells
 * the app of a state change and arms or cancels the idle stop on the main thread.
 */
public final class ComponentToggle implements Runnable {
    public final WebServiceForegroundService service;
    public final int kind;

    public ComponentToggle(WebServiceForegroundService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        WebServiceForegroundService svc = service;
        long generation = svc.generation;
        ActivationState status = null;
        try {
            AgentAdminClient agent = new AgentAdminClient();
            status = agent.getWebStatus();
            if (!status.enabled && WebServiceHelper.getWebServicePrefs(svc).getBoolean("web_enabled", false)) {
                status = agent.setWebEnabled(true);
            }
        } catch (Exception e) {
            Log.i("DraveTixWebFgs", "web.status unavailable: " + e);
        }
        String lanAddress = lanAddress(svc);
        boolean enabled = status != null && status.enabled;
        BridgeBinder state = WebServiceForegroundService.stateFor(enabled, lanAddress != null);
        String address = lanAddress != null && status != null && status.port > 0
                ? "http://" + lanAddress + ":" + status.port : "";
        boolean connected = status != null && status.isConnected();
        svc.getMainExecutor().execute(() -> {
            if (generation == svc.generation && !svc.stopped && !svc.destroyed) {
                NotificationManager nm = svc.getSystemService(NotificationManager.class);
                if (nm != null) {
                    nm.notify(1464156673, svc.buildNotification(state, address));
                }
                if (svc.lastState != state.ordinal()) {
                    svc.lastState = state.ordinal();
                    svc.stateUpdated = true;
                    svc.sendBroadcast(new Intent("com.mirotra.andfiles.helper.action.WEB_STATE_CHANGED")
                            .setPackage(svc.getPackageName()));
                }
                // Without a client the service stops itself after five idle minutes.
                if (connected) {
                    WebServiceForegroundService.cancelIdleStop(svc);
                } else if (enabled) {
                    WebServiceForegroundService.scheduleIdleStop(svc, false);
                }
            }
            boolean again;
            synchronized (svc.refreshLock) {
                svc.refreshing = false;
                again = svc.refreshPending;
                svc.refreshPending = false;
            }
            if (again) {
                svc.requestRefresh();
            }
        });
    }

    /** The IPv4 address of the active Wi-Fi or Ethernet network, or null without one. */
    public static String lanAddress(WebServiceForegroundService svc) {
        ConnectivityManager cm = svc.getSystemService(ConnectivityManager.class);
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null || !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
            return null;
        }
        LinkProperties link = cm.getLinkProperties(network);
        if (link != null) {
            for (LinkAddress la : link.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address) {
                    return la.getAddress().getHostAddress();
                }
            }
        }
        return null;
    }
}
