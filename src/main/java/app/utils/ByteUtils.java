package app.utils;

import app.rtc.FragmentRequest;
import app.rtc.ReassemblyException;

/**
 * The RTC fragment header, 8 bytes big-endian before each payload: u16 fragIdx, u16 fragCount,
 * u32 msgId. A fragment is at most 16384 bytes and a message at most 8 MiB (513 fragments).
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    public static void writeHeader(int fragIdx, int fragCount, long msgId, byte[] frame) {
        frame[0] = (byte) (fragIdx >>> 8);
        frame[1] = (byte) fragIdx;
        frame[2] = (byte) (fragCount >>> 8);
        frame[3] = (byte) fragCount;
        frame[4] = (byte) (msgId >>> 24);
        frame[5] = (byte) (msgId >>> 16);
        frame[6] = (byte) (msgId >>> 8);
        frame[7] = (byte) msgId;
    }

    /** Checks one fragment's header against its length; the payload stays in {@code data} from offset 8. */
    public static FragmentRequest parseFragment(int length, byte[] data) throws ReassemblyException {
        if (length < 8) {
            throw new ReassemblyException("fragment of " + length + " bytes is shorter than its header", "SHORT_FRAGMENT");
        }
        if (length > 16384) {
            throw new ReassemblyException("fragment of " + length + " bytes exceeds 16384", "OVERSIZE_FRAGMENT");
        }
        int fragIdx = ((data[0] & 255) << 8) | (data[1] & 255);
        int fragCount = ((data[2] & 255) << 8) | (data[3] & 255);
        long msgId = ((data[4] & 255L) << 24) | ((data[5] & 255L) << 16) | ((data[6] & 255L) << 8) | (data[7] & 255L);
        // 8 MiB in payloads of 16376 bytes needs at most 513 fragments.
        if (fragCount > (8388608 + 16375) / 16376) {
            throw new ReassemblyException("fragCount " + fragCount + " exceeds MAX_REASSEMBLY_BYTES", "OVERSIZE_MESSAGE");
        }
        // Only a one-fragment message may be empty.
        if (fragCount == 0 || fragIdx >= fragCount || (length == 8 && fragCount > 1)) {
            throw new ReassemblyException("bad fragment " + fragIdx + "/" + fragCount + " of " + length + " bytes", "BAD_FRAGMENT");
        }
        return new FragmentRequest(data, 8, length - 8, msgId, fragIdx, fragCount);
    }

    /** u32 serial-number order: {@code a} is newer than {@code b} when it is less than 2^31 ahead. */
    public static boolean isNewerSequence(long a, long b) {
        long delta = (a - b) & 0xffffffffL;
        return delta != 0 && delta < 0x80000000L;
    }
}
