package app.rtc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.DataChannel;

/**
 * One data channel of a PeerEndpoint as a connection: the negotiated ctrl channel, or an "amdp"
 * channel that carries the agent protocol as a byte stream (AttestationKey →
 * DeviceAgentMain.startRtcConnection → ConnectionHandler). Inbound messages queue for the input
 * stream; writes go out as binary messages of at most 16384 bytes, each waiting while the
 * channel's BufferWindow is above its high mark.
 */
public final class AgentLifecycle implements DataChannel.Observer {
    public static final int MAX_MESSAGE = 16384;
    static final byte[] END = new byte[0];

    public final PeerEndpoint owner;
    public final String peerId;
    public final Object channelLock = new Object();
    public final AtomicReference<DataChannel> channelRef;
    public final BufferWindow window;
    public final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
    public final Object writeLock = new Object();
    /** The read timeout of the input stream in ms; 0 waits without a limit. */
    public volatile int readTimeout;
    public byte[] current;
    public int position;

    public final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return receive(buffer, offset, length);
        }
    };

    public final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            send(buffer, offset, length);
        }
    };

    public AgentLifecycle(PeerEndpoint owner, DataChannel channel, String peerId, int maxBufferedAmount) {
        this.owner = owner;
        this.channelRef = new AtomicReference<>(channel);
        this.peerId = peerId;
        this.window = new BufferWindow(maxBufferedAmount);
    }

    public synchronized int receive(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        while (current == null || position >= current.length) {
            // The end marker stays current, so every later read sees the end too.
            if (current == END) {
                return -1;
            }
            int timeout = readTimeout;
            byte[] next;
            try {
                next = timeout > 0 ? inbound.poll(timeout, TimeUnit.MILLISECONDS) : inbound.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("rtc channel read interrupted");
            }
            if (next == null) {
                throw new SocketTimeoutException("rtc channel read timed out");
            }
            current = next;
            position = 0;
        }
        int n = Math.min(length, current.length - position);
        System.arraycopy(current, position, buffer, offset, n);
        position += n;
        return n;
    }

    public void send(byte[] buffer, int offset, int length) throws IOException {
        synchronized (writeLock) {
            while (length > 0) {
                int n = Math.min(length, MAX_MESSAGE);
                try {
                    if (!window.awaitDrain(new CallbackOptions(this))) {
                        throw new IOException("bufferedAmount stayed above the high watermark for "
                                + BufferWindow.DRAIN_TIMEOUT_MS + "ms");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("rtc channel write interrupted");
                }
                if (!sendFrame(Arrays.copyOfRange(buffer, offset, offset + n))) {
                    throw new IOException("rtc channel closed");
                }
                offset += n;
                length -= n;
            }
        }
    }

    /** Sends one binary message; false once the channel is closed or refuses it. */
    public boolean sendFrame(byte[] frame) {
        long buffered;
        synchronized (channelLock) {
            DataChannel ch = channelRef.get();
            if (ch == null || !ch.send(new DataChannel.Buffer(ByteBuffer.wrap(frame), true))) {
                return false;
            }
            buffered = ch.bufferedAmount();
        }
        window.updatePending(buffered);
        return true;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        long buffered;
        synchronized (channelLock) {
            DataChannel ch = channelRef.get();
            if (ch == null) {
                return;
            }
            buffered = ch.bufferedAmount();
        }
        window.updatePending(buffered);
    }

    @Override
    public void onStateChange() {
        DataChannel ch = channelRef.get();
        if (ch != null && ch.state() == DataChannel.State.CLOSED) {
            // Ends the stream and wakes a blocked writer; the channel itself is released by close(),
            // off WebRTC's callback thread (the connection closes its transport when its stream ends).
            window.close();
            inbound.offer(END);
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        if (owner != null && owner.ctrlChannel == this) {
            // The ctrl channel carries the endpoint's own frames; a disconnect ends the endpoint.
            if (Arrays.equals(bytes, PeerEndpoint.DISCONNECT_FRAME)) {
                owner.onDisconnected();
            }
            return;
        }
        inbound.offer(bytes);
    }

    /** Runs once: ends the input stream, wakes a blocked writer and closes the channel. */
    public void close() {
        DataChannel ch;
        synchronized (channelLock) {
            ch = channelRef.getAndSet(null);
        }
        if (ch == null) {
            return;
        }
        window.close();
        inbound.offer(END);
        if (owner != null) {
            synchronized (owner.lock) {
                owner.amdpChannels.remove(this);
            }
        }
        ch.unregisterObserver();
        ch.close();
        ch.dispose();
    }
}
