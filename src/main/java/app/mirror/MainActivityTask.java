package app.mirror;

import app.task.ActivationState;
import app.task.AgentAdminClient;

import com.mirotra.andfiles.helper.DraveTixMainActivity;

/**
 * Runs on the executor: kind 1 turns web access on or off (web.toggle), kind 2 the Mac pairing
 * window (pairing.toggle). The result goes to the main thread as PairingStateTask 0 or 1.
 */
public final class MainActivityTask implements Runnable {
    public final DraveTixMainActivity activity;
    public final boolean enable;
    public final int kind;

    public MainActivityTask(DraveTixMainActivity activity, boolean enable, int kind) {
        this.activity = activity;
        this.enable = enable;
        this.kind = kind;
    }

    @Override
    public final void run() {
        AgentAdminClient agent = activity.settingsStore;
        ActivationState state = null;
        try {
            state = kind == 1
                    ? agent.setWebEnabled(enable)
                    : AgentAdminClient.parseStatus(agent.request(
                            "{\"op\":\"pairing.toggle\",\"on\":" + enable + "}"));
        } catch (Exception e) {
            // A failed toggle is reported as such.
        }
        activity.mainHandler.post(new PairingStateTask(
                activity, state != null, state, enable, kind == 1 ? 0 : 1));
    }
}
