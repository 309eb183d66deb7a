package app.dradenex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import agent.admin.Lifecycle;
import dradenex.Dradenex;

/**
 * The admin server's connection thread (kind 1), handed each socket by {@code app/mirror/AcceptLoop}
 * 8: the body of the merged {@code RunnableTask} 16, which is not in this build. A connection is served only when the loopback peer's uid (socket table, see {@link
 * Dradenex#findUid}) passes {@link WebAdminServer#isAllowedUid}; then one JSON line per request.
 * {@code {"op":"widget.stream"}} hands the socket to the gateway's widget bridge.
 */
public final class WebAdminTask implements Runnable {
    public final WebAdminServer server;
    public final Socket socket;
    public final int kind;

    public WebAdminTask(WebAdminServer server, Socket socket, int kind) {
        this.server = server;
        this.socket = socket;
        this.kind = kind;
    }

    @Override
    public void run() {
        Lifecycle lifecycle = server.restarter;
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(5000);
            int port = socket.getPort();
            int localPort = socket.getLocalPort();
            // The connection may take a moment to appear in the table; retry before giving up.
            int uid = -1;
            for (int attempt = 0; attempt < 10; ++attempt) {
                uid = Dradenex.findUid(port, localPort, Dradenex.procNet + "/tcp");
                if (uid < 0) uid = Dradenex.findUid(port, localPort, Dradenex.procNet + "/tcp6");
                if (uid >= 0) break;
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    uid = -1;
                    break;
                }
            }
            if (uid < 0 || !server.isAllowedUid(uid)) {
                WebAdminServer.writeLine(socket.getOutputStream(), "{\"ok\":false,\"error\":\"forbidden\"}");
                return;
            }
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                String line = WebAdminServer.readLine(in);
                if (line == null) return;
                if (line.trim().isEmpty()) continue;
                if ("{\"op\":\"widget.stream\"}".equals(line.trim())) {
                    WebAdminServer.writeLine(out, "{\"ok\":true}");
                    server.agent.handleBridgeSocket(socket);
                    return;
                }
                Outcome outcome = server.handleRequest(line);
                if (outcome.flag) {
                    try {
                        WebAdminServer.writeLine(out, (String) outcome.payload);
                    } finally {
                        lifecycle.stop();
                    }
                    return;
                }
                WebAdminServer.writeLine(out, (String) outcome.payload);
            }
        } catch (IOException e) {
            // connection dropped
        } catch (Throwable t) {
            System.err.println("[DraveTix Web Gateway] admin connection failed: " + t);
        } finally {
            WebAdminServer.closeQuietly(socket);
        }
    }
}
