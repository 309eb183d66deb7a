package app.dradenex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import agent.admin.SyncProtocol;
import com.mirotra.andfiles.helper.agent.AppProcessService;

/**
 * One web window session: a MirrorServerMain child per window (an own-content display showing the
 * app), spoken to over its stdin ({@link #control}) and read from its stdout ({@link #input}) by
 * SessionWorker, with at most one media socket attached. The child's video config (tag 1) and
 * frames (tag 2) go to that socket; the first frame marks the window open.
 */
public final class MediaSession2 {
    public final WebGatewayService gateway;
    public final String clientId;
    public final String sessionId;
    public final int slot;
    public final String tag;
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final Object writeLock = new Object();
    /** Guards ready and closedByPhone; notified when either changes. */
    public final Object lock = new Object();
    public final Process process;
    /** The child's pid, or not positive when none could be read. */
    public final int pid;
    /** Buffered, so every write must be followed by flush. */
    public final DataOutputStream control;
    public final DataInputStream input;
    public final HashMap<Integer, Long> pendingCameraFrames = new HashMap<>();
    public volatile String state = "opening";
    public volatile String finalState;
    public volatile String finalReason;
    /** Set once the child's handshake is read. */
    public volatile boolean ready;
    /** Set once the window has opened (its first video frame); a later child exit means the phone closed it. */
    public volatile boolean closedByPhone;
    public volatile String stopReason;
    public volatile int priority;
    public volatile String displayName = "";
    public volatile int displayId;
    public volatile int widgetDisplayId;
    public volatile int width;
    public volatile int height;
    public volatile int taskId;
    public volatile String videoHeader;
    public volatile Boolean taskAway;
    public volatile String windowMessage;
    public volatile String stateMessage;
    public volatile boolean hasExtraState;
    public volatile boolean hasOverlayState;
    public volatile boolean displayPowerOff;
    public volatile String viewport;
    public volatile boolean inputRequested;
    public volatile boolean audioEnabled;
    public volatile boolean cameraEnabled;
    public MediaSocketHandler handler;

    private MediaSession2(WebGatewayService gateway, String clientId, String sessionId, int slot, String tag,
            Process process) {
        this.gateway = gateway;
        this.clientId = clientId;
        this.sessionId = sessionId;
        this.slot = slot;
        this.tag = tag;
        this.process = process;
        this.pid = getPid(process);
        this.control = new DataOutputStream(new BufferedOutputStream(process.getOutputStream()));
        this.input = new DataInputStream(new BufferedInputStream(process.getInputStream(), 65536));
    }

    public static void log(String message) {
        System.err.println("[DraveTix Web Fusion] " + message);
    }

    /**
     * Starts {@code app_process … com.mirotra.andfiles.helper.MirrorServerMain} for a window: an
     * own-content display of width x height at density, showing options.pkg for options.userId.
     */
    public static MediaSession2 launch(WebGatewayService gateway, String clientId, String sessionId, int slot,
            String title, CaptureOptions options, int width, int height, int density, float scale, String origin,
            boolean remote, File downloadDir) throws IOException {
        ArrayList<String> args = new ArrayList<>();
        if (new File("/system/bin/setsid").canExecute()) args.add("/system/bin/setsid");
        args.add("/system/bin/app_process");
        args.add("/");
        args.add("--nice-name=com.mirotra.andfiles.helper:web_mirror");
        args.add("com.mirotra.andfiles.helper.MirrorServerMain");
        args.add(Integer.toString(Math.max(width, height)));
        args.add("4000000");
        args.add("0");
        args.add("own-content");
        args.add("web" + sessionId);
        args.add("video");
        args.add(Integer.toString(options.userId));
        args.add("false");
        args.add("false");
        args.add("true");
        args.add("mirror");
        args.add("60");
        args.add("8000000");
        args.add(remote ? "remote-pcm" : "local-pcm");
        args.add(Integer.toString(width));
        args.add(Integer.toString(height));
        args.add(Integer.toString(density));
        args.add(options.pkg == null ? "" : options.pkg);
        ProcessBuilder builder = new ProcessBuilder(args);
        builder.environment().put("CLASSPATH", getHelperClasspath());
        builder.redirectError(new File("/dev/null"));
        MediaSession2 session = new MediaSession2(gateway, clientId, sessionId, slot, origin, builder.start());
        session.displayName = title == null ? "" : title;
        session.width = width;
        session.height = height;
        return session;
    }

