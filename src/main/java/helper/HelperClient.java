package helper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import app.dradenex.ApkPathResolver;
import app.dradenex.DownloadTokens;
import app.dradenex.GatewayTask;
import app.dradenex.WebControlSession;
import app.dradenex.WebGatewayService;

/**
 * The web gateway's HTTP server (the older agent/web/HttpGateway on the current ports and
 * origins): WebSocket upgrades on {@code /ws} (control) and {@code /media}, CORS preflight, and
 * one-shot downloads {@code GET /dl/<token>}. WebSocket upgrades need an allowed Origin; at most
 * 12 WebSockets may be unauthenticated at once and at most 32 connections live.
 * {@code WebGatewayService.enable} binds {@link #serverSocket} and starts the accept loop
 * ({@code GatewayTask} kind 0).
 */
public final class HelperClient {
    public static final int MAX_UNAUTHENTICATED = 12;
    public static final int MAX_CONNECTIONS = 32;
    /** The https origins of the web panel and its site (WebSelfTest.checkOriginAllowlist). */
    public static final String[] ALLOWED_ORIGINS = {
            "https://site.example", "https://app.site.example", "https://site2.example", "https://app.site2.example"
    };

    public final WebGatewayService gateway;
    /** The listening ServerSocket, guarded by this object. */
    public Object serverSocket;
    public Thread acceptThread;
    /** Live connections (guarded by the set itself). */
    public final HashSet<Socket> connections = new HashSet<>();
    /** The same set under the name the merged RunnableTask reads. */
    public final HashSet<Socket> openSockets = connections;
    private final Object limiterLock = new Object();
    private int unauthenticated;

    public HelperClient(WebGatewayService gateway) {
        this.gateway = gateway;
    }

    /** Exact match (case-insensitive, trimmed) against the allowlist; no Origin is refused. */
    public static boolean isAllowedOrigin(String origin) {
        if (origin == null) return false;
        for (String allowed : ALLOWED_ORIGINS) if (allowed.equalsIgnoreCase(origin.trim())) return true;
        return false;
    }

    public void releaseUnauthenticatedSlot() {
        synchronized (limiterLock) {
            unauthenticated = Math.max(0, unauthenticated - 1);
        }
    }

