package app.task;

import android.app.Dialog;
import android.view.View;

import agent.admin.SyncProtocol;

import common.DeviceIdentity;

import com.mirotra.andfiles.helper.DraveTixMainActivity;

/**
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

    @Override
    public final void run() {
        if (kind == 10) {
            DeviceIdentity account = ((DeviceIdentity[]) extra)[0];
            ((DraveTixMainActivity) account.third).bindAccountPanel((View) account.first);
            return;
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