    /** The APK this agent runs from (app_process's CLASSPATH), for the children it starts. */
    public static String getHelperClasspath() {
        return System.getProperty("java.class.path", "");
    }

    /** The pid of a child process, or -1 (AppProcessService's lookup). */
    public static int getPid(Process process) {
        return AppProcessService.resolvePid(process);
    }

    /** Whether pid is alive and leads its own process group, so the group can be signalled. */
    public static boolean isSessionLeader(int pid) {
        return AppProcessService.ProcessSession.isProcessGroupLeader(pid);
    }

    /**
     * The RFC 6381 codec string ("avc1.PPCCLL") of an H.264 SPS NAL unit, with or without an
     * Annex B start code; "" when the unit is too short.
     */
    public static String avcCodecString(byte[] sps) {
        int offset = 0;
        if (sps.length >= 4 && sps[0] == 0 && sps[1] == 0 && sps[2] == 0 && sps[3] == 1) offset = 4;
        else if (sps.length >= 3 && sps[0] == 0 && sps[1] == 0 && sps[2] == 1) offset = 3;
        // NAL header, then profile_idc, constraint flags, level_idc.
        if (sps.length < offset + 4) return "";
        return String.format(Locale.US, "avc1.%02x%02x%02x", sps[offset + 1] & 0xff, sps[offset + 2] & 0xff,
                sps[offset + 3] & 0xff);
    }

    /**
     * Skips the body of a mirror-server stdout packet the web session does not forward: 7
     * restricted content (1 byte), 29 audio route (2 bytes), 30 drag-out envelope (int length,
     * 1..512 KiB, then the body), 31 heartbeat ack (no body), and the bridges' packets that only a
     * desktop host answers: 22 fusion link, 23 notification snapshot, 40 file-save offer, 41 file-save
     * data (MirrorServerMain). False for any other tag.
     */
    public static boolean consumePacket(DataInputStream in, int tag) throws IOException {
        switch (tag) {
            case 7:
                in.readUnsignedByte();
                return true;
            case 29:
                in.readUnsignedByte();
                in.readUnsignedByte();
                return true;
            case 30: {
                int length = in.readInt();
                if (length <= 0 || length > 512 * 1024) throw new IOException("bad drag-out envelope length " + length);
                in.readFully(new byte[length]);
                return true;
            }
            case 31:
                return true;
            case 22:
                in.readLong();
                readBody(in, in.readInt());
                return true;
            case 23:
                readBody(in, in.readInt());
                return true;
            case 40:
                in.readLong();
                readBody(in, in.readInt());
                readBody(in, in.readInt());
                in.readLong();
                readBody(in, in.readInt());
                in.readInt();
                return true;
            case 41: {
                in.readLong();
                int length = in.readInt();
                if (length > 0) readBody(in, length);
                return true;
            }
            default:
                return false;
        }
    }

    public synchronized MediaSocketHandler currentHandler() {
        return handler;
    }

    public synchronized MediaSocketHandler mediaSocket() {
        return handler;
    }

    public synchronized boolean tryAttach(MediaSocketHandler next) {
        if (stopped.get() || handler != null) return false;
        handler = next;
        return true;
    }

    public synchronized boolean releaseHandler(MediaSocketHandler current) {
        if (handler != current) return false;
        handler = null;
        return true;
    }

    public synchronized MediaSocketHandler detachHandler() {
        MediaSocketHandler current = handler;
        handler = null;
        return current;
    }

