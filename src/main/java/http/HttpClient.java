package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.dradenex.ApkPathResolver;
import app.rtc.CallbackOptions;
import app.rtc.SignalSocket;

/** Opens the signaling WebSocket: {@code ws://} or {@code wss://} (TLS with the platform's trust). */
public final class HttpClient {
    private HttpClient() {
    }

    /**
     * Connects (10 s budget) and runs the HTTP upgrade; the server's Sec-WebSocket-Accept must
     * match the key sent. {@code options} carries the socket's owner (the signaling client).
     */
    public static SignalSocket openWebSocket(String url, CallbackOptions options) throws IOException {
        URI uri = URI.create(url);
        boolean tls = "wss".equals(uri.getScheme());
        if (!tls && !"ws".equals(uri.getScheme())) throw new IOException("not a websocket url: " + url);
        int port = uri.getPort() > 0 ? uri.getPort() : tls ? 443 : 80;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(uri.getHost(), port), 10000);
            if (tls) {
                SSLSocket secure = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, uri.getHost(), port, true);
                secure.startHandshake();
                socket = secure;
            }
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            String key = Base64.getEncoder().encodeToString(nonce);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            String request = "GET " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    + " HTTP/1.1\r\nHost: " + uri.getHost() + (uri.getPort() > 0 ? ":" + port : "")
                    + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
                    + "\r\nSec-WebSocket-Version: 13\r\n\r\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
            SignalSocket sock = new SignalSocket(socket);
            String head = readHead(sock.in);
            String accept = null;
            for (String line : head.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                    accept = line.substring(colon + 1).trim();
                }
            }
            if (!head.startsWith("HTTP/1.1 101") || !ApkPathResolver.wsAccept(key).equals(accept)) {
                throw new IOException("websocket upgrade refused: " + head.split("\r\n", 2)[0]);
            }
            return sock;
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    /** Reads an HTTP head up to its blank line (8 KiB at most). */
    public static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (head.size() < 8192) {
            int b = in.read();
            if (b < 0) throw new IOException("closed during the upgrade");
            head.write(b);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                return new String(h, StandardCharsets.ISO_8859_1);
            }
        }
        throw new IOException("HTTP head too long");
    }
}
