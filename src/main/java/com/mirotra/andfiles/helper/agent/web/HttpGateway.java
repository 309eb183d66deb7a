/*
 * Runs a small blocking HTTP server on the first free port in 45780..45789 and serves each
 * accepted socket on its own daemon thread. handleConnection reads the request line and headers,
 * answers OPTIONS preflights, completes WebSocket upgrades on /ws or /media and then hands the
 * socket to Host, streams one-time downloads under /dl/ from the Host's DownloadRegistry, and
 * replies 404 otherwise. stop closes the listener and every tracked socket, and a later start
 * binds again. Two limits are shared across threads: liveSockets, guarded by its own monitor, caps
 * open connections at 32, and unauthenticatedConnections, guarded by limiterLock, caps upgrades
 * whose slot has not yet been released.
 */
package com.mirotra.andfiles.helper.agent.web;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 一个端口同时承载两条通路：{@code /ws} 与 {@code /media} 上的 WebSocket 升级，以及
 * {@code GET /dl/<token>} 的一次性下载。未完成认证的 WebSocket 连接数有界（最多
 * [MAX_UNAUTHENTICATED] 个）。
 *
 * <p>监听 45780..45789 中第一个可用端口；同时存活的连接最多 32 个，每个连接一根线程。
 * 连接内容的处理经 {@link Host} 回调交给 agent，gateway 只管读 HTTP 请求、分发、写响应。
 */
final class HttpGateway {

    /** 未认证 WebSocket 连接上限。 */
    private static final int MAX_UNAUTHENTICATED = 12;

    /** HTTP 请求：方法、路径与小写化的头。 */
    static final class HttpRequest {
        /**
         * Empty-string defaults mean a parsed request never holds a null method or path.
         */
        String method = "";
        String path = "";
        /**
         * Keys are lowercased names; a repeated header keeps its last value.
         */
        final Map<String, String> headers = new HashMap<>();
    }

    /**
     * 由 agent 提供：为已完成握手的 WebSocket 连接创建处理任务（在当前连接线程上运行），
     * onCloseFromGateway 用于释放未认证名额；以及下载令牌表。
     */
    interface Host {
        /**
         * The returned Runnable runs on the connection thread; when it returns, the gateway's
         * thread removes and closes the socket.
         */
        Runnable createConnection(Socket socket, String path, Runnable onCloseFromGateway);
        DownloadRegistry downloadRegistry();
    }

    private final Host host;
    /**
     * Guarded by its own monitor, not this; stop copies it under that lock and closes the copies
     * outside it.
     */
    private final Set<Socket> liveSockets = new HashSet<>();
    private final Object limiterLock = new Object();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * Counts upgrades holding a slot that has not been released; read and written only under
     * limiterLock.
     */
    private int unauthenticatedConnections;

    HttpGateway(Host host) {
        this.host = host;
    }

