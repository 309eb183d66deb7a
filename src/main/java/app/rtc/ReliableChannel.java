/*
 * Wraps one data channel as its observer, turning inbound messages into listener calls and
 * outbound payloads into gated frames. Binary input is reassembled by protocol under lock, and for
 * unreliable configs this also arms a shared 501 ms ack timer. Sends are gated by window: reliable
 * configs block before each frame in awaitDrain, while unreliable ones drop payloads once the
 * watermark is hit. Buffered-amount and state callbacks keep window current and close it when the
 * channel closes.
 */
package app.rtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.webrtc.DataChannel;

import app.task.DeferredTask;
import app.task.NamedThreadFactory;

public final class ReliableChannel implements DataChannel.Observer {

    public volatile ChannelListener listener;
    public final ChannelSpec config;
    public final DataChannel channel;
    public final BufferWindow window;
    public final BindingTask protocol;
    public final EventListener fragmenter = new EventListener();
    public final Object lock = new Object();
    public volatile boolean opened;
    public volatile boolean closed;
    /**
     * ackTimer and timerGeneration are guarded by lock. The generation is handed to each
     * DeferredTask and bumped on cancel, so a cancelled task's number differs from the current
     * one.
     */
    public ScheduledFuture ackTimer;
    public long timerGeneration;

