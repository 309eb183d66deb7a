package app.rtc;

import org.webrtc.PeerConnectionFactory;

import app.mirror.ShellContext;
import audio.SilentAudioDeviceModule;
import com.mirotra.andfiles.helper.agent.web.rtc.RtcLoadProbe;

/**
 * The agent's one PeerConnectionFactory, made on first use: WebRTC initialised with the agent's
 * shell context, its native library loaded from the APK on the agent's class path (as the load
 * probe loads it: app_process gives the agent no library path), and a factory with no audio device
 * (data channels only). Null while WebRTC cannot start (its native library does not load); the
 * next call tries again.
 */
public final class WebRtcFactory {
    public static PeerConnectionFactory factory;

    public static synchronized PeerConnectionFactory getOrCreateFactory() {
        if (factory == null) {
            try {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                        .builder(ShellContext.obtain())
                        .setNativeLibraryLoader(new ApkNativeLoader(RtcLoadProbe.findApkPath()))
                        .createInitializationOptions());
                factory = PeerConnectionFactory.builder()
                        .setAudioDeviceModule(new SilentAudioDeviceModule())
                        .createPeerConnectionFactory();
            } catch (Throwable t) {
                PeerEndpoint.log("WebRTC unavailable: " + t);
            }
        }
        return factory;
    }
}
