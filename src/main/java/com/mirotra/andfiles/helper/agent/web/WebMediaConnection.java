/*
 * Serves one media WebSocket: it authenticates an attach text frame, binds the socket to a
 * session, then routes inbound binary envelopes to that session. On the reader thread, run reads
 * the attach JSON within the auth timeout and checks its fields, the source's failure backoff and
 * the token. It then asks the service to attach, starts the sender thread and loops over envelopes
 * in dispatchEnvelope. Session code pushes outbound envelopes through the enqueue methods into
 * sendQueue, and a single sender thread drains it. The volatile closed flag stops both threads,
 * and the finally block in run always releases the media slot with the service.
 */
package com.mirotra.andfiles.helper.agent.web;

import com.mirotra.andfiles.helper.agent.AgentClientStore;
import com.mirotra.andfiles.helper.agent.AgentJson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single media WebSocket connection, bound to one session after an attach handshake.
 * Inbound frames are binary channel envelopes: byte 0 is the channel id, byte 1 the type.
 * Control-only channels are rejected here.
 */
final class WebMediaConnection implements Runnable {
    /** Control commands accepted on the media websocket. */
    private static final Set<String> MEDIA_CONTROL_COMMANDS = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(
                    "input", "resize", "density",
                    WebProtocol.CONTROL_DECOR_INSETS, "drag-out-handoff",
                    "drag-out-transfer-start",
                    "drag-out-chunk-ack",
                    "drag-out-terminal")));

    private final Socket socket;
    private final WebService service;
    private final AgentClientStore clientStore;
    private volatile WebFusionSession session;
    private volatile WebControlConnection controlConnection;
    /**
     * Starts true because each connection holds an unauthenticated slot from creation. The
     * compare-and-set in releaseUnauthenticatedSlot runs the release callback at most once,
     * whether attach succeeds or the connection ends first.
     */
    private final AtomicBoolean unauthenticatedSlotHeld = new AtomicBoolean(true);
    private final Runnable unauthenticatedSlotRelease;
    private InputStream in;
    private OutputStream out;
    /**
     * Its monitor also guards queuedBytes, droppingUntilIdr and senderStarted, and is what the
     * sender waits on.
     */
    private final ArrayDeque<byte[]> sendQueue = new ArrayDeque<>();
    private long queuedBytes;
    /**
     * Set when a non-key video frame meets a saturated queue. While it is set, every droppable
     * envelope is discarded until a keyframe arrives.
     */
    private boolean droppingUntilIdr;
    private boolean senderStarted;
    private volatile boolean closed;

    WebMediaConnection(Socket socket, WebService service, AgentClientStore clientStore,
            Runnable unauthenticatedSlotRelease) {
        this.socket = socket;
        this.service = service;
        this.clientStore = clientStore;
        this.unauthenticatedSlotRelease = unauthenticatedSlotRelease;
    }

    void setControlConnection(WebControlConnection controlConnection) {
        this.controlConnection = controlConnection;
    }

    @Override
    public void run() {
        try {
            in = new BufferedInputStream(socket.getInputStream(), 65536);
            out = new BufferedOutputStream(socket.getOutputStream(), 256 * 1024);
            // The attach frame must arrive within the short auth timeout. The longer connection
            // timeout is applied only after attach succeeds.
            socket.setSoTimeout(WebProtocol.AUTH_TIMEOUT_MS);
            WebSocketIO.Message first;
            try {
                first = WebSocketIO.readMessage(in, out, null);
            } catch (WebSocketIO.IdleTimeoutException idle) {
                deny(WebProtocol.DENY_TIMEOUT, "attach frame timeout");
                return;
            }
            // End of stream or a close frame before attach ends quietly, without a deny message.
            if (first == null || first.opcode == 0x8) return;
            if (first.opcode != 0x1) {
                deny(WebProtocol.DENY_PROTO, "first frame must be attach text");
                return;
            }
            Map<String, Object> attach;
            try {
                attach = AgentJson.parseObject(new String(first.payload, StandardCharsets.UTF_8));
            } catch (IOException e) {
                deny(WebProtocol.DENY_PROTO, "bad attach json");
                return;
            }
            String type = AgentJson.getString(attach, WebProtocol.FIELD_TYPE, "");
            long proto = AgentJson.getLong(attach, WebProtocol.FIELD_PROTO, -1);
            String token = AgentJson.getString(attach, WebProtocol.FIELD_TOKEN, "");
            String sessionId = AgentJson.getString(attach, WebProtocol.FIELD_SESSION_ID, "");
            // Attach needs t=attach, the current protocol version, a token of 1 to 128 characters
            // and a non-empty session id.
            if (!WebProtocol.MESSAGE_ATTACH.equals(type) || proto != WebProtocol.PROTO_VERSION
                    || token.isEmpty() || token.length() > 128 || sessionId.isEmpty()) {
                deny(WebProtocol.DENY_PROTO, "bad attach fields");
                return;
            }
            String clientId = service.clientIdForSession(sessionId);
            if (clientId == null) {
                deny(WebProtocol.DENY_UNAUTHORIZED, "unknown session");
                return;
            }
            long now = System.currentTimeMillis();
            String source = sourceAddress();
            // Backoff is checked per source address before the token is tried. Each rejected token
            // adds to that address's failure record, which a successful attach clears.
            if (clientStore.isFailureBackoffActive(source, now)) {
                deny(WebProtocol.DENY_BUSY, "retry later");
                return;
            }
            if (clientStore.authenticateWebToken(clientId, token, "", "", now) == null) {
                clientStore.recordAuthenticationFailure(source, now);
                deny(WebProtocol.DENY_UNAUTHORIZED, "token rejected");
                return;
            }
            WebService.AttachResult result = service.attachMedia(clientId, sessionId, this);
            // duplicate separates a session that already has media attached (BUSY) from one this
            // client may not own (UNAUTHORIZED).
            if (result.session == null) {
                deny(result.duplicate ? WebProtocol.DENY_BUSY : WebProtocol.DENY_UNAUTHORIZED,
                        result.duplicate ? "media already attached" : "session ownership rejected");
                return;
            }
            this.session = result.session;
            releaseUnauthenticatedSlot();
            clientStore.clearAuthenticationFailure(source);
            startSender();
            WebSocketIO.writeText(out, "{\"t\":\"attached\",\"sessionId\":"
                    + AgentJson.quote(sessionId) + "}");
            // Once attached, an idle read sends one ping before the connection is given up.
            socket.setSoTimeout(WebProtocol.CONNECTION_READ_TIMEOUT_MS);
            IdleGuardImpl guard = new IdleGuardImpl();
            while (!closed) {
                WebSocketIO.Message message = WebSocketIO.readMessage(in, out, guard);
                if (message == null) break;
                // A close frame is echoed back with its own payload before the loop ends.
                if (message.opcode == 0x8) {
                    WebSocketIO.writeFrame(out, 0x8, message.payload);
                    break;
                }
                // After attach, every frame must be binary and hold at least the channel and type
                // bytes.
                if (message.opcode != 0x2 || message.payload.length < 2) {
                    protocolViolation("media session frame must be binary envelope");
                    break;
                }
                dispatchEnvelope(message.payload);
            }
        } catch (IOException e) {
            // connection teardown below is expected
        } catch (Throwable t) {
            log("media connection failed: " + t);
        } finally {
            // Runs on every exit path. It frees the slot if attach never completed and wakes the
            // sender so it returns. It then hands the session, which is still null if attach
            // failed, to releaseMedia.
            closed = true;
            releaseUnauthenticatedSlot();
            wakeSender();
            closeQuietly(socket);
            service.releaseMedia(this, session);
        }
    }

    /** Routes an inbound envelope by channel and type. */
    private void dispatchEnvelope(byte[] payload) throws IOException {
        WebFusionSession target = session;
        // Envelopes are refused once the session is destroyed or no longer reports this connection
        // as its media.
        if (target == null || target.isDestroyed() || target.attachedMedia() != this) {
            protocolViolation("media websocket is no longer attached");
            return;
        }
        // Masking reads the header bytes as 0..255, so byte 0x85 becomes channel 133 and falls to
        // the default case.
        int channel = payload[0] & 0xff;
        int type = payload[1] & 0xff;
        switch (channel) {
            case WebProtocol.CHAN_SESSION:
                // A JSON envelope on the session channel is accepted and otherwise ignored.
                if (type != WebProtocol.CONTROL_JSON) protocolViolation("bad session type");
                break;
            case WebProtocol.CHAN_VIDEO:
                if (type == WebProtocol.VIDEO_IDR_REQ) {
                    target.requestIdr();
                } else {
                    protocolViolation("bad video type");
                }
                break;
            case WebProtocol.CHAN_CONTROL:
                if (type != WebProtocol.CONTROL_JSON) {
                    protocolViolation("bad media control type");
                    break;
                }
                Map<String, Object> command = parseJsonPayload(payload);
                if (command == null) {
                    protocolViolation("bad media control json");
                    break;
                }
                String commandName = AgentJson.getString(command, WebProtocol.FIELD_COMMAND, "");
                // Only allowlisted commands reach the session; any other name closes the
                // connection.
                if (!MEDIA_CONTROL_COMMANDS.contains(commandName)) {
                    protocolViolation("illegal media control command " + commandName);
                    break;
                }
                target.handleControlJson(command);
                break;
            case WebProtocol.CHAN_AUDIO:
                if (type == WebProtocol.AUDIO_ENABLE) {
                    Map<String, Object> enable = parseJsonPayload(payload);
                    if (enable == null) {
                        protocolViolation("bad audio json");
                    } else {
                        // A missing "on" field reads as false and turns audio off.
                        target.setAudioEnabled(AgentJson.getBoolean(enable, "on", false));
                    }
                } else {
                    protocolViolation("bad audio type");
                }
                break;
            case WebProtocol.CHAN_CLIPBOARD:
            case WebProtocol.CHAN_FILE:
                protocolViolation("control-only channel on media websocket");
                break;
            default:
                protocolViolation("unknown media websocket channel " + channel);
                break;
        }
    }

    /**
     * Decodes the bytes after the two-byte header as UTF-8 JSON. A parse IOException yields null
     * so the caller can report a violation.
     */
    private Map<String, Object> parseJsonPayload(byte[] payload) {
        try {
            return AgentJson.parseObject(new String(payload, 2,
                    payload.length - 2, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * JSON envelopes are never droppable, so they are queued even when the queue is saturated.
     */
    void enqueueJson(int channel, int type, String json) {
        enqueue(buildEnvelope(channel, type, json.getBytes(StandardCharsets.UTF_8)),
                false, false, null);
    }

    void enqueueMedia(int channel, int type, byte[] payload, boolean droppable) {
        enqueue(buildEnvelope(channel, type, payload), droppable, false, null);
    }

    /**
     * Keyframes end drop mode and always queue. Other frames are droppable and carry the session
     * so a drop can ask it for a new keyframe.
     */
    void enqueueVideoFrame(byte[] payload, boolean keyframe, WebFusionSession session) {
        enqueue(buildEnvelope(WebProtocol.CHAN_VIDEO, WebProtocol.VIDEO_FRAME, payload),
                !keyframe, keyframe, session);
    }

    // Droppable frames are discarded while the queue is saturated; after a dropped
    // video frame, further droppable frames wait for the next keyframe.
    private void enqueue(byte[] envelope, boolean dropable, boolean recoveryFrame,
            WebFusionSession session) {
        // Example: with 24 envelopes or 6 MiB already queued, a non-key video frame sets
        // droppingUntilIdr, is discarded and triggers session.requestIdr(). Later droppable
        // envelopes on any channel are then discarded until a keyframe clears the flag. A
        // saturated droppable envelope on another channel is simply discarded, without entering
        // drop mode.
        boolean requestIdr = false;
        synchronized (sendQueue) {
            if (closed) return;
            boolean saturated = sendQueue.size() >= WebProtocol.SEND_QUEUE_MAX_FRAMES
                    || queuedBytes >= WebProtocol.SEND_QUEUE_MAX_BYTES;
            if (recoveryFrame) {
                droppingUntilIdr = false;
            } else if (dropable) {
                if (droppingUntilIdr) return;
                if (saturated) {
                    if (envelope[0] == WebProtocol.CHAN_VIDEO) {
                        droppingUntilIdr = true;
                        requestIdr = session != null;
                    }
                    if (!requestIdr) return;
                }
            }
            if (!requestIdr) {
                sendQueue.add(envelope);
                queuedBytes += envelope.length;
                sendQueue.notifyAll();
            }
        }
        // The IDR request is made after leaving the synchronized block, so the session is called
        // without holding the queue monitor.
        if (requestIdr) session.requestIdr();
    }

    private void startSender() {
        synchronized (sendQueue) {
            // The flag, checked under the queue lock, allows at most one sender thread per
            // connection.
            if (senderStarted) return;
            senderStarted = true;
        }
        Thread thread = new Thread(this::senderLoop, "web-media-sender");
        thread.setDaemon(true);
        thread.start();
    }

    private void senderLoop() {
        try {
            while (true) {
                byte[] frame;
                synchronized (sendQueue) {
                    while (sendQueue.isEmpty() && !closed) sendQueue.wait();
                    if (closed) return;
                    frame = sendQueue.poll();
                    queuedBytes -= frame.length;
                }
                // Writes outside the lock, so producers can keep enqueueing while a socket write
                // blocks.
                WebSocketIO.writeFrame(out, 0x2, frame);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // A write failure closes the socket, which also makes the reader's blocked read fail
            // and run its cleanup.
            closed = true;
            closeQuietly(socket);
        }
    }

    /** Sends a close frame with the given reason and shuts the connection down. */
    void closeFromSession(String reason) {
        try {
            // out stays null until run opens the streams; 1000 is the normal-closure code.
            if (out != null) WebSocketIO.writeClose(out, 1000, reason);
        } catch (IOException ignored) {}
        closed = true;
        wakeSender();
        closeQuietly(socket);
    }

    /**
     * Sends the code as the JSON reason and again as the close reason. It does not close the
     * socket; run's finally block does that after the caller returns.
     */
    private void deny(String code, String detail) {
        try {
            WebSocketIO.writeText(out, "{\"t\":\"deny\",\"reason\":"
                    + AgentJson.quote(code) + ",\"detail\":" + AgentJson.quote(detail) + "}");
            WebSocketIO.writeClose(out, 1000, code);
        } catch (IOException ignored) {}
    }

    /**
     * Closing the socket makes the reader loop's next read fail, so the connection winds down.
     */
    private void protocolViolation(String detail) {
        log("media websocket protocol violation: " + detail);
        closed = true;
        wakeSender();
        closeQuietly(socket);
    }

    private void wakeSender() {
        synchronized (sendQueue) {
            sendQueue.notifyAll();
        }
    }

    private void releaseUnauthenticatedSlot() {
        if (unauthenticatedSlotHeld.compareAndSet(true, false)) {
            unauthenticatedSlotRelease.run();
        }
    }

    /**
     * The first idle timeout sends a ping and shortens the read timeout to 15 s, and a second
     * timeout with no frame in between returns false. Any inbound frame notes activity with the
     * service and, after a ping, restores the 60 s timeout. A silent client therefore gets 60 s, a
     * ping, then 15 s more.
     */
    private final class IdleGuardImpl implements WebSocketIO.IdleGuard {
        private boolean pinged;

        @Override
        public boolean onIdleTimeout() throws IOException {
            if (pinged) return false;
            pinged = true;
            WebSocketIO.writePing(out);
            socket.setSoTimeout(WebProtocol.PING_GRACE_TIMEOUT_MS);
            return true;
        }

        @Override
        public void onInboundFrame() {
            service.noteClientInbound();
            if (!pinged) return;
            pinged = false;
            try {
                socket.setSoTimeout(WebProtocol.CONNECTION_READ_TIMEOUT_MS);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Host address text, used as the key for authentication backoff.
     */
    private String sourceAddress() {
        return socket.getInetAddress() == null ? "" : socket.getInetAddress().getHostAddress();
    }

    /**
     * Builds a media envelope [channel][type][payload].
     */
    private static byte[] buildEnvelope(int channel, int type, byte[] payload) {
        // Example: channel 1, type 2 and a 3-byte payload give {1, 2, p0, p1, p2}. The casts keep
        // only the low 8 bits of channel and type.
        byte[] envelope = new byte[2 + payload.length];
        envelope[0] = (byte) channel;
        envelope[1] = (byte) type;
        System.arraycopy(payload, 0, envelope, 2, payload.length);
        return envelope;
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    private static void log(String message) {
        System.err.println("[DraveTix Web Gateway] " + message);
    }
}
