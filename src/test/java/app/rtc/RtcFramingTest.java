package app.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Random;

import org.junit.Test;

import app.utils.ByteUtils;

/**
 * The data channels' framing, as the agent's peer sends and receives it: MessageFragmenter splits,
 * Reassembler joins (ordered for the reliable channel, bucketed for the unreliable one). WebRTC's
 * native library is Android's alone, so the channel itself is not run here.
 */
public class RtcFramingTest {
    private final long[] now = {1_000L};

    @Test
    public void aMessageSplitIntoFragmentsIsReassembledOnBothChannels() throws Exception {
        byte[] message = new byte[40_000];
        new Random(1).nextBytes(message);
        MessageFragmenter sender = new MessageFragmenter(0xFFFFFFFFL);
        List<byte[]> first = sender.fragment(message);
        assertEquals(3, first.size());
        assertEquals(16384, first.get(0).length);

        Reassembler ordered = new Reassembler(true, null, () -> now[0]);
        assertNull(ordered.accept(first.get(0)));
        assertNull(ordered.accept(first.get(1)));
        assertArrayEquals(message, ordered.accept(first.get(2)));

        // The unordered channel takes fragments in any order; the msgId wraps from 2^32-1 to 0.
        Reassembler unordered = new Reassembler(false, null, () -> now[0]);
        List<byte[]> second = sender.fragment(message);
        assertNull(unordered.accept(first.get(2)));
        assertNull(unordered.accept(first.get(0)));
        assertArrayEquals(message, unordered.accept(first.get(1)));
        assertNull(unordered.accept(second.get(1)));
        assertNull(unordered.accept(second.get(0)));
        assertArrayEquals(message, unordered.accept(second.get(2)));
        assertEquals(0, unordered.buckets.size());
        assertNull("a late duplicate of a delivered message", unordered.accept(first.get(0)));
    }

    @Test
    public void theReliableChannelFailsClosedOnAGap() throws Exception {
        MessageFragmenter sender = new MessageFragmenter();
        List<byte[]> one = sender.fragment(new byte[20_000]);
        List<byte[]> two = sender.fragment(new byte[10]);
        Reassembler ordered = new Reassembler(true, null, () -> now[0]);
        ordered.accept(one.get(0));
        expect("MISSING_FRAGMENT", () -> ordered.accept(two.get(0)));
        Reassembler fresh = new Reassembler(true, null, () -> now[0]);
        fresh.accept((byte[]) sender.fragment(new byte[1]).get(0));
        sender.fragment(new byte[1]); // a whole message lost
        expect("MISSING_MESSAGE", () -> fresh.accept((byte[]) sender.fragment(new byte[1]).get(0)));
    }

    @Test
    public void unfinishedBucketsAgeOutAndAreCapped() throws Exception {
        Reassembler unordered = new Reassembler(false, null, () -> now[0]);
        ChannelHost host = new ChannelHost();
        StringBuilder evicted = new StringBuilder();
        host.evictionListener = evicted::append;
        Reassembler reporting = new Reassembler(false, new CallbackOptions(host), () -> now[0]);
        unordered.accept((byte[]) new MessageFragmenter().fragment(new byte[50_000]).get(0));
        now[0] += 500;
        unordered.expireStale();
        assertEquals(1, unordered.buckets.size());
        now[0] += 1;
        unordered.expireStale();
        assertEquals(0, unordered.buckets.size());
        assertEquals(0, unordered.totalBytes);

        for (int id = 0; id < 100; id++) {
            byte[] fragment = new byte[12];
            ByteUtils.writeHeader(0, 513, id, fragment);
            assertNull(reporting.accept(fragment));
        }
        assertEquals(64, reporting.buckets.size());
        assertEquals(36, reporting.evictedCount);
        assertEquals("bucket-limit".repeat(36), evicted.toString());
    }

    @Test
    public void lyingHeadersAreRejected() {
        expect("SHORT_FRAGMENT", () -> ByteUtils.parseFragment(4, new byte[4]));
        expect("BAD_FRAGMENT", () -> ByteUtils.parseFragment(8, new byte[8]));
        byte[] header = new byte[8];
        ByteUtils.writeHeader(0, 0xffff, 0, header);
        expect("OVERSIZE_MESSAGE", () -> ByteUtils.parseFragment(8, header));
        byte[] oversized = new byte[16385];
        ByteUtils.writeHeader(0, 1, 0, oversized);
        expect("OVERSIZE_FRAGMENT", () -> ByteUtils.parseFragment(oversized.length, oversized));
        expect("OVERSIZE_MESSAGE", () -> new MessageFragmenter().fragment(new byte[8388609]));
    }

    interface Step {
        Object run() throws ReassemblyException;
    }

    private static void expect(String code, Step step) {
        try {
            step.run();
        } catch (ReassemblyException e) {
            assertEquals(code, e.code);
            return;
        }
        fail("expected " + code);
    }
}
