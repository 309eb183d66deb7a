package app.dradenex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Map;

import agent.admin.ClientEntry;
import agent.admin.ClientStore;
import agent.admin.SyncProtocol;
import app.mirror.AcceptLoop;
import token.TokenPool;

import com.mirotra.andfiles.helper.agent.pairing.PairingCoordinator;

/**
 * The browser's control WebSocket ({@code /ws}). The first message is text:
 * <pre>{"t":"attach","proto":2,"clientId":..,"name":..,"code":"XXXX-XXXX-XXXX"}</pre>
 * to pair with a connect code (its one-time ticket is redeemed from the ticket pool and a new
 * token is issued, stored as a web-bootstrap client), or with {@code "token"} instead of
 * {@code "code"} to come back, or with neither to be approved on the phone (the agent's
 * PairingCoordinator; the request's code reaches the browser as {@code {"t":"pairing","code":..}}).
 * The answer is {@code {"t":"attached",...}} (with {@code "token"} after pairing) or {@code {"t":"deny","reason":...}} and a close frame: PROTO, UNAUTHORIZED
 * (bad or used code, unknown or revoked token), BUSY (retry backoff of the source, or another
 * client holds the gateway). After that every message is a binary envelope {@code [channel]
 * [type][payload]}; channel 4 type 1 carries JSON commands {@code {"c":...}}.
 */
public final class WebControlSession implements Runnable {
    public static final int PROTO = 2;
    public static final int WEB_VERSION_CODE = 128;
    private static final long MAX_QUEUED_BYTES = 8L * 1024 * 1024;

    public final Socket socket;
    public final WebGatewayService gateway;
    public final ClientStore store;
    public final TokenPool pool;
    public final String remoteAddress;
    public final GatewayTask slot;
    public final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    public final DownloadTokens downloads = new DownloadTokens(this);
    public long queuedBytes;
    public volatile boolean closed;
    public volatile String ownerId = "";
    /** "lan" for a socket of this server, "rtc-remote" for one carried by the RTC sidecar. */
    public volatile String transport = "lan";
    public InputStream input;
    public OutputStream output;
    public long token = -1L;
    private boolean senderStarted;

    public WebControlSession(Socket socket, WebGatewayService gateway, ClientStore store, TokenPool pool,
            String remoteAddress, GatewayTask slot) {
        this.socket = socket;
        this.gateway = gateway;
        this.store = store;
        this.pool = pool;
        this.remoteAddress = remoteAddress;
        this.slot = slot;
    }

