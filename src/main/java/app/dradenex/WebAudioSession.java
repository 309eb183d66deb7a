package app.dradenex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.Log2;

/**
 * One detached {@code com.mirotra.andfiles.helper.MirrorServerMain} child capturing device
 * audio, bridged to the web client.
 *
 * <p>The child writes the mirror-wire transport to stdout. Packet type 4 is turned into the
 * web PCM format JSON, and type 5 is forwarded as a binary frame prefixed with its 8-byte
 * big-endian timestamp.
 */
public final class WebAudioSession {

    /**
     * Writes to stderr with the web-audio prefix.
     */
    public static void log(String m) {
        Log2.printTagged("[DraveTix Web Audio] ", m, System.err);
    }

    public final WebGatewayService mHub;
    public final Process mProcess;
    public final boolean mRemote;
    /**
     * Buffered, so every write must be followed by flush, or the child never sees it.
     */
    public final DataOutputStream mCommands;
    public final DataInputStream mInput;
    /** Child pid; when not positive the reaper destroys the process directly. */
    public final int mPid;
    /**
     * Flipped once by close; every task and write checks it before touching the child.
     */
    public final AtomicBoolean mClosed = new AtomicBoolean(false);
    public final Object mWriteLock = new Object();
    /**
     * When set, forwarding changes are also sent to the child as command 5.
     */
    public final AtomicBoolean mSubscribed = new AtomicBoolean(false);

    /**
     * Last audio format announced by the child, as JSON; cleared when forwarding stops or the
     * session closes.
     */
    public volatile String mFormatJson;

    /** Whether audio is forwarded to the active client. */
    public volatile boolean mForwarding;

    public WebAudioSession(WebGatewayService hub, Process process, boolean remote) {
        mHub = hub;
        mProcess = process;
        mRemote = remote;
        mCommands = new DataOutputStream(new BufferedOutputStream(process.getOutputStream()));
        // A 64 KiB buffer matches audio frames, which can be up to 1 MiB each.
        mInput = new DataInputStream(new BufferedInputStream(process.getInputStream(), 65536));
        // Not positive when no pid could be read; the reaper then falls back to destroy.
        mPid = MediaSession2.getPid(process);
    }

    /**
     * Spawns {@code app_process … com.mirotra.andfiles.helper.MirrorServerMain} as a
     * device-audio mirror source, in its own session when {@code setsid} is available.
     */
    public static WebAudioSession start(WebGatewayService hub, boolean remote) throws IOException {
        // nanoTime in hex makes the socket name differ between sessions, for example
        // "webaudio1a2b3c".
        String socketName = "webaudio" + Long.toHexString(System.nanoTime());
        ArrayList<String> args = new ArrayList<>();
        String setsidBin = "/system/bin/setsid";
        if (!new File(setsidBin).canExecute()) {
            setsidBin = "/system/xbin/setsid";
            // Without setsid the child shares this process's group, so the reaper cannot signal a
            // group.
            if (!new File(setsidBin).canExecute()) setsidBin = null;
        }
        if (setsidBin != null) args.add(setsidBin); // own process group, so the reaper can signal it
        args.add("/system/bin/app_process");
        args.add("/");
        args.add("--nice-name=com.mirotra.andfiles.helper:web_audio");
        args.add("com.mirotra.andfiles.helper.MirrorServerMain");
        args.add(Integer.toString(240));
        args.add(Integer.toString(1000000));
        args.add("0");
        args.add("mirror-source");
        args.add(socketName);
        args.add("device-audio");
        args.add("0");
        args.add("false");
        args.add("false");
        args.add("false");
        args.add("mirror");
        args.add(Integer.toString(60));
        args.add(Integer.toString(1000000));
        args.add(remote ? "remote-pcm" : "local-pcm");
        ProcessBuilder builder = new ProcessBuilder(args);
        builder.environment().put("CLASSPATH", MediaSession2.getHelperClasspath());
        // stderr is discarded; only stdout carries the mirror wire
        builder.redirectError(new java.io.File("/dev/null"));
        return new WebAudioSession(hub, builder.start(), remote);
    }