    /** 依次尝试 45780..45789，返回实际监听的端口。 */
    synchronized int start() throws IOException {
        // A second start while listening returns the current port instead of binding again.
        if (serverSocket != null) return serverSocket.getLocalPort();

        ServerSocket selected = null;
        IOException lastError = null;
        for (int p = 45780; p <= 45789; p++) {
            ServerSocket socket = null;
            try {
                socket = new ServerSocket();
                // Set before bind, where the option takes effect.
                socket.setReuseAddress(true);
                // Binds all IPv4 interfaces with a backlog of 16; a failed bind closes that socket
                // and the loop tries the next port.
                socket.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), p), 16);
                selected = socket;
                break;
            } catch (IOException e) {
                closeQuietly(socket);
                lastError = e;
            }
        }
        // When all ten ports fail, the last bind error is rethrown.
        if (selected == null) throw lastError == null ? new IOException("no web port available") : lastError;

        serverSocket = selected;
        acceptThread = new Thread(this::acceptLoop, "web-gateway-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return selected.getLocalPort();
    }

    synchronized void stop() {
        // Closing the listener makes the blocked accept in acceptLoop throw, which ends that loop.
        if (serverSocket != null) { closeQuietly(serverSocket); serverSocket = null; }
        acceptThread = null;
        Set<Socket> toClose;
        // Each connection thread's finally later tries to remove its socket from the emptied set
        // and closes it again, which closeQuietly tolerates.
        synchronized (liveSockets) { toClose = new HashSet<>(liveSockets); liveSockets.clear(); }
        for (Socket s : toClose) closeQuietly(s);
    }

    synchronized int port() { return serverSocket != null ? serverSocket.getLocalPort() : -1; }

    private void acceptLoop() {
        ServerSocket srv;
        // serverSocket is read under the same monitor that start uses to assign it.
        synchronized (this) { srv = serverSocket; }
        if (srv == null) return;
        while (true) {
            Socket socket;
            try { socket = srv.accept(); } catch (IOException e) { return; }
            synchronized (liveSockets) {
                // At 32 live sockets, a new connection is closed at once with no response.
                if (liveSockets.size() >= 32) { closeQuietly(socket); continue; }
                liveSockets.add(socket);
            }
            // However handleConnection ends, including after a WebSocket session, the socket is
            // removed from liveSockets and closed.
            Thread t = new Thread(() -> {
                try { handleConnection(socket); }
                finally { synchronized (liveSockets) { liveSockets.remove(socket); } closeQuietly(socket); }
            }, "web-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void handleConnection(Socket socket) {
        // 只有占到未认证名额、且尚未交给 Host 的连接才需要在这里释放名额。
        boolean releaseSlot = false;
        try {
            socket.setTcpNoDelay(true);
            // Each read blocks at most 5 s; the resulting SocketTimeoutException is an IOException
            // and ends the connection silently.
            socket.setSoTimeout(5000);
            InputStream raw = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            HttpRequest req = readRequest(raw);
            if (req == null) return; // 空连接

            // The query is removed before routing, so /ws?x=1 matches /ws and the download token
            // excludes the query.
            String p = stripQuery(req.path);
            // Preflights are answered for any path before routing.
            if ("OPTIONS".equals(req.method)) { writePreflight(out, req); return; }

            boolean isUpgrade = ("/ws".equals(p) || "/media".equals(p))
                    && "GET".equals(req.method)
                    && "websocket".equalsIgnoreCase(header(req, "upgrade"));
            if (isUpgrade) {
                // The origin is checked before a slot is taken, so a rejected origin never counts
                // against the limit.
                if (!isAllowedOrigin(header(req, "origin"))) {
                    writeStatus(out, 403, "Forbidden"); return;
                }
                synchronized (limiterLock) {
                    // With all 12 slots taken the upgrade gets 503 and holds no slot.
                    if (unauthenticatedConnections >= MAX_UNAUTHENTICATED) {
                        writeStatus(out, 503, "Service Unavailable"); return;
                    }
                    unauthenticatedConnections++;
                    // The slot is taken before the key check, so the 400 for a missing key still
                    // releases it in finally.
                    releaseSlot = true;
                }
                String key = header(req, "sec-websocket-key");
                if (key == null || key.isEmpty()) { writeStatus(out, 400, "Bad Request"); return; }
                // ISO-8859-1 writes each character of the handshake as one byte.
                out.write(("HTTP/1.1 101 Switching Protocols\r\n"
                        + "Upgrade: websocket\r\n"
                        + "Connection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + WebSocketIO.computeAccept(key) + "\r\n"
                        + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();

                // 握手完成，名额改由连接关闭时的回调释放。
                releaseSlot = false;
                final AtomicBoolean released = new AtomicBoolean(false);
                Runnable run = host.createConnection(socket, p, () -> {
                    // Only the first call per connection releases the slot, keeping the count accurate;
                    // Math.max only stops it going below zero.
                    if (released.compareAndSet(false, true)) releaseUnauthenticatedSlot();
                });
                run.run(); // 在当前线程运行，直到连接结束才返回
                return;
            }
            // 下载
            if (p.startsWith("/dl/") && "GET".equals(req.method)) {
                // The token is everything after /dl/, e.g. /dl/ab12?x=1 gives ab12.
                handleDownload(out, req, p.substring("/dl/".length()));
                return;
            }
            writeStatus(out, 404, "Not Found");
        } catch (IOException ignored) {
            // 客户端断开等 I/O 错误：静默结束。
        } catch (Throwable t) {
            // Any other failure, runtime exceptions included, is logged to stderr; the socket is
            // then closed by the thread's finally.
            log("http connection failed: " + t);
        } finally {
            if (releaseSlot) releaseUnauthenticatedSlot();
        }
    }

    private void releaseUnauthenticatedSlot() {
        synchronized (limiterLock) {
            unauthenticatedConnections = Math.max(0, unauthenticatedConnections - 1);
        }
    }

    /**
     * 下载：{@code GET /dl/<token>}。只发送 {@link DownloadRegistry#peek} 给出的那个登记文件的原始字节，
     * 路径从不经过 URL。传输完成后令牌作废，文件删除。
     */
    private void handleDownload(OutputStream out, HttpRequest req, String path) throws IOException {
        String origin = header(req, "origin");
        // 带 Origin 的请求必须来自允许的来源；无 Origin 的直接 GET 放行。
        if (origin != null && !isAllowedOrigin(origin)) { writeStatus(out, 403, "Forbidden"); return; }
        // The same timestamp is reused for consume, so the TTL is judged at request start even if
        // streaming runs past five minutes.
        long now = System.currentTimeMillis();
        DownloadRegistry.Entry entry = host.downloadRegistry().peek(path, now);
        // An unknown, expired or already consumed token, or an entry whose file is no longer a
        // regular file, gets 404.
        if (entry == null || !entry.file.isFile()) { writeStatus(out, 404, "Not Found"); return; }
        // 文件名按 RFC 5987 编码
        StringBuilder h = new StringBuilder("HTTP/1.1 200 OK\r\n")
                .append("Content-Type: application/octet-stream\r\n")
                .append("Content-Length: ").append(entry.file.length()).append("\r\n")
                .append("Content-Disposition: attachment; filename*=UTF-8''").append(rfc5987Encode(entry.name)).append("\r\n")
                .append("X-Content-Type-Options: nosniff\r\n")
                .append("Cache-Control: no-store\r\n")
                .append("Connection: close\r\n\r\n");
        // Content-Length is taken from the file before streaming, and the connection closes after
        // the body.
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        try (FileInputStream in = new FileInputStream(entry.file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        out.flush();
        // 一次性：作废令牌并删除文件。
        DownloadRegistry.Entry consumed = host.downloadRegistry().consume(path, now);
        // Only the call whose consume returns the entry deletes the file; if the copy above
        // throws, this is never reached and the token stays usable until it expires.
        if (consumed != null) consumed.file.delete();
    }

    /** 读 HTTP 请求首行 + 头，直到空行。返回 null 表示没有可用的请求行。 */
    private static HttpRequest readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        // Immediate EOF or an empty first line means no request.
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        // A line with no space is rejected; only method and target are kept and any version text
        // is ignored.
        if (parts.length < 2) return null;
        HttpRequest req = new HttpRequest();
        req.method = parts[0];
        req.path = parts[1];
        int headerCount = 0;
        while (true) {
            line = readLine(in);
            if (line == null || line.isEmpty()) break;
            // More than 64 header lines throw an IOException, which handleConnection treats as a
            // silent disconnect.
            if (++headerCount > 64) throw new IOException("too many headers");
            int colon = line.indexOf(':');
            // Lines without a colon or starting with one are skipped; names are trimmed and
            // lowercased with Locale.US, values trimmed.
            if (colon > 0) req.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                    line.substring(colon + 1).trim());
        }
        return req;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int last = -1, b;
        boolean any = false;
        while ((b = in.read()) != -1) {
            any = true;
            // The length check runs before each byte is stored, so a line aborts once more than
            // 8192 bytes are buffered.
            if (buf.size() > 8192) throw new IOException("request line too long");
            if (last == '\r' && b == '\n') {
                byte[] arr = buf.toByteArray();
                // The CR is already buffered, so dropping the last byte turns "GET / HTTP/1.1\r\n"
                // into "GET / HTTP/1.1"; a bare LF does not end a line.
                return new String(arr, 0, Math.max(0, arr.length - 1), StandardCharsets.ISO_8859_1);
            }
            buf.write(b);
            last = b;
        }
        // EOF after some bytes returns the partial line; EOF before any byte returns null.
        return any ? new String(buf.toByteArray(), StandardCharsets.ISO_8859_1) : null;
    }

    private static String stripQuery(String path) {
        int q = path.indexOf('?');
        return q < 0 ? path : path.substring(0, q);
    }

    static boolean isAllowedOrigin(String origin) {
        if (origin == null) return false; // 无 Origin 一律拒绝
        // The origin is trimmed and compared case-insensitively with each entry of
        // WebProtocol.ALLOWED_ORIGINS.
        for (String a : WebProtocol.ALLOWED_ORIGINS) if (a.equalsIgnoreCase(origin.trim())) return true;
        return false;
    }

    private static void writeStatus(OutputStream out, int code, String text) throws IOException {
        // Every status reply has an empty body and asks the client to close; callers return right
        // after.
        out.write(("HTTP/1.1 " + code + " " + text + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void writePreflight(OutputStream out, HttpRequest req) throws IOException {
        String origin = header(req, "origin");
        if (!isAllowedOrigin(origin)) { writeStatus(out, 403, "Forbidden"); return; }
        // Echoes the allowed origin itself, trimmed, not a wildcard.
        StringBuilder h = new StringBuilder("HTTP/1.1 204 No Content\r\n")
                .append("Access-Control-Allow-Origin: ").append(origin.trim()).append("\r\n")
                .append("Access-Control-Allow-Methods: GET, OPTIONS\r\n");
        String reqHeaders = header(req, "access-control-request-headers");
        // Requested header names are echoed only if made of letters, digits, spaces, commas,
        // underscores and hyphens, so no CR or LF can enter the response.
        if (reqHeaders != null && !reqHeaders.isEmpty() && reqHeaders.matches("[A-Za-z0-9 ,_-]+"))
            h.append("Access-Control-Allow-Headers: ").append(reqHeaders).append("\r\n");
        // Private network access is granted only when the preflight asks for it with the value
        // true.
        if ("true".equalsIgnoreCase(header(req, "access-control-request-private-network")))
            h.append("Access-Control-Allow-Private-Network: true\r\n");
        h.append("Access-Control-Max-Age: 600\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** RFC 5987 编码：保留 A–Z a–z 0–9 - . _ ~，其余 UTF-8 字节按 %XX 编码。 */
    private static String rfc5987Encode(String s) {
        StringBuilder b = new StringBuilder();
        // Works on UTF-8 bytes, so "a b.txt" becomes a%20b.txt and é (bytes C3 A9) becomes %C3%A9.
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            boolean unreserved = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~';
            if (unreserved) b.append((char) c);
            else { b.append('%'); b.append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)));
                   b.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16))); }
        }
        return b.toString();
    }

    /**
     * Callers pass lowercase names to match how readRequest stores keys.
     */
    private static String header(HttpRequest r, String name) { return r.headers.get(name); }
    /**
     * Accepts null and ignores any exception from close.
     */
    private static void closeQuietly(AutoCloseable c) { if (c == null) return; try { c.close(); } catch (Exception ignored) {} }
    private static void log(String m) { System.err.println("[DraveTix Web Gateway] " + m); }
}
