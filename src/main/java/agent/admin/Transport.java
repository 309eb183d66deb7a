package agent.admin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.net.ssl.SSLSocket;

/** One accepted TLS connection of the agent's desktop-client server, with its streams. */
public final class Transport implements Closeable {
    public final SSLSocket socket;
    public final InputStream inputStream;
    public final OutputStream outputStream;

    public Transport(SSLSocket socket) throws IOException {
        this.socket = socket;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
    }

    public void handshake() throws IOException {
        socket.startHandshake();
    }

    public void setReadTimeout(int timeoutMs) throws IOException {
        socket.setSoTimeout(timeoutMs);
    }

    /** The peer's host address, the key of the per-address login lockout. */
    public String getRemoteAddress() {
        InetAddress address = socket.getInetAddress();
        return address == null ? "" : address.getHostAddress();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