    /**
     * Single-shot: closing stdin ends the child (a reaper escalates if it lingers), then the
     * gateway drops the session and reports finalState/finalReason when set.
     */
    public void close(String reason) {
        if (!stopped.compareAndSet(false, true)) return;
        log("session " + sessionId + " closed: " + reason);
        try {
            control.close();
        } catch (IOException ignored) {
        }
        if (process.isAlive()) {
            Thread reaper = new Thread(new SessionWorker(this, 0), "web-mirror-reaper");
            reaper.setDaemon(true);
            reaper.start();
        }
        synchronized (lock) {
            lock.notifyAll();
        }
        gateway.destroySession(this, reason);
    }

    /** Ends a session that was not stopped on request, reporting its state and stopReason. */
    public void finish(String reason) {
        if (stopped.get()) return;
        finalState = state;
        finalReason = stopReason;
        close(reason);
    }

    /**
     * Reads one packet of the child's stdout: 1 video config (int width, int height, int length,
     * Annex B SPS/PPS), 2 video frame (long pts in us, byte flags with 1 = key frame, int length,
     * bytes), 4/5 audio format/frame (device audio goes through WebAudioSession, so dropped here),
     * 6 focused app (dropped), 13 display power (to the browser as display-power), 14 display task
     * state (to the browser as task-state), or one that {@link #consumePacket} skips. Any other tag ends the session.
     */
    public void dispatch(int type) throws IOException {
        DataInputStream in = input;
        switch (type) {
            case 1: {
                int w = in.readInt();
                int h = in.readInt();
                byte[] config = readBody(in, in.readInt());
                width = w;
                height = h;
                String header = "{\"codec\":" + SyncProtocol.quoteJson(avcCodecString(spsOf(config)))
                        + ",\"w\":" + w + ",\"h\":" + h + ",\"config\":"
                        + SyncProtocol.quoteJson(Base64.getEncoder().encodeToString(config)) + "}";
                videoHeader = header;
                MediaSocketHandler target = currentHandler();
                if (target != null) target.sendControl(1, header);
                return;
            }
            case 2: {
                long ptsUs = in.readLong();
                boolean keyframe = (in.readUnsignedByte() & 1) != 0;
                int length = in.readInt();
                byte[] payload = new byte[8 + checkLength(length)];
                for (int i = 0; i < 8; i++) payload[i] = (byte) (ptsUs >>> (56 - 8 * i));
                in.readFully(payload, 8, length);
                if (!closedByPhone) {
                    synchronized (lock) {
                        closedByPhone = true;
                        lock.notifyAll();
                    }
                    state = "live";
                    gateway.markSessionLive(sessionId);
                }
                MediaSocketHandler target = currentHandler();
                if (target != null) {
                    target.enqueue(MediaSocketHandler.envelope(payload, 1, keyframe ? 1 : 2), true, keyframe, this);
                }
                return;
            }
            case 4:
                in.readInt();
                in.readInt();
                in.readInt();
                return;
            case 6:
                readBody(in, in.readInt());
                readBody(in, in.readInt());
                in.readInt();
                return;
            case 13: {
                in.readInt();
                displayPowerOff = in.readUnsignedByte() == 2;
                in.readUnsignedByte();
                MediaSocketHandler target = currentHandler();
                if (target != null) target.sendControl(4, "{\"c\":\"display-power\",\"on\":" + !displayPowerOff + "}");
                return;
            }
            case 14: {
                in.readInt();
                int taskState = in.readUnsignedByte();
                in.readUnsignedByte();
                for (int i = 0; i < 4; i++) in.readInt();
                readBody(in, in.readInt());
                readBody(in, in.readInt());
                // Home or no task on the window's display: the app has gone away.
                taskAway = taskState == 2 || taskState == 3;
                MediaSocketHandler target = currentHandler();
                if (target != null) target.sendControl(4, "{\"c\":\"task-state\",\"away\":" + taskAway + "}");
                return;
            }
            case 5:
                in.readLong();
                readBody(in, in.readInt());
                return;
            default:
                if (!consumePacket(in, type)) throw new IOException("unknown mirror packet tag " + type);
        }
    }