    /**
     * Shared by all channels: one thread that exits after 30 s idle, with cancelled tasks removed
     * from the queue at once.
     */
    public static final ScheduledThreadPoolExecutor timer;
    static {
        ScheduledThreadPoolExecutor s =
                new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(16));
        s.setKeepAliveTime(30, TimeUnit.SECONDS);
        s.allowCoreThreadTimeOut(true);
        s.setRemoveOnCancelPolicy(true);
        timer = s;
    }

    public ReliableChannel(ChannelSpec config, DataChannel channel) {
        this.config = config;
        this.channel = channel;
        // The watermark comes from the label via limitFor: for example, 1048576 for "ctrl" and
        // 524288 for an unknown label.
        int highWater = BufferWindow.limitFor(config.label);
        this.window = new BufferWindow(highWater);
        this.protocol = new BindingTask(config.reliable, new CallbackOptions(this), null);
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        try {
            window.updatePending(channel.bufferedAmount());
        } catch (Throwable ignored) {
        }
    }

    public void notifyError(String code, String message) {
        ChannelListener l = listener;
        if (l != null) {
            l.onError(code, message);
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        if (closed) {
            return;
        }
        ChannelListener l = listener;
        if (l == null) {
            return;
        }
        ByteBuffer data = buffer.data;
        int size = data.remaining();
        // Binary frames are capped at 16384 bytes and text at 8388608. For example, a 20000-byte
        // binary frame is reported as OVERSIZE_FRAGMENT and dropped.
        int limit = buffer.binary
                ? 16384
                : 8388608;
        if (size > limit) {
            notifyError(
                    buffer.binary ? "OVERSIZE_FRAGMENT" : "OVERSIZE_TEXT",
                    "inbound "
                            + (buffer.binary ? "binary" : "text")
                            + " message of "
                            + size
                            + " bytes exceeds "
                            + limit);
            return;
        }
        byte[] bytes = new byte[size];
        data.get(bytes);
        // The catch also covers exceptions thrown by the listener, which surface as PROTO errors
        // through onError.
        try {
            if (!buffer.binary) {
                l.onText(new String(bytes, StandardCharsets.UTF_8));
                return;
            }
            byte[] message;
            synchronized (lock) {
                // reassemble returns null until a whole message has arrived, so onBinary fires
                // only for complete messages.
                message = protocol.reassemble(bytes);
                scheduleAck();
            }
            if (message != null) {
                l.onBinary(message);
            }
        } catch (ProtocolException e) {
            notifyError(e.code, e.getMessage());
        } catch (Throwable t) {
            notifyError("PROTO", String.valueOf(t));
        }
    }

    /**
     * Called under lock. Does nothing for reliable configs or once closed. With no pending acks or
     * nacks it cancels any timer. Otherwise the first pending entry arms one 501 ms timer that
     * later entries share.
     */
    public void scheduleAck() {
        if (config.reliable || closed) {
            return;
        }
        if (protocol.pendingAcks.size() == 0 && protocol.pendingNacks.size() == 0) {
            if (ackTimer != null) {
                timerGeneration++;
                ackTimer.cancel(false);
                ackTimer = null;
            }
            return;
        }
        if (ackTimer != null) {
            return;
        }
        long generation = ++timerGeneration;
        ackTimer = timer.schedule(
                new DeferredTask(this, generation, 4), 501, TimeUnit.MILLISECONDS);
    }

    public void send(byte[] payload, boolean binary, boolean reliable) {
        boolean canSend;
        try {
            canSend = !closed && channel.state() == DataChannel.State.OPEN;
        } catch (Throwable t) {
            canSend = false;
        }
        if (!canSend) {
            return;
        }
        // Bit 0 of byte 18 marks a frame that is sent even while the window is full.
        boolean isLoss = binary && payload != null && payload.length >= 19
                && (payload[18] & 1) != 0;
        // Unreliable text sent with reliable false skips this gate. A flagged frame clears
        // drainPending and always goes out. While drainPending is set, everything else is dropped.
        // At or above highWater the payload is dropped, and a binary one sets drainPending. With
        // highWater 524288 and 600000 pending, a binary send is dropped, and later ones stay
        // dropped until the level falls to 131072 or a flagged frame arrives.
        if (!config.reliable && (binary || reliable)) {
            boolean forceBinary;
            boolean notifyStall = false;
            synchronized (window.lock) {
                if (isLoss) {
                    window.drainPending = false;
                    forceBinary = true;
                } else if (window.drainPending) {
                    forceBinary = false;
                } else if (window.pending >= window.highWater) {
                    if (binary) {
                        window.drainPending = true;
                        notifyStall = window.listener != null;
                    }
                    forceBinary = false;
                } else {
                    forceBinary = true;
                }
            }
            // The keepalive is sent after leaving window.lock, through the owner of the window's
            // listener.
            if (notifyStall) {
                CallbackOptions stallListener = window.listener;
                if (stallListener != null) {
                    ((BackpressureHandler) stallListener.owner).sendKeepalive();
                }
            }
            if (!forceBinary) {
                return;
            }
        }
        try {
            boolean desiredDrainPending = isLoss || !binary && !reliable;
            List frames = fragmenter.fragment(payload);
            for (Iterator it = frames.iterator(); it.hasNext(); ) {
                if (config.reliable) {
                    try {
                        // Reliable configs block before each frame. After 15000 ms without a new
                        // low, the rest of the payload is abandoned with BACKPRESSURE_STALL.
                        if (!window.awaitDrain(null)) {
                            notifyError(
                                    "BACKPRESSURE_STALL",
                                    "bufferedAmount stayed above the high watermark for "
                                            + BufferWindow.DRAIN_TIMEOUT_MS + "ms");
                            return;
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else if (!desiredDrainPending && window.pending >= window.highWater) {
                    return;
                }
                if (!sendFrame((byte[]) it.next(), true)) {
                    return;
                }
            }
        } catch (ProtocolException e) {
            notifyError(e.code, e.getMessage());
        }
    }

    /**
     * Refreshes the window right after each send, so the next frame's watermark check sees the new
     * level. A thrown send is reported as SEND_FAILED and returns false.
     */
    public boolean sendFrame(byte[] frame, boolean binary) {
        DataChannel ch = channel;
        try {
            boolean ok = ch.send(new DataChannel.Buffer(ByteBuffer.wrap(frame), binary));
            window.updatePending(ch.bufferedAmount());
            return ok;
        } catch (Throwable t) {
            notifyError("SEND_FAILED", String.valueOf(t));
            return false;
        }
    }

    @Override
    public void onStateChange() {
        try {
            if (channel.state() == DataChannel.State.OPEN) {
                if (!opened) {
                    opened = true;
                }
            } else if (channel.state() == DataChannel.State.CLOSED) {
                // Closing the window first releases any sender blocked in awaitDrain. The listener
                // then hears onClosed only if closed is not already set.
                window.close();
                ChannelListener l = listener;
                if (l != null && !closed) {
                    l.onClosed();
                }
            }
        } catch (Throwable t) {
            notifyError("STATE", String.valueOf(t));
        }
    }
}
