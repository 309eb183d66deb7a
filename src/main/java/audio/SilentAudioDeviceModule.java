package audio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.webrtc.audio.AudioDeviceModule;

import agent.admin.SyncProtocol;
import app.task.AgentAdminClient;
import com.mirotra.andfiles.helper.activation.ActivationCommandBuilder;
import moe.shizuku.manager.wireless_adb.util.IAppMain2WirelessAdbBridge;

/**
 * The Application's helper: the main app's functions for the wireless-debugging code, and, for
 * the RTC load probe, a Java audio device module that hands WebRTC no native module (pointer 0) in
 * place of the default Java one, so no AudioRecord or AudioTrack is opened from Java.
 */
public final class SilentAudioDeviceModule extends IAppMain2WirelessAdbBridge.MainFunction implements AudioDeviceModule {
    public static final String AGENT_READY = "com.mirotra.andfiles.helper.action.AGENT_READY";

    @Override
    public String activationSuccessMarker() {
        return ActivationCommandBuilder.SUCCESS_MARKER;
    }

    @Override
    public void onSelfConnectSucceeded(Context context) {
        Log.i("SilentAudioDeviceModule", "activation script ran over wireless debugging");
    }

    @Override
    public List<String> buildWirelessCommandList() {
        return Collections.singletonList(ActivationCommandBuilder.build());
    }

    @Override
    public Intent mainScreenIntent(Context context) {
        return new Intent().setClassName(context, "com.mirotra.andfiles.helper.DraveTixMainActivity");
    }

    @Override
    public String agentReadyAction() {
        return AGENT_READY;
    }

    /** Asks the agent (admin op adb.pair) to open a wireless-debugging pairing window. */
    @Override
    public void openAdbPairingWindow(Context context, String pairingCode, String host) throws IOException {
        new AgentAdminClient().request("{\"op\":\"adb.pair\",\"serviceName\":" + SyncProtocol.quoteJson(pairingCode)
                + ",\"password\":" + SyncProtocol.quoteJson(host) + "}");
    }

    @Override
    public long getNativeAudioDeviceModulePointer() {
        return 0L;
    }

    @Override
    public void release() {
    }

    @Override
    public void setSpeakerMute(boolean mute) {
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
    }
}
