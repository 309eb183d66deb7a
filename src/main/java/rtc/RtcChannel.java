package rtc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import app.rtc.AgentLifecycle;

/** A data channel of the RTC sidecar, served by the web server as an accepted socket. */
public final class RtcChannel extends Socket {
    public final AgentLifecycle channel;

    public RtcChannel(AgentLifecycle channel) {
        this.channel = channel;
    }

    @Override
    public InputStream getInputStream() {
        return channel.input;
    }

    @Override
    public OutputStream getOutputStream() {
        return channel.output;
    }

    @Override
    public void setSoTimeout(int timeout) {
        channel.readTimeout = timeout;
    }

    @Override
    public void setTcpNoDelay(boolean on) {
    }

    /** No address: the panel is reached through the signaling server. */
    @Override
    public InetAddress getInetAddress() {
        return null;
    }

    @Override
    public void close() {
        channel.close();
    }
}
