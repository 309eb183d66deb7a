package agent.admin;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.mirror.ShellContext;
import app.rtc.BufferWindow;
import app.rtc.CallbackOptions;
import app.rtc.PeerEndpoint;
import com.mirotra.andfiles.helper.agent.SyncService;

/**
 * The agent's wire helpers: the one-line JSON codec used by the admin socket and its clients, and
 * the adb-like framing of the desktop-client connection (a 4-hex-digit length before each string,
 * OKAY/FAIL status words).
 */
public final class SyncProtocol {
    private SyncProtocol() {
    }

    /** Parses one JSON object into a map of String, Long/Double, Boolean, Map, List or null values. */
    public static Map<String, Object> parseJsonObject(String text) throws IOException {
        Object value = parseJson(text);
        if (!(value instanceof Map)) throw new IOException("not a JSON object");
        return (Map<String, Object>) value;
    }

    public static List parseJsonArray(String text) throws IOException {
        Object value = parseJson(text);
        if (!(value instanceof List)) throw new IOException("not a JSON array");
        return (List) value;
    }

    private static Object parseJson(String text) throws IOException {
        if (text == null) throw new IOException("no JSON text");
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            if (tokener.more()) throw new IOException("trailing characters after JSON value");
            return toPlain(value);
        } catch (JSONException error) {
            throw new IOException("bad JSON: " + error.getMessage(), error);
        }
    }

    private static Object toPlain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toPlain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) list.add(toPlain(array.get(i)));
            return list;
        }
        if (value == JSONObject.NULL) return null;
        if (value instanceof Integer) return ((Integer) value).longValue();
        return value;
    }

    public static String getStringOr(Map map, String key, String fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    public static long getLongOr(Map map, String key, long fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    public static boolean getBooleanOr(Map map, String key, boolean fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    /** The text as a quoted JSON string literal; null becomes the literal null. */
    public static String quoteJson(String text) {
        return JSONObject.quote(text);
    }

    public static void writeOkay(OutputStream out) throws IOException {
        out.write(new byte[] {'O', 'K', 'A', 'Y'});
    }

    /** FAIL followed by the hex-prefixed reason. */
    public static void writeFailStatus(OutputStream out, String message) throws IOException {
        out.write(new byte[] {'F', 'A', 'I', 'L'});
        writeHexString(out, message);
        out.flush();
    }

    /** OKAY followed by the hex-prefixed message. */
    public static void writeOkayWithMessage(OutputStream out, String message) throws IOException {
        writeOkay(out);
        writeHexString(out, message);
    }

    /** The UTF-8 bytes of text after their length as four hex digits (at most 0xffff bytes). */
    public static void writeHexString(OutputStream out, String text) throws IOException {
        byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        if (data.length > 0xffff) throw new IOException("message too long: " + data.length);
        out.write(String.format("%04x", data.length).getBytes(StandardCharsets.US_ASCII));
        out.write(data);
    }

    /** Reads four hex digits, then that many bytes of UTF-8 text. */
    public static String readHexPrefixedString(InputStream in) throws IOException {
        byte[] prefix = readFully(in, 4);
        int length = 0;
        for (byte b : prefix) {
            int digit = Character.digit((char) (b & 0xff), 16);
            if (digit < 0) throw new IOException("bad length prefix");
            length = length * 16 + digit;
        }
        return new String(readFully(in, length), StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length - off);
            if (n < 0) throw new EOFException("connection closed after " + off + " of " + length + " bytes");
            off += n;
        }
        return data;
    }

    /** The "sync:" service: adb sync over the connection's streams. */
    public static void serveSyncProtocol(InputStream in, OutputStream out) throws IOException {
        SyncService.handle(in, out);
    }

    /**
     * The "rtc-signal:" service of an authenticated client, hex-framed JSON both ways (the cloud
     * rooms' message set). The client's {"t":"offer","sdp"} is answered {"t":"answer","sdp","fp",
     * "mac"} (the DTLS fingerprint's MAC under the ticket, the client's BLE secret) by a
     * PeerEndpoint whose "amdp" data channels the handler's RequestFilter serves as agent
     * connections; candidates go both ways as {"t":"candidate","c":{"candidate","sdpMid",
     * "sdpMLineIndex"}}. The peer lives until the client sends {"t":"bye"} or closes;
     * {"t":"error","error"} ends the service from the agent's side.
     */
    public static void runRtcSignaling(Transport connection, byte[] ticket, CallbackOptions callbacks) throws IOException {
        InputStream in = connection.getInputStream();
        RtcSignalOutput output = new RtcSignalOutput(connection);
        PeerObserver peer = null;
        try {
            while (true) {
                String text;
                try {
                    text = readHexPrefixedString(in);
                } catch (EOFException closed) {
                    return;
                }
                Map<String, Object> message = parseJsonObject(text);
                String type = getStringOr(message, "t", "");
                if ("bye".equals(type)) {
                    return;
                }
                if ("candidate".equals(type)) {
                    Object c = message.get("c");
                    // Candidates before the answer, or without a body, are dropped.
                    if (peer != null && c instanceof Map) {
                        String candidate = getStringOr((Map) c, "candidate", "");
                        if (!candidate.isEmpty()) {
                            peer.addRemoteCandidate((int) getLongOr((Map) c, "sdpMLineIndex", 0L),
                                    getStringOr((Map) c, "sdpMid", "0"), candidate);
                        }
                    }
                    continue;
                }
                String sdp = getStringOr(message, "sdp", "");
                if (!"offer".equals(type) || sdp.isEmpty() || peer != null) {
                    output.send("{\"t\":\"error\",\"error\":\"PROTO\"}");
                    return;
                }
                if (ticket == null) {
                    output.send("{\"t\":\"error\",\"error\":\"no-key\"}");
                    return;
                }
                AnswerResult answer;
                try {
                    peer = createRtcPeer(connection.getRemoteAddress(), ticket, output, callbacks);
                    if (peer == null) {
                        output.send("{\"t\":\"error\",\"error\":\"rtc-unavailable\"}");
                        return;
                    }
                    answer = peer.onOfferReceived(sdp);
                } catch (RuntimeException failed) {
                    output.send("{\"t\":\"error\",\"error\":" + quoteJson("answer failed: " + failed.getMessage()) + "}");
                    return;
                }
                output.send(answerJson(answer));
            }
        } finally {
            if (peer != null) {
                peer.onDisconnected();
            }
        }
    }

    /**
     * The agent's peer for a client's offer (its "amdp" channels served by the RTC handler's
     * RequestFilter, ticket the client's BLE secret); null when WebRTC is unavailable. The BLE
     * control channel's offers take the same path.
     */
    public static PeerObserver createRtcPeer(String peerId, byte[] ticket, OutputListener output,
            CallbackOptions callbacks) {
        return PeerEndpoint.create(peerId, ticket, output, (RequestFilter) callbacks.owner,
                BufferWindow.limitFor("amdp"));
    }

    /** {"t":"answer","sdp","fp","mac"}: the answer SDP, its DTLS fingerprint and the fingerprint's MAC. */
    public static String answerJson(AnswerResult answer) {
        return "{\"t\":\"answer\",\"sdp\":" + quoteJson(answer.first) + ",\"fp\":"
                + quoteJson(answer.second) + ",\"mac\":" + quoteJson(answer.third) + "}";
    }

    /** Sends a peer's local candidates to the rtc-signal client; an ICE failure ends the service. */
    static final class RtcSignalOutput implements OutputListener {
        final Transport connection;

        RtcSignalOutput(Transport connection) {
            this.connection = connection;
        }

        void send(String message) throws IOException {
            OutputStream out = connection.getOutputStream();
            synchronized (this) {
                writeHexString(out, message);
                out.flush();
            }
        }

        @Override
        public void onOutput(int sdpMLineIndex, String sdpMid, String candidate) {
            try {
                send("{\"t\":\"candidate\",\"c\":{\"candidate\":" + quoteJson(candidate) + ",\"sdpMid\":"
                        + quoteJson(sdpMid) + ",\"sdpMLineIndex\":" + sdpMLineIndex + "}}");
            } catch (IOException closed) {
                // The client is gone; the service loop ends the peer.
            }
        }

        @Override
        public void onDone() {
            try {
                send("{\"t\":\"bye\",\"reason\":\"ice-failed\"}");
            } catch (IOException closed) {
                // Already gone.
            }
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The shell-attributed context of the agent process (see ShellContext). */
    public static Context getShellContext() {
        return ShellContext.obtain();
    }
}
