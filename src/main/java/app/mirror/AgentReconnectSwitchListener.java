package app.mirror;

import android.widget.CompoundButton;

import com.mirotra.andfiles.helper.DraveTixMainActivity;

/**
 * The web switch: a change by the user turns web access on or off through the agent, on the
 * executor. A change that only reflects the known state, or one made while a toggle is still
 * running, sends nothing.
 */
public final class AgentReconnectSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final DraveTixMainActivity activity;

    public AgentReconnectSwitchListener(DraveTixMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        DraveTixMainActivity activity = this.activity;
        boolean known = activity.serviceStatus != null && activity.serviceStatus.enabled;
        if (checked == known || activity.macRequestPending) {
            return;
        }
        activity.macRequestPending = true;
        activity.executor.execute(new MainActivityTask(activity, checked, 1));
    }
}