    /** Single-shot teardown. */
    public void close(String reason) {
        // Only the first caller continues; later calls, such as those from the reader's finally
        // block, return here.
        if (!mClosed.compareAndSet(false, true)) return;
        mForwarding = false;
        mFormatJson = null;
        // Closing stdin stops the heartbeat writes, which then fail and end the keepalive.
        try { mCommands.close(); } catch (IOException ignored) {}
        // The reaper runs on a daemon thread so that its waits of up to 9 s do not block close or
        // stop shutdown.
        if (mProcess.isAlive()) {
            Thread reaper = new Thread(
                    new WebAudioTask(this, 2),
                    "web-audio-child-reaper");
            reaper.setDaemon(true);
            reaper.start();
        }
        // Only release the hub's slot if this session still owns it.
        WebGatewayService hub = mHub;
        synchronized (hub.audioLock) {
            // A newer session may already hold the slot; clearing it here would drop that session.
            if (hub.deviceAudioSession != this) return;
            hub.deviceAudioSession = null;
            hub.audioOwner = "";
        }
        // Logged only by the session that owned the slot.
        WebGatewayService.logInfo("device audio session ended: ".concat(reason));
    }

    /** Best-effort two-byte command write to the child. */
    public void sendFlag(int type, boolean flag) {
        // Writes after close are dropped silently; IO errors are ignored too.
        if (mClosed.get()) return;
        try {
            synchronized (mWriteLock) {
                mCommands.writeByte(type);
                mCommands.writeByte(flag ? 1 : 0);
                mCommands.flush();
            }
        } catch (IOException ignored) {
        }
    }

    /** Sets the forwarding flag; clears the format when forwarding stops. */
    public void setForwarding(boolean forwarding) {
        // Set before the child is told, so frames already in flight follow the new state.
        mForwarding = forwarding;
        if (!forwarding) mFormatJson = null;
        if (mSubscribed.get()) sendFlag(5, forwarding);
    }

    /**
     * Reads one packet of the given type from the child's stdout and forwards audio to the
     * active client while {@link #mForwarding} is set.
     */
    public void handlePacket(int type) throws IOException {
        DataInputStream in = mInput;
        switch (type) {
            case 4: { // audio format
                int rate = in.readInt();
                int ch = in.readInt();
                // The format field is read only to keep the stream aligned.
                in.readInt(); // sample format; the JSON always reports pcm_s16le
                String json = "{\"sampleRate\":" + rate + ",\"channels\":" + ch
                        + ",\"format\":\"pcm_s16le\"}";
                // Kept even when forwarding is off, so it can be replayed later;
                // setForwarding(false) clears it.
                mFormatJson = json;
                if (mForwarding) {
                    WebGatewayService hub = mHub;
                    WebControlSession client;
                    // Reads the active client under the hub lock, then sends outside it so a slow
                    // send does not hold the lock.
                    synchronized (hub.lock) { client = hub.activeClient; }
                    if (client != null) client.sendFrame(2, 1, json);
                }
                break;
            }
            case 5: { // audio frame
                long usValue = in.readLong();
                int size = in.readInt();
                // Rejects negative sizes and those over 1 MiB before allocating, so a bad length
                // cannot trigger a huge allocation.
                if (size < 0 || size > 1048576) {
                    throw new IOException(Log2.withNumber(size, "bad audio frame size "));
                }
                // The frame holds 8 bytes of big-endian timestamp, then the payload; for example,
                // us=1 gives 00 00 00 00 00 00 00 01.
                byte[] frame = new byte[8 + size];
                for (int i = 0; i < 8; i++) {
                    frame[i] = (byte) (usValue >>> (56 - 8 * i));
                }
                // The payload is read even when not forwarded, so the stream stays aligned.
                in.readFully(frame, 8, size);
                if (mForwarding) {
                    WebGatewayService hub = mHub;
                    WebControlSession client;
                    synchronized (hub.lock) { client = hub.activeClient; }
                    if (client != null) client.enqueue(
                            WebControlSession.withHeader(frame, 2, 2), true);
                }
                break;
            }
            case 29:
            case 31: {
                // not forwarded; the payload is skipped to keep the stream in sync
                MediaSession2.consumePacket(in, type);
                break;
            }
            default:
                // An unknown tag has no known length, so the stream cannot be resynced and the
                // reader ends the session.
                throw new IOException(Log2.withNumber(type, "unknown device-audio packet tag "));
        }
    }
}
