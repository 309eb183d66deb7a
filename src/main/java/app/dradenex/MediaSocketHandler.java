package app.dradenex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import agent.admin.ByteReader;
import agent.admin.ClientStore;
import agent.admin.SyncProtocol;
import app.mirror.AcceptLoop;

// Media WebSocket for one session: after the attach handshake it forwards inbound audio,
// camera and control frames to the MediaSession2 and queues outbound frames for a
// sender thread. Outbound video is bounded by frame count and queued bytes.
public final class MediaSocketHandler implements Runnable {
    // Control commands the media control channel may carry.
    public static final Set<String> allowedCommands = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "input", "resize", "density", "decor-insets", "start-shortcut", "relaunch",
            "display-power", "drag-out-handoff", "drag-out-transfer-start",
            "drag-out-chunk-ack", "drag-out-terminal")));

    private static final int CH_SESSION = 0;
    private static final int CH_VIDEO = 1;
    private static final int CH_AUDIO_IN = 2;
    private static final int CH_CONTROL = 4;
    private static final int CH_CAMERA = 7;

    public final Socket socket;
    public final WebGatewayService gw;
    public final ClientStore store;
    public final GatewayTask onDetached;
    /**
     * Guarded by its own monitor, together with queuedBytes, awaitingKeyframe and senderStarted.
     */
    public final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
    public boolean senderStarted;
    public volatile boolean closed;
    public volatile MediaSession2 session;
    /**
     * Starts true so that the first notifyDetached call, after attach or at exit, runs onDetached
     * exactly once.
     */
    public final java.util.concurrent.atomic.AtomicBoolean detached =
            new java.util.concurrent.atomic.AtomicBoolean(true);
    public BufferedInputStream in;
    public BufferedOutputStream out;
    public long queuedBytes;
    public boolean awaitingKeyframe;

    public MediaSocketHandler(Socket socket, WebGatewayService gw, ClientStore store,
                              GatewayTask onDetached) {
        this.socket = socket;
        this.gw = gw;
        this.store = store;
        this.onDetached = onDetached;
    }

    /**
     * Frame layout: byte 0 channel, byte 1 type, then the payload; e.g. a 10-byte payload gives a
     * 12-byte frame.
     */
    public static byte[] envelope(byte[] payload, int chan, int type) {
        byte[] data = new byte[payload.length + 2];
        data[0] = (byte) chan;
        data[1] = (byte) type;
        System.arraycopy(payload, 0, data, 2, payload.length);
        return data;
    }

    public static void closeQuietly(AutoCloseable c) {
        try { if (c != null) c.close(); } catch (Exception ignored) {}
    }

    public final void abort(String code) {
        try {
            if (out != null) ApkPathResolver.sendCloseFrame(out, code);
        } catch (IOException ignored) {}
        closed = true;
        wakeSender();
        closeQuietly(socket);
    }

    public final void sendDeny(String reason, String detail) {
        try {
            String deny = "{\"t\":\"deny\",\"reason\":" + SyncProtocol.quoteJson(reason) + ",\"detail\":" + SyncProtocol.quoteJson(detail) + "}";
            ApkPathResolver.writeFrame(out, 1, deny.getBytes(StandardCharsets.UTF_8));
            ApkPathResolver.sendCloseFrame(out, reason);
        } catch (IOException ignored) {}
    }

    /** Runs the attach handshake, then reads media frames until the socket closes. */
    @Override public void run() {
        try {
            in = new BufferedInputStream(socket.getInputStream(), 65536);
            out = new BufferedOutputStream(socket.getOutputStream(), 262144);
            // 5 s to receive the attach frame; raised to 60 s once attached.
            socket.setSoTimeout(5000);
            ByteReader frame;
            try {
                frame = ApkPathResolver.readFrame(in, out, null);
            } catch (FrameException e) {
                sendDeny("TIMEOUT", "attach frame timeout");
                return;
            }
            // Frame kind 8 is a close frame: the client left before attaching.
            if (frame == null || frame.position == 8) return;
            if (frame.position != 1) {
                sendDeny("PROTO", "first frame must be attach text");
                return;
            }
            Map<String, Object> msg;
            try {
                msg = SyncProtocol.parseJsonObject(new String(frame.data, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // the parser reports malformed JSON with an IOException
                if (!(e instanceof IOException)) throw e;
                sendDeny("PROTO", "bad attach json");
                return;
            }
            String type = SyncProtocol.getStringOr(msg, "t", "");
            long proto = SyncProtocol.getLongOr(msg, "proto", -1);
            String token = SyncProtocol.getStringOr(msg, "token", "");
            String sessionId = SyncProtocol.getStringOr(msg, "sessionId", "");
            if (!"attach".equals(type) || proto != 2 || token.isEmpty() || token.length() > 128
                    || sessionId.isEmpty()) {
                sendDeny("PROTO", "bad attach fields");
                return;
            }
            // Owner of the target session, then the client's bearer token.
            String owner = gw.getSessionOwner(sessionId);
            if (owner == null) {
                sendDeny("UNAUTHORIZED", "unknown session");
                return;
            }
            long now = System.currentTimeMillis();
            String ip = socket.getInetAddress() != null
                    ? socket.getInetAddress().getHostAddress() : "";
            // Rate limiting is checked before the token, and only a rejected token records an
            // attempt against the IP.
            if (store.isRateLimited(now, ip)) {
                sendDeny("BUSY", "retry later");
                return;
            }
            // The token is checked against the session owner, so a valid token for another client
            // is rejected.
            if (store.touchClient(owner, token, "", "", now) == null) {
                store.recordAttempt(now, ip);
                sendDeny("UNAUTHORIZED", "token rejected");
                return;
            }
            Outcome attach = gw.attachWindow(owner, sessionId, this);
            MediaSession2 helper = (MediaSession2) attach.payload;
            // A null payload means no attach; flag tells "already attached" (BUSY) apart from an
            // ownership failure.
            if (helper == null) {
                boolean busy = attach.flag;
                sendDeny(busy ? "BUSY" : "UNAUTHORIZED",
                        busy ? "media already attached" : "session ownership rejected");
                return;
            }
            session = helper;
            notifyDetached();
            store.clearLastAttempt(ip);
            ApkPathResolver.writeFrame(out, 1,
                    ("{\"t\":\"attached\",\"sessionId\":" + SyncProtocol.quoteJson(sessionId) + "}")
                            .getBytes(StandardCharsets.UTF_8));
            startSender();
            socket.setSoTimeout(60 * 1000);
            Outcome controlReq = new Outcome(3, this, false);
            while (!closed) {
                ByteReader data = ApkPathResolver.readFrame(in, out, controlReq);
                if (data == null) break;
                // Echo the close frame back, then stop reading.
                if (data.position == 8) {
                    ApkPathResolver.writeFrame(out, 8, data.data);
                    break;
                }
                if (data.position != 2 || data.data.length < 2) {
                    protocolViolation("media session frame must be binary envelope");
                    break;
                }
                handleFrame(data.data);
            }
        } catch (IOException e) {
            // the connection dropped; nothing to report
        } catch (Throwable t) {
            System.err.println("[DraveTix Web Gateway] media connection failed: " + t);
        } finally {
            closed = true;
            notifyDetached();
            wakeSender();
            closeQuietly(socket);
            // Runs on every exit path, including handshake denials, where session is still null.
            gw.releaseHandler(this, session);
        }
    }

    public final void protocolViolation(String detail) {
        System.err.println("[DraveTix Web Gateway] media websocket protocol violation: " + detail);
        closed = true;
        wakeSender();
        closeQuietly(socket);
    }

    public final void handleFrame(byte[] data) throws IOException {
        MediaSession2 current = session;
        // A socket that has been replaced by a newer attach, or whose session stopped, is closed
        // rather than allowed to keep feeding input.
        if (current == null || current.stopped.get() || current.mediaSocket() != this) {
            protocolViolation("media websocket is no longer attached");
            return;
        }
        int chan = data[0] & 0xff;
        int type = data[1] & 0xff;
        switch (chan) {
            case CH_VIDEO: {
                if (type != 3) { protocolViolation("bad video type"); return; }
                current.requestKeyFrame();
                return;
            }
            case CH_SESSION:
                if (type != 1) protocolViolation("bad session type");
                return;
            case CH_CONTROL: {
                if (type != 1) { protocolViolation("bad media control type"); return; }
                Map<String, Object> ctrl = null;
                try { ctrl = SyncProtocol.parseJsonObject(new String(data, 2, data.length - 2, StandardCharsets.UTF_8)); }
                catch (Exception e) { if (!(e instanceof IOException)) throw e; }
                if (ctrl == null) { protocolViolation("bad media control json"); return; }
                String cmd = SyncProtocol.getStringOr(ctrl, "c", "");
                if (!allowedCommands.contains(cmd)) { protocolViolation("illegal media control command " + cmd); return; }
                current.applyControl(ctrl);
                return;
            }
            case CH_AUDIO_IN: {
                int len = data.length - 2;
                // Audio payload must be 1 to 48000 bytes; it is dropped silently while audio is
                // disabled.
                if (type != 4 || len <= 0 || len > 48000) {
                    protocolViolation("bad media audio type=" + type + " bytes=" + len);
                    return;
                }
                if (!current.audioEnabled) return;
                synchronized (current.writeLock) {
                    current.control.writeByte(26);
                    current.control.writeInt(len);
                    current.control.write(data, 2, len);
                    current.control.flush();
                }
                return;
            }
            case CH_CAMERA: {
                // Camera frame from the web client: only JPEG frames are legal, and only
                // forwarded while camera requests are pending.
                int len = data.length - 2;
                // Payload must start with the JPEG SOI marker FF D8 and be at most 1 MiB (1048576
                // bytes).
                if (type != 1 || len < 2 || len > (1 << 20) || (data[2] & 0xff) != 0xff
                        || (data[3] & 0xff) != 0xd8) {
                    protocolViolation("bad camera frame type=" + type + " bytes=" + len);
                    return;
                }
                // Drain all pending requests under the lock and answer each with this frame.
                java.util.HashMap<Integer, Long> drained;
                synchronized (current.pendingCameraFrames) {
                    if (!current.cameraEnabled || current.pendingCameraFrames.isEmpty()) return;
                    // Copy and clear under the lock so each pending request is answered once and
                    // slow writes to the helper happen outside it.
                    drained = new java.util.HashMap<>(current.pendingCameraFrames);
                    current.pendingCameraFrames.clear();
                }
                // Each reply carries the request's int key and long value ahead of the frame
                // length and bytes.
                for (java.util.Map.Entry<Integer, Long> o : drained.entrySet()) {
                    synchronized (current.writeLock) {
                        current.control.writeByte(27);
                        current.control.writeInt(o.getKey());
                        current.control.writeLong(o.getValue());
                        current.control.writeInt(len);
                        current.control.write(data, 2, len);
                        current.control.flush();
                    }
                }
                return;
            }
            // Channels 3 and 5 belong to the control socket, never this one.
            case 3:
            case 5:
                protocolViolation("control-only channel on media websocket");
                return;
            default:
                protocolViolation("unknown media websocket channel " + chan);
        }
    }

    public final void sendControl(int chan, String json) {
        enqueue(envelope(json.getBytes(StandardCharsets.UTF_8), chan, 1), false, false, null);
    }

    /**
     * Check-and-set under the outbox lock guarantees one sender thread per handler.
     */
    public final void startSender() {
        synchronized (outbox) {
            if (senderStarted) return;
            senderStarted = true;
        }
        Thread thread = new Thread(new AcceptLoop(this, 10), "web-media-sender");
        thread.setDaemon(true);
        thread.start();
    }

    public final void wakeSender() {
        synchronized (outbox) {
            outbox.notifyAll();
        }
    }

    /**
     * Overload means 24 queued frames or 6 MiB (6291456 bytes) queued.
     */
    private static final int MAX_QUEUED_FRAMES = 24;
    private static final long MAX_QUEUED_BYTES = 6L * 1024 * 1024;
    public final void enqueue(byte[] data, boolean video, boolean keyframe, MediaSession2 keyframeNotify) {
        boolean requestKeyframe = false;
        synchronized (outbox) {
            if (closed) return;
            // Keyframes and non-video frames are always queued while open; a keyframe also ends
            // the waiting-for-keyframe state.
            boolean overloaded = outbox.size() >= MAX_QUEUED_FRAMES || queuedBytes >= MAX_QUEUED_BYTES;
            if (keyframe) awaitingKeyframe = false;
            else if (video) {
                // Once a video frame is dropped, later deltas are useless, so all non-key video is
                // dropped until the next keyframe.
                if (awaitingKeyframe) return;
                if (overloaded) {
                    // Drop the frame; a channel-1 frame asks the session for a fresh keyframe.
                    if (data[0] == 1) {
                        awaitingKeyframe = true;
                        requestKeyframe = keyframeNotify != null;
                    }
                    if (!requestKeyframe) return;
                }
            }
            if (!requestKeyframe) {
                outbox.add(data);
                queuedBytes += data.length;
                outbox.notifyAll();
            }
        }
        // requestKeyframe is called outside the outbox lock so it cannot deadlock with the sender
        // or session.
        if (requestKeyframe) keyframeNotify.requestKeyFrame();
    }

    public final void notifyDetached() {
        if (detached.compareAndSet(true, false)) onDetached.run();
    }
}
