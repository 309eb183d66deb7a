package app.dradenex;

/** The device-audio threads (0 stdout reader, 1 heartbeat); the capture is not in this build. */
public final class DeviceAudioTask implements Runnable {
    public final DeviceAudio audio;
    public final int kind;

    public DeviceAudioTask(DeviceAudio audio, int kind) {
        this.audio = audio;
        this.kind = kind;
    }

    @Override
    public void run() {
        audio.close("device audio not in this build");
    }
}