    public static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) c.close();
        } catch (Exception ignored) {
        }
    }

    /** Envelope: byte 0 channel, byte 1 type, then the payload. */
    public static byte[] withHeader(byte[] payload, int channel, int type) {
        return MediaSocketHandler.envelope(payload, channel, type);
    }

    @Override
    public void run() {
        try {
            input = new BufferedInputStream(socket.getInputStream(), 65536);
            output = new BufferedOutputStream(socket.getOutputStream(), 65536);
            socket.setSoTimeout(5000);
            agent.admin.ByteReader first;
            try {
                first = ApkPathResolver.readFrame(input, output, null);
            } catch (FrameException timeout) {
                deny("TIMEOUT", "attach frame timeout");
                return;
            }
            if (first == null || first.position == 8) return;
            if (first.position != 1) {
                deny("PROTO", "first frame must be attach text");
                return;
            }
            Map<String, Object> attach;
            try {
                attach = SyncProtocol.parseJsonObject(new String(first.data, StandardCharsets.UTF_8));
            } catch (IOException e) {
                deny("PROTO", "bad attach json");
                return;
            }
            String clientId = SyncProtocol.getStringOr(attach, "clientId", "");
            String name = SyncProtocol.getStringOr(attach, "name", "");
            String code = SyncProtocol.getStringOr(attach, "code", "");
            String presented = SyncProtocol.getStringOr(attach, "token", "");
            if (!"attach".equals(SyncProtocol.getStringOr(attach, "t", ""))
                    || SyncProtocol.getLongOr(attach, "proto", -1) != PROTO
                    || clientId.isEmpty() || clientId.length() > 128
                    || (!code.isEmpty() && !presented.isEmpty()) || presented.length() > 128
                    || (code.isEmpty() && presented.isEmpty() && gateway.pairingCoordinator == null)) {
                deny("PROTO", "bad attach fields");
                return;
            }
            long now = System.currentTimeMillis();
            String issued = null;
            if (!code.isEmpty()) {
                // Pairing: the backoff of the source is checked before the code is looked at.
                if (pool.isLocked(now, remoteAddress)) {
                    deny("BUSY", "retry later");
                    return;
                }
                dradenex.Status2 decoded = ApkPathResolver.decodeCode(code);
                if (decoded == null || !pool.redeem(decoded.ticket, now)) {
                    pool.recordFailure(now, remoteAddress);
                    deny("UNAUTHORIZED", "code rejected");
                    return;
                }
                pool.clearFailures(remoteAddress);
                byte[] secret = new byte[32];
                new SecureRandom().nextBytes(secret);
                issued = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
                store.enrollClient(clientId, name, "web-bootstrap", issued, now);
            } else if (presented.isEmpty()) {
                // Neither code nor token: the user approves this browser on the phone. The code of
                // the request is shown to the browser once the phone shows its notification.
                PairingCoordinator.PairResult result = gateway.pairingCoordinator.pairWeb(clientId, name, null,
                        (requestId, shown) -> ApkPathResolver.writeFrame(output, 1,
                                ("{\"t\":\"pairing\",\"code\":" + SyncProtocol.quoteJson(shown) + "}")
                                        .getBytes(StandardCharsets.UTF_8)));
                if (result.status != PairingCoordinator.PairResult.Status.APPROVED) {
                    deny(result.status == PairingCoordinator.PairResult.Status.BUSY ? "BUSY" : "UNAUTHORIZED",
                            "pairing " + result.status);
                    return;
                }
                issued = result.token;
                store.enrollClient(clientId, name, "web-bootstrap", issued, System.currentTimeMillis());
            } else {
                if (store.isRateLimited(now, remoteAddress)) {
                    deny("BUSY", "retry later");
                    return;
                }
                ClientEntry client = store.touchClient(clientId, presented, "", "", now);
                if (client == null || !store.isWebBootstrapActive(clientId)) {
                    store.recordAttempt(now, remoteAddress);
                    deny("UNAUTHORIZED", "token rejected");
                    return;
                }
                store.clearLastAttempt(remoteAddress);
            }
            ownerId = clientId;
            Stamp stamp = gateway.attachClient(this, clientId);
            if (stamp.busy) {
                deny("BUSY", "web access is off or another client is active");
                return;
            }
            token = stamp.token;
            slot.run();
            StringBuilder attached = new StringBuilder("{\"t\":\"attached\",\"proto\":").append(PROTO)
                    .append(",\"clientId\":").append(SyncProtocol.quoteJson(clientId));
            if (issued != null) attached.append(",\"token\":").append(SyncProtocol.quoteJson(issued));
            attached.append(",\"agent\":").append(gateway.protocolVersion)
                    .append(",\"web\":").append(WEB_VERSION_CODE)
                    .append(",\"device\":{\"id\":").append(SyncProtocol.quoteJson(gateway.secretHash))
                    .append(",\"name\":").append(SyncProtocol.quoteJson(gateway.deviceName == null ? "" : gateway.deviceName))
                    .append("}}");
            ApkPathResolver.writeFrame(output, 1, attached.toString().getBytes(StandardCharsets.UTF_8));
            startSender();
            socket.setSoTimeout(60_000);
            Outcome idle = new Outcome(3, this, false);
            while (!closed) {
                agent.admin.ByteReader frame = ApkPathResolver.readFrame(input, output, idle);
                if (frame == null) break;
                gateway.createdAt = android.os.SystemClock.elapsedRealtime();
                if (frame.position == 8) {
                    ApkPathResolver.writeFrame(output, 8, frame.data);
                    break;
                }
                if (frame.position != 2 || frame.data.length < 2) {
                    WebGatewayService.logInfo("control websocket protocol violation: frame must be a binary envelope");
                    break;
                }
                handleEnvelope(frame.data);
            }
        } catch (IOException e) {
            // the connection dropped
        } catch (Throwable t) {
            WebGatewayService.logInfo("control connection failed: " + t);
        } finally {
            closed = true;
            slot.run();
            synchronized (queue) {
                queue.notifyAll();
            }
            closeQuietly(socket);
            if (token >= 0) gateway.detachClient(this, token);
            downloads.clear();
        }
    }

    /** Channel 4 type 1: a JSON command of the panel. */
    public void handleEnvelope(byte[] data) throws IOException {
        int channel = data[0] & 0xff;
        int type = data[1] & 0xff;
        if (channel != 4 || type != 1) return;
        Map<String, Object> command;
        try {
            command = SyncProtocol.parseJsonObject(new String(data, 2, data.length - 2, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        String c = SyncProtocol.getStringOr(command, "c", "");
        if (c.startsWith("widget-")) {
            if (gateway.relayWidgetMessage(this, c, new String(data, 2, data.length - 2, StandardCharsets.UTF_8))) return;
        }
        if (c.startsWith("fs-") && DradeNex.INSTANCE.handle(this, c, command)) return;
        if (c.equals("app-list")) {
            gateway.appList.requestAppList(json -> sendFrame(4, 1, json));
            return;
        }
        if (c.equals("app-icons")) {
            if (!gateway.appList.requestAppIcons(command, json -> sendFrame(4, 1, json))) {
                sendFrame(4, 1, "{\"c\":\"error\",\"error\":\"einval\",\"cmd\":\"app-icons\"}");
            }
            return;
        }
        if (c.equals("open-window")) {
            String title = SyncProtocol.getStringOr(command, "title", "");
            ResponseState started = gateway.startSession(this, ownerId, title,
                    new CaptureOptions(SyncProtocol.getStringOr(command, "pkg", ""), intOf(command, "userId", 0),
                            SyncProtocol.getStringOr(command, "intentUrl", null)),
                    intOf(command, "w", 0), intOf(command, "h", 0), intOf(command, "density", 160), 1f, "web");
            String state = started.rejected ? "rejected" : started.busy ? "busy" : started.failed ? "failed" : null;
            if (state != null) sendWindowState(started.sessionId == null ? "" : started.sessionId, state, title, null, "web");
            return;
        }
        if (c.equals("close-window")) {
            MediaSession2 session;
            synchronized (gateway.lock) {
                session = gateway.sessions.get(SyncProtocol.getStringOr(command, "sessionId", ""));
            }
            if (session != null && ownerId.equals(session.clientId)) {
                session.finalState = "closed";
                session.close("closed by client");
            }
            return;
        }
        if (c.equals("audio")) {
            gateway.setDeviceAudio(this, Boolean.TRUE.equals(command.get("on")),
                    SyncProtocol.getStringOr(command, "sessionId", ""));
            return;
        }
        sendFrame(4, 1, "{\"c\":\"error\",\"error\":\"unsupported\",\"cmd\":" + SyncProtocol.quoteJson(c) + "}");
    }

    private static int intOf(Map<String, Object> command, String key, int fallback) {
        Object value = command.get(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private void deny(String reason, String detail) {
        try {
            String deny = "{\"t\":\"deny\",\"reason\":" + SyncProtocol.quoteJson(reason) + ",\"detail\":"
                    + SyncProtocol.quoteJson(detail) + "}";
            ApkPathResolver.writeFrame(output, 1, deny.getBytes(StandardCharsets.UTF_8));
            ApkPathResolver.sendCloseFrame(output, reason);
        } catch (IOException ignored) {
        }
    }

    private void startSender() {
        synchronized (queue) {
            if (senderStarted) return;
            senderStarted = true;
        }
        Thread thread = new Thread(new AcceptLoop(this, 9), "web-control-sender");
        thread.setDaemon(true);
        thread.start();
    }

    /** Queues a JSON message on a channel (type 1 is JSON on the session and control channels). */
    public void sendFrame(int channel, int type, String json) {
        enqueue(withHeader(json.getBytes(StandardCharsets.UTF_8), channel, type), false);
    }

    /** Queues an envelope; a droppable one is dropped while the queue is over 8 MiB. */
    public void enqueue(byte[] frame, boolean droppable) {
        synchronized (queue) {
            if (closed) return;
            if (droppable && queuedBytes >= MAX_QUEUED_BYTES) return;
            queue.add(frame);
            queuedBytes += frame.length;
            queue.notifyAll();
        }
    }

    public void sendWindowState(String sessionId, String state, String displayName, String reason, String origin) {
        StringBuilder json = new StringBuilder("{\"c\":\"window-state\",\"sessionId\":").append(SyncProtocol.quoteJson(sessionId))
                .append(",\"state\":").append(SyncProtocol.quoteJson(state))
                .append(",\"name\":").append(SyncProtocol.quoteJson(displayName == null ? "" : displayName));
        if (reason != null) json.append(",\"reason\":").append(SyncProtocol.quoteJson(reason));
        if (origin != null) json.append(",\"origin\":").append(SyncProtocol.quoteJson(origin));
        sendFrame(4, 1, json.append('}').toString());
    }

    /** Ends the session with a close frame whose reason is e.g. "preempted", "revoked". */
    public void endSession(String reason) {
        closed = true;
        synchronized (queue) {
            queue.notifyAll();
        }
        try {
            if (output != null) ApkPathResolver.sendCloseFrame(output, reason);
        } catch (IOException ignored) {
        }
        closeQuietly(socket);
    }
}
