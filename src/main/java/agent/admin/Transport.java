package agent.admin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.net.ssl.SSLSocket;

import app.rtc.AgentLifecycle;

/**
 * One accepted TLS connection of the agent's desktop-client server, with its streams; or one RTC
 * data channel of a peer (socket null), whose DTLS the peer's signaling already bound.
 */
public final class Transport implements Closeable {
    public final SSLSocket socket;
    public final AgentLifecycle channel;
    public final InputStream inputStream;
    public final OutputStream outputStream;

    public Transport(SSLSocket socket) throws IOException {
        this.socket = socket;
        this.channel = null;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
    }

    public Transport(AgentLifecycle channel) {
        this.socket = null;
        this.channel = channel;
        this.inputStream = channel.input;
        this.outputStream = channel.output;
    }

    public void handshake() throws IOException {
        if (socket != null) socket.startHandshake();
    }

    public void setReadTimeout(int timeoutMs) throws IOException {
        if (socket == null) {
            channel.readTimeout = timeoutMs;
            return;
        }
        socket.setSoTimeout(timeoutMs);
    }

    /** The peer's host address, the key of the per-address login lockout (an RTC peer's id). */
    public String getRemoteAddress() {
        if (socket == null) return "rtc:" + channel.peerId;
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
        if (socket == null) {
            channel.close();
            return;
        }
        socket.close();
    }
}
