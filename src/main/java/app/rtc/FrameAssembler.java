package app.rtc;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * One message being reassembled. Ordered: {@code msgId}, {@code lastFrameIndex} the next expected
 * fragment, {@code buffer} the bytes so far. Unordered: {@code parts} by index, {@code arrivals},
 * and {@code createdAt} the time the bucket was opened.
 */
public final class FrameAssembler {
    public final int maxFrames;
    public final long createdAt;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final HashMap parts = new HashMap();
    public long msgId;
    public int lastFrameIndex;
    public int pendingBytes;
    public int arrivals;

    public FrameAssembler(int fragCount, long createdAt) {
        this.maxFrames = fragCount;
        this.createdAt = createdAt;
    }
}
