package app.rtc;

import app.utils.ByteUtils;

import java.util.ArrayList;

/**
 * Splits an outgoing message into RTC fragments of at most 16376 payload
 * bytes, each behind an 8-byte header. A message that needs only
 * one fragment still gets the header ({@code fragCount=1}).
 *
 * <p>Every call takes the next u32 {@code msgId}, which wraps at
 * {@code 2^32}. An empty or null body produces one zero-length fragment
 * so an empty message still delivers its header.
 */
public final class MessageFragmenter {
    public long nextMessageId;

    /** Starts the id sequence at 0. */
    public MessageFragmenter() {
        this(0L);
    }

    /** Starts the id sequence at {@code startMessageId} (truncated to 32 bits). */
    public MessageFragmenter(long startMessageId) {
        this.nextMessageId = startMessageId & 0xffffffffL;
    }

    /**
     * Splits {@code message} into fully framed fragment arrays
     * (8-byte header + payload each).
     *
     * @param message the message body; if null, an empty message
     * @throws ReassemblyException OVERSIZE_MESSAGE if the body exceeds the
     *         reassembly limit or more than u16 fragments would be required
     */
    public ArrayList<byte[]> fragment(byte[] message) throws ReassemblyException {
        byte[] body = message != null ? message : new byte[0];
        // Refuse up front what the receiver could never reassemble.
        if (body.length > 8388608) {
            throw new ReassemblyException(
                    "message exceeds MAX_REASSEMBLY_BYTES: " + body.length,
                    "OVERSIZE_MESSAGE");
        }
        int maxPayload = 16376;
        // Rounds up: a 40000-byte body needs (40000 + 16375) / 16376 = 3 fragments of 16376, 16376
        // and 7248 bytes. The max keeps an empty body at one fragment.
        int fragCount = Math.max(1, (body.length + maxPayload - 1) / maxPayload);
        if (fragCount > 65535) {
            throw new ReassemblyException(
                    "fragCount " + fragCount + " exceeds u16",
                    "OVERSIZE_MESSAGE");
        }
        // The id is taken only after both size checks pass, so a rejected message consumes no id.
        long msgId = nextMessageId;
        // Wraps at 2^32: 4294967295 is followed by 0.
        nextMessageId = (nextMessageId + 1) % 4294967296L;
        ArrayList out = new ArrayList(fragCount);
        for (int idx = 0; idx < fragCount; idx++) {
            int offset = idx * maxPayload;
            // Only the last fragment is shorter. For an empty body both offset and length are 0.
            int length = Math.min(maxPayload, body.length - offset);
            // Each frame is at most 16376 + 8 = 16384 bytes.
            byte[] frame = new byte[length + 8];
            ByteUtils.writeHeader(idx, fragCount, msgId, frame);
            System.arraycopy(body, offset, frame, 8, length);
            out.add(frame);
        }
        return out;
    }
}
