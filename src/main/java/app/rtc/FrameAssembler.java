package app.rtc;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * One message being reassembled. Ordered: {@code lastUpdate} is its msgId, {@code lastFrameIndex}
 * the next expected fragment, {@code buffer} the bytes so far. Unordered: {@code parts} by index,
 * {@code arrivals}, and {@code maxBytes} the time the bucket was opened.
 */
public final class FrameAssembler {
    public final int maxFrames;
    public final long maxBytes;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final HashMap parts = new HashMap();
    public long lastUpdate;
    public int lastFrameIndex;
    public int pendingBytes;
    public int arrivals;

    public FrameAssembler(int fragCount, long createdAt) {
        this.maxFrames = fragCount;
        this.maxBytes = createdAt;
    }
}
