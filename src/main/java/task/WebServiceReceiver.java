package task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.RejectedExecutionException;

import app.task.AgentAdminClient;
import app.task.DeferredTask;
import app.task.StartTimeoutTask;

import com.mirotra.andfiles.helper.ondevice.WebServiceForegroundService;

/** The web service's receivers: kind 0 connectivity, 1 battery, 2 reconcile and the idle-stop alarm. */
public final class WebServiceReceiver extends BroadcastReceiver {
    public final WebServiceForegroundService service;
    public final int kind;

    public WebServiceReceiver(WebServiceForegroundService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                service.requestRefresh();
                return;
            case 1:
                if (!service.enabled) {
                    return;
                }
                // The agent reads the battery itself and pushes it to its clients.
                try {
                    service.executor.execute(() -> {
                        try {
                            new AgentAdminClient().request("{\"op\":\"battery.changed\"}");
                        } catch (Exception e) {
                            Log.i("DraveTixWebFgs", "battery.changed failed: " + e);
                        }
                    });
                } catch (RejectedExecutionException stopped) {
                    // the service is going away
                }
                return;
            default:
                if ("com.mirotra.andfiles.helper.action.WEB_FGS_IDLE_STOP".equals(intent.getAction())) {
                    long deadline = intent.getLongExtra("idle_deadline", 0L);
                    new Thread(new DeferredTask(new StartTimeoutTask(service), deadline, 2),
                            "web-fgs-idle").start();
                    return;
                }
                service.requestRefresh();
        }
    }
}