    private static int checkLength(int length) throws IOException {
        if (length < 0 || length > 4 * 1024 * 1024) throw new IOException("bad mirror packet length " + length);
        return length;
    }

    private static byte[] readBody(DataInputStream in, int length) throws IOException {
        byte[] body = new byte[checkLength(length)];
        in.readFully(body);
        return body;
    }

    /** The SPS NAL unit (type 7) of Annex B parameter sets, or the whole buffer when there is none. */
    private static byte[] spsOf(byte[] config) {
        for (int i = 0; i + 3 < config.length; i++) {
            if (config[i] == 0 && config[i + 1] == 0 && config[i + 2] == 1 && (config[i + 3] & 0x1f) == 7) {
                int end = i + 3;
                while (end + 2 < config.length && !(config[end] == 0 && config[end + 1] == 0
                        && (config[end + 2] == 1 || config[end + 2] == 0))) end++;
                if (end + 2 >= config.length) end = config.length;
                return Arrays.copyOfRange(config, i + 3, end);
            }
        }
        return config;
    }

    public void applyPanelOption(boolean value) {
    }

    public void applyViewport(String value) {
        viewport = value;
    }

    /**
     * Writes a browser's /media command to the child as its control packet (MirrorSessionControl):
     * input {type: pointer (id, action 0 down / 1 up / 2 move, x, y) → 20, key (action, code, meta)
     * → 3, scroll (x, y, h, v) → 35}, resize (w, h) and density (dpi) → 14, display-power (on) →
     * 21, relaunch → 15 (the window's own package). Other commands are not the child's.
     */
    public void applyControl(Map<String, Object> control) {
        String command = SyncProtocol.getStringOr(control, "c", "");
        String type = SyncProtocol.getStringOr(control, "type", "");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream packet = new DataOutputStream(bytes);
        try {
            if (command.equals("input") && type.equals("pointer")) {
                packet.writeByte(20);
                packet.writeByte((int) number(control, "id"));
                packet.writeByte((int) number(control, "action"));
                packet.writeInt((int) number(control, "x"));
                packet.writeInt((int) number(control, "y"));
            } else if (command.equals("input") && type.equals("key")) {
                packet.writeByte(3);
                packet.writeByte((int) number(control, "action"));
                packet.writeInt((int) number(control, "code"));
                packet.writeInt((int) number(control, "meta"));
            } else if (command.equals("input") && type.equals("scroll")) {
                packet.writeByte(35);
                packet.writeInt((int) number(control, "x"));
                packet.writeInt((int) number(control, "y"));
                packet.writeFloat((float) number(control, "h"));
                packet.writeFloat((float) number(control, "v"));
            } else if (command.equals("resize") || command.equals("density")) {
                boolean resize = command.equals("resize");
                packet.writeByte(14);
                packet.writeInt(resize ? (int) number(control, "w") : width);
                packet.writeInt(resize ? (int) number(control, "h") : height);
                packet.writeInt(resize ? 0 : (int) number(control, "dpi"));
            } else if (command.equals("display-power")) {
                packet.writeByte(21);
                packet.writeByte(SyncProtocol.getBooleanOr(control, "on", true) ? 1 : 0);
            } else if (command.equals("relaunch")) {
                packet.writeByte(15);
                packet.writeInt(-1);
                packet.writeInt(0);
            } else {
                return;
            }
            if (stopped.get()) return;
            synchronized (writeLock) {
                this.control.write(bytes.toByteArray());
                this.control.flush();
            }
        } catch (IOException e) {
            log("control " + command + " failed: " + e);
        }
    }

    private static double number(Map<String, Object> control, String key) {
        Object value = control.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    /** Asks the child for a sync frame (control tag 4). */
    public void requestKeyFrame() {
        if (stopped.get()) return;
        try {
            synchronized (writeLock) {
                control.writeByte(4);
                control.flush();
            }
        } catch (IOException e) {
            log("key frame request failed: " + e);
        }
    }

    public void sendExtraState(MediaSocketHandler target) {
    }

    public void sendOverlayState(MediaSocketHandler target) {
    }
}
