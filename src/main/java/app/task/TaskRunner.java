package app.task;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import agent.admin.SyncProtocol;

import common.DeviceIdentity;

import com.mirotra.andfiles.helper.DraveTixMainActivity;
import com.mirotra.andfiles.helper.ondevice.WebServiceWidgetProvider;
import com.mirotra.andfiles.helper.widget.WidgetPickerActivity;

import dravetix.widget.WidgetRegistry;

/**
 * Kind 0, the three-argument form: the widget's 6 s guard ends its broadcast with the last real
 * frame. Kind 2: a message of the widget stream for a host's session (on the main thread). Kind 3:
 * the widget picker's provider list (off the UI thread).
 * Kind 11 (on the main screen's executor): saves a TURN URL. The agent gets it first (turn.url);
 * only an accepted URL is stored, then the progress dialog closes and the relay label follows,
 * or an error is shown. Kind 10 (a sign-in's credential arrived; value the sign-in row, extra the
 * account holders): the account panel is bound again with the Firebase Auth account.
 */
public final class TaskRunner implements Runnable {
    public final Object target;
    public final Object value;
    public final Object extra;
    public final int kind;

    public TaskRunner(Object target, Object value, Object extra, int kind) {
        this.target = target;
        this.value = value;
        this.extra = extra;
        this.kind = kind;
    }

    public TaskRunner(Object target, Object value, Object extra) {
        this(target, value, extra, 0);
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (((AtomicBoolean) target).compareAndSet(false, true)) {
                    WebServiceWidgetProvider.updateWidgets((Context) value, WebServiceWidgetProvider.currentState);
                    ((BroadcastReceiver.PendingResult) extra).finish();
                }
                return;
            case 2:
                ((WidgetRegistry) target).onMessage((String) value, (Map<String, Object>) extra);
                return;
            case 3:
                ((WidgetPickerActivity) target).loadProviders((ListView) value, (TextView) extra);
                return;
            case 10: {
                DeviceIdentity account = ((DeviceIdentity[]) extra)[0];
                ((DraveTixMainActivity) account.third).bindAccountPanel((View) account.first);
                return;
            }
            default:
                break;
        }
        DraveTixMainActivity activity = (DraveTixMainActivity) target;
        String url = (String) value;
        Dialog progress = (Dialog) extra;
        boolean saved;
        try {
            activity.settingsStore.request("{\"op\":\"turn.url\",\"url\":" + SyncProtocol.quoteJson(url) + "}");
            WebServiceHelper.getWebServicePrefs(activity).edit().putString("turn_url", url).apply();
            saved = true;
        } catch (Exception e) {
            saved = false;
        }
        boolean ok = saved;
        activity.mainHandler.post(() -> {
            progress.dismiss();
            if (activity.isDestroyed()) {
                return;
            }
            if (ok) {
                activity.updateRelayLabel();
            } else {
                activity.showErrorDialog();
            }
        });
    }
}
