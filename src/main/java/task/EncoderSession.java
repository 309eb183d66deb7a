package task;

import android.content.Context;

import com.mirotra.andfiles.helper.ondevice.AgentReconnectTrigger;

/**
 * Started with web access and the Mac pairing window: arms the agent's reconnect trigger
 * (AgentReconnectTrigger.enableReceiver), so the agent is reconnected after a reboot or on Wi-Fi.
 */
public final class EncoderSession {
    private EncoderSession() {
    }

    public static void start(Context context) {
        AgentReconnectTrigger.enableReceiver(context);
    }
}
