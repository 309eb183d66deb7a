package app.dradenex;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Device audio for the panel: a {@code :web_audio} capture child (WebAudioSession) whose PCM
 * goes to the control client. The capture child is not in this build, so {@link #start} fails
 * and the gateway logs "device audio start failed".
 */
public final class DeviceAudio {
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public final AtomicBoolean subscribed = new AtomicBoolean(false);
    /** True for a remote (RTC) carrier, false for LAN. */
    public final boolean viewport;
    public volatile boolean forwarding;
    public volatile String configMessage;
    public int pid;

    private DeviceAudio(boolean viewport) {
        this.viewport = viewport;
    }

    public static DeviceAudio start(WebGatewayService gateway, boolean remote) throws IOException {
        throw new IOException("device audio capture (WebAudioSession) is not in this build");
    }

    public void setForwarding(boolean on) {
        forwarding = on;
    }

    public void sendFlag(int opcode, boolean on) {
    }

    public void close(String reason) {
        closed.set(true);
    }
}
