package app.mirror;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Switch;

import app.dradenex.DeviceSelection;
import app.task.ActivationState;
import app.task.WebServiceHelper;

import com.mirotra.andfiles.helper.DraveTixMainActivity;
import com.mirotra.andfiles.helper.R;
import com.mirotra.andfiles.helper.activation.ShizukuActivator;

/**
 * The main screen's click handler, by kind: 0 relay wake choice, 1/2 web and Mac tabs, 3 web
 * dialog, 4 Mac pairing dialog, 5 introduction page, 6 intro pager shown or hidden, 7 about,
 * 8 expand or collapse, 9 copy and share the web address, 10 TURN URL editor, 11 support page,
 * 12 TURN help, 13 open the web address, 14 copy the web link, 15 account panel, 16 relay label
 * action, 17 help, 18/19 web and Mac discovery choice, 20 start the agent through Shizuku.
 */
public final class MainClickListener implements View.OnClickListener {
    public final DraveTixMainActivity activity;
    public final int kind;

    public MainClickListener(DraveTixMainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        DraveTixMainActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.showChoiceDialog(R.string.label_relay, R.string.choice_relay_message,
                        WebServiceHelper.getDiscoveryMode(activity), mode -> {
                            WebServiceHelper.getWebServicePrefs(activity).edit()
                                    .putString("discovery_fcm_mode", ((DeviceSelection) mode).value).apply();
                            activity.updateToggleRows(activity.networkReady, activity.serviceStatus);
                        });
                return;
            case 1:
            case 2:
                activity.pager.setCurrentItem(kind - 1);
                return;
            case 3:
                activity.showIntroVideoDialog();
                return;
            case 4:
                activity.showPairingDialog();
                return;
            case 5:
                activity.openHelpPage("introduction");
                return;
            case 6:
                activity.bannerRow.setVisibility(((Switch) view).isChecked() ? View.VISIBLE : View.GONE);
                return;
            case 7:
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(activity.getVersionName() + " (" + activity.getVersionCodeText() + ")\n"
                                + DraveTixMainActivity.systemVersionLabel() + "\n"
                                + DraveTixMainActivity.deviceName())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            case 8:
                activity.expanded = !activity.expanded;
                activity.updateExpandState(true);
                return;
            case 9:
                activity.copyAndShare(activity.lastUrl);
                return;
            case 10:
                new DialogClickListener(activity, 4).onClick(null, 0);
                return;
            case 11:
                activity.openHelpPage("support");
                return;
            case 12:
                activity.openHelpPage("turn_relay");
                return;
            case 13:
                if (activity.lastUrl != null) {
                    activity.openUrl(activity.lastUrl);
                }
                return;
            case 14:
                new MainTask(activity, 3).run();
                return;
            case 15:
                activity.bindAccountPanel(activity.accountPanel);
                return;
            case 16:
                // With a TURN URL or none at all the editor opens; a stored account link is
                // cleared.
                if (WebServiceHelper.getTurnUrl(activity).isEmpty()
                        && !WebServiceHelper.getWebServicePrefs(activity).getString("relay_account_url", "").isEmpty()) {
                    WebServiceHelper.getWebServicePrefs(activity).edit().remove("relay_account_url").apply();
                    activity.updateRelayLabel();
                    return;
                }
                new DialogClickListener(activity, 4).onClick(null, 0);
                return;
            case 17:
                activity.openHelpPage("model_help");
                return;
            case 18:
            case 19: {
                // The switch shows the agent's mode until the choice is made.
                boolean ble = kind == 19;
                ActivationState status = activity.serviceStatus;
                DeviceSelection current = status == null ? DeviceSelection.ON : ble ? status.bleMode : status.lanMode;
                ((Switch) view).setChecked(current != DeviceSelection.OFF);
                activity.showChoiceDialog(ble ? R.string.label_mac_auto_open : R.string.label_web_auto_open,
                        R.string.choice_auto_open_message, current,
                        mode -> activity.executor.execute(() -> {
                            try {
                                ActivationState state = activity.settingsStore.setDiscoveryMode(ble, (DeviceSelection) mode);
                                activity.mainHandler.post(() -> {
                                    activity.serviceStatus = state;
                                    activity.updateToggleRows(true, state);
                                });
                            } catch (Exception e) {
                                activity.mainHandler.post(activity::showErrorDialog);
                            }
                        }));
                return;
            }
            default:
                ShizukuActivator.activate(activity);
        }
    }
}
