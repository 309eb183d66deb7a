package app.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mirotra.andfiles.helper.ondevice.WebServiceForegroundService;
import com.mirotra.andfiles.helper.ondevice.WebServiceWidgetProvider;

/** The widget's web switch: turns web access on or off in the agent and the service, then repaints. */
public final class LockedStateChange implements Runnable {
    public final Context context;
    public final boolean on;

    public LockedStateChange(Context context, boolean on) {
        this.context = context;
        this.on = on;
    }

    @Override
    public void run() {
        try {
            if (on) {
                new AgentAdminClient().setWebEnabled(true);
                WebServiceHelper.setWebEnabled(context, true);
                context.startForegroundService(new Intent(context, WebServiceForegroundService.class)
                        .setAction("com.mirotra.andfiles.helper.action.WEB_FGS_START"));
            } else {
                // The service's stop switches the agent off.
                context.startService(new Intent(context, WebServiceForegroundService.class)
                        .setAction("com.mirotra.andfiles.helper.action.WEB_FGS_STOP"));
            }
        } catch (Exception e) {
            Log.i("DraveTixWebWidget", "web toggle failed: " + e);
        }
        WebServiceWidgetProvider.updateWidgets(context, WebServiceWidgetProvider.readState());
    }
}
