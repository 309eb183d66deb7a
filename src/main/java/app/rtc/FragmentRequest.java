package app.rtc;

/** One parsed RTC fragment: its payload is {@code data[offset, offset + length)}. */
public final class FragmentRequest {
    public final byte[] data;
    public final int offset;
    public final int length;
    public final long msgId;
    public final int fragIdx;
    public final int fragCount;

    public FragmentRequest(byte[] data, int offset, int length, long msgId, int fragIdx, int fragCount) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.msgId = msgId;
        this.fragIdx = fragIdx;
        this.fragCount = fragCount;
    }
}
