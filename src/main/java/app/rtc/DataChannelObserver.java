package app.rtc;

import com.mirotra.andfiles.helper.agent.web.rtc.RtcLoadProbe;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.DataChannel;

/**
 * Observes a data channel opened by the peer: records open, every
 * received message with a byte-pattern integrity check, and optionally
 * echoes each message back.
 */
public final class DataChannelObserver implements DataChannel.Observer {
    public final String label;
    public final DataChannel channel;
    public final boolean echo;
    public final CountDownLatch openLatch = new CountDownLatch(1);
    public final CountDownLatch messageLatch = new CountDownLatch(1);
    public final AtomicInteger receivedBytes = new AtomicInteger();
    public volatile String integrityStatus = "none";

    public DataChannelObserver(String label, DataChannel channel, boolean echo) {
        this.label = label;
        this.channel = channel;
        this.echo = echo;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public void onStateChange() {
        if (channel.state() == DataChannel.State.OPEN) {
            openLatch.countDown();
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data;
        // Copies from the buffer's current position; the get advances that position.
        int length = data.remaining();
        byte[] bytes = new byte[length];
        data.get(bytes);
        // The probe pattern is 4096 bytes with bytes[i] == (byte) i. A match
        // proves the frame crossed the wire byte-faithful.
        boolean ok = length == 4096;
        for (int i = 0; ok && i < length; i++) {
            ok = (bytes[i] == (byte) (i & 0xFF));
        }
        integrityStatus = ok ? "match" : "mismatch";
        receivedBytes.addAndGet(length);
        RtcLoadProbe.log("c.rx." + label, length + "B binary=" + buffer.binary
                + " integrity=" + integrityStatus);
        if (echo) {
            // Echoes the copied bytes, always flagged binary. The original buffer has already been
            // consumed by the get.
            channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), true));
        }
        // The latch starts at 1, so only the first message releases waiters, and that happens
        // after any echo.
        messageLatch.countDown();
    }
}