    /** Serves one accepted connection on the calling thread. */
    public void serve(Socket socket) {
        boolean releaseSlot = false;
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] requestLine = new String[2];
            Map<String, String> headers = readRequest(in, requestLine);
            if (headers == null) return;
            String method = requestLine[0];
            String path = requestLine[1];
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            if ("OPTIONS".equals(method)) {
                writePreflight(out, headers);
                return;
            }
            boolean upgrade = ("/ws".equals(path) || "/media".equals(path)) && "GET".equals(method)
                    && "websocket".equalsIgnoreCase(headers.get("upgrade"));
            if (upgrade) {
                if (!isAllowedOrigin(headers.get("origin"))) {
                    writeStatus(out, 403, "Forbidden");
                    return;
                }
                synchronized (limiterLock) {
                    if (unauthenticated >= MAX_UNAUTHENTICATED) {
                        writeStatus(out, 503, "Service Unavailable");
                        return;
                    }
                    unauthenticated++;
                    releaseSlot = true;
                }
                String key = headers.get("sec-websocket-key");
                if (key == null || key.isEmpty()) {
                    writeStatus(out, 400, "Bad Request");
                    return;
                }
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + ApkPathResolver.wsAccept(key) + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // From here the handler gives the slot back once it is authenticated or ends.
                releaseSlot = false;
                String remote = socket.getInetAddress() == null ? "" : socket.getInetAddress().getHostAddress();
                gateway.createHandler(socket, path, remote, new GatewayTask(this, 1)).run();
                return;
            }
            if (path.startsWith("/dl/") && "GET".equals(method)) {
                download(out, headers, path.substring(4));
                return;
            }
            writeStatus(out, 404, "Not Found");
        } catch (IOException ignored) {
            // the client went away
        } catch (Throwable t) {
            WebGatewayService.logInfo("http connection failed: " + t);
        } finally {
            if (releaseSlot) releaseUnauthenticatedSlot();
        }
    }

    /**
     * Sends the file registered under the token with the active control client, then forgets the
     * token and deletes the file. A request with an Origin must come from an allowed one.
     */
    private void download(OutputStream out, Map<String, String> headers, String token) throws IOException {
        String origin = headers.get("origin");
        if (origin != null && !isAllowedOrigin(origin)) {
            writeStatus(out, 403, "Forbidden");
            return;
        }
        WebControlSession client;
        synchronized (gateway.lock) {
            client = gateway.activeClient;
        }
        long now = System.currentTimeMillis();
        DownloadTokens.Entry entry = client == null ? null : client.downloads.peek(token, now);
        if (entry == null || !entry.file.isFile()) {
            writeStatus(out, 404, "Not Found");
            return;
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n")
                .append("Content-Type: ").append(entry.mime == null || entry.mime.isEmpty() ? "application/octet-stream" : entry.mime).append("\r\n")
                .append("Content-Length: ").append(entry.file.length()).append("\r\n")
                .append("Content-Disposition: attachment; filename*=UTF-8''").append(rfc5987(entry.name)).append("\r\n")
                .append("X-Content-Type-Options: nosniff\r\nCache-Control: no-store\r\n");
        if (origin != null) head.append("Access-Control-Allow-Origin: ").append(origin.trim()).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        try (FileInputStream file = new FileInputStream(entry.file)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = file.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        out.flush();
        DownloadTokens.Entry consumed = client.downloads.consume(token, now);
        if (consumed != null) consumed.file.delete();
    }

    /** Reads the request line and headers (names lower-cased); null when there is no request. */
    private static Map<String, String> readRequest(InputStream in, String[] requestLine) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) return null;
        requestLine[0] = parts[0];
        requestLine[1] = parts[1];
        Map<String, String> headers = new HashMap<>();
        int count = 0;
        while (true) {
            line = readLine(in);
            if (line == null || line.isEmpty()) break;
            if (++count > 64) throw new IOException("too many headers");
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int last = -1;
        int b;
        boolean any = false;
        while ((b = in.read()) != -1) {
            any = true;
            if (buffer.size() > 8192) throw new IOException("request line too long");
            if (last == '\r' && b == '\n') {
                byte[] bytes = buffer.toByteArray();
                return new String(bytes, 0, Math.max(0, bytes.length - 1), StandardCharsets.ISO_8859_1);
            }
            buffer.write(b);
            last = b;
        }
        return any ? new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1) : null;
    }

    private static void writeStatus(OutputStream out, int code, String text) throws IOException {
        out.write(("HTTP/1.1 " + code + " " + text + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void writePreflight(OutputStream out, Map<String, String> headers) throws IOException {
        String origin = headers.get("origin");
        if (!isAllowedOrigin(origin)) {
            writeStatus(out, 403, "Forbidden");
            return;
        }
        StringBuilder h = new StringBuilder("HTTP/1.1 204 No Content\r\n")
                .append("Access-Control-Allow-Origin: ").append(origin.trim()).append("\r\n")
                .append("Access-Control-Allow-Methods: GET, OPTIONS\r\n");
        String requested = headers.get("access-control-request-headers");
        if (requested != null && !requested.isEmpty() && requested.matches("[A-Za-z0-9 ,_-]+")) {
            h.append("Access-Control-Allow-Headers: ").append(requested).append("\r\n");
        }
        if ("true".equalsIgnoreCase(headers.get("access-control-request-private-network"))) {
            h.append("Access-Control-Allow-Private-Network: true\r\n");
        }
        h.append("Access-Control-Max-Age: 600\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String rfc5987(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            boolean plain = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~';
            if (plain) b.append((char) c);
            else b.append('%').append(String.format("%02X", c));
        }
        return b.toString();
    }
}
