package app.rtc;

import app.mirror.TerminalSessionHelper;
import app.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reassembles fragmented RTC messages.
 *
 * <p><b>Unordered</b> ({@code ordered = false}): buckets fragments by u32
 * {@code msgId} and completes once every fragment has arrived;
 * {@link #completed} remembers recently delivered or rejected ids so a late
 * duplicate fragment cannot start a phantom bucket.
 * {@link #expireStale()} runs at the top of every unordered {@link #accept};
 * there is no timer.
 *
 * <p><b>Reliable</b> ({@code ordered = true}): any duplicate or interleave
 * is a protocol violation, so instead of buckets we keep a single
 * in-progress message and enforce in-order arrival: {@code fragIdx} must
 * be the next expected index, and the FIRST fragment must carry the
 * expected {@code msgId}. Any gap or mismatch fails closed
 * ({@link ReassemblyException}). Reassembly enforces the same 8 MiB byte
 * ceiling ({@code OVERSIZE_MESSAGE}). No TTL, dedup or bucket eviction
 * applies on the reliable path.
 */
public final class Reassembler {
    public final LinkedHashMap buckets = new LinkedHashMap();
    /**
     * Maps a rejected msgId to the elapsedMillis at which it was marked. It is capped at
     * maxBuckets entries.
     */
    public final LinkedHashMap completed = new LinkedHashMap();
    public final boolean ordered;
    public final CallbackOptions codec;
    public final TimeSource clock;
    public final long ttlMillis;
    public final int maxBytes;
    public final int maxBuckets;

    /**
     * Null until the first unordered message completes; after that only ids newer than this one
     * are accepted.
     */
    public Long lastMsgId;
    /**
     * Sum of pendingBytes over live buckets. Completion and evict subtract a bucket's share.
     */
    public long totalBytes;
    public long evictedCount;

    // Reliable-mode state: the single in-progress message + the msgId
    // the first fragment of a new message must carry. Null when idle.
    public FrameAssembler inProgress;
    /**
     * Null until the first reliable message completes, so that first message may carry any msgId.
     */
    public Long nextMsgId;

    /**
     * @param ordered true for the reliable channel (strict in-order
     *        reassembly, any gap fails closed); false for the unreliable
     *        channel (TTL/dedup/eviction semantics)
     * @param logger receives eviction notices; may be null
     * @param clock time source; null uses the default
     */
    public Reassembler(boolean ordered, CallbackOptions logger, TimeSource clock) {
        this.ordered = ordered;
        this.codec = logger;
        this.clock = clock != null ? clock : new TerminalSessionHelper();
        // 500 ms TTL. The 8 MiB ceiling matches the sender-side limit in MessageFragmenter. At
        // most 64 live buckets.
        this.ttlMillis = 500L;
        this.maxBytes = 8388608;
        this.maxBuckets = 64;
    }

    /**
     * Feeds one fragment. Returns the assembled message once its last
     * fragment arrives; otherwise null.
     *
     * @throws ReassemblyException on a contract break (caller must
     *         close the session)
     */
    public byte[] accept(byte[] data) throws ReassemblyException {
        FragmentRequest req = ByteUtils.parseFragment(data.length, data);
        int payloadLen = req.length;
        long msgId = req.msgId;
        int fragIdx = req.fragIdx;
        int fragCount = req.fragCount;

        return ordered
                ? acceptOrdered(msgId, fragIdx, fragCount, payloadLen, req)
                : acceptUnordered(msgId, fragIdx, fragCount, payloadLen, req);
    }

    /** Reliable channel: enforce strict in-order, no-gap delivery. */
    private byte[] acceptOrdered(long msgId, int fragIdx, int fragCount,
                                 int payloadLen, FragmentRequest req)
            throws ReassemblyException {
        if (inProgress == null) {
            // Starting a new message: its first fragment must be index 0 and
            // carry the next expected msgId.
            if (fragIdx != 0) {
                throw new ReassemblyException(
                        "reliable channel lost fragments: msg "
                                + msgId + " resumed at fragIdx " + fragIdx,
                        "MISSING_FRAGMENT");
            }
            if (nextMsgId != null && msgId != nextMsgId) {
                throw new ReassemblyException(
                        "reliable channel lost a message: expected msgId "
                                + nextMsgId + ", got " + msgId,
                        "MISSING_MESSAGE");
            }
            long now = clock.elapsedMillis();
            inProgress = new FrameAssembler(fragCount, now);
            inProgress.msgId = msgId;
        }
        FrameAssembler acc = inProgress;
        // The in-progress message must be the one this fragment belongs to,
        // and fragments must arrive strictly sequentially with no gap.
        if (msgId != acc.msgId
                || fragCount != acc.maxFrames
                || fragIdx != acc.lastFrameIndex) {
            throw new ReassemblyException(
                    "reliable channel out of order: expected msg "
                            + acc.msgId + " frag " + acc.lastFrameIndex
                            + "/" + acc.maxFrames + ", got msg " + msgId
                            + " frag " + fragIdx + "/" + fragCount,
                    "MISSING_FRAGMENT");
        }
        // Raw, transparent concatenation — one unframed byte stream.
        acc.buffer.write(req.data, req.offset, payloadLen);
        acc.pendingBytes += payloadLen;
        acc.lastFrameIndex++;
        // Checked after the write, so the limit can be passed by at most one payload before the
        // throw. inProgress stays set after any throw, because the session is expected to close.
        if (acc.pendingBytes > maxBytes) {
            throw new ReassemblyException(
                    "reassembly exceeds MAX_REASSEMBLY_BYTES: " + acc.pendingBytes,
                    "OVERSIZE_MESSAGE");
        }
        // Completion resets to idle. The next message must carry msgId + 1, wrapping 4294967295 to
        // 0.
        if (acc.lastFrameIndex == fragCount) {
            inProgress = null;
            nextMsgId = (msgId + 1L) % 4294967296L;
            return acc.buffer.toByteArray();
        }
        return null;
    }

    /** Unreliable channel: TTL/dedup/byte-budget/eviction semantics. */
    private byte[] acceptUnordered(long msgId, int fragIdx, int fragCount,
                                   int payloadLen, FragmentRequest req)
            throws ReassemblyException {
        // Aging runs before the lookups, so a fragment cannot revive a bucket that has outlived
        // the TTL.
        expireStale();

        // Stale completed message (already delivered): drop early. On wrap,
        // a genuinely new msgId is numerically smaller, so isNewerSequence
        // lets it through instead of being dropped here forever.
        if (lastMsgId != null && !ByteUtils.isNewerSequence(msgId, lastMsgId)) return null;
        // Ids marked after a fragCount mismatch drop their stragglers until the mark expires.
        if (completed.containsKey(msgId)) return null;

        FrameAssembler bucket = (FrameAssembler) buckets.get(msgId);
        if (bucket == null) {
            // Insertion-order eviction: the first key is the oldest
            // bucket; evict until there is room for the new one.
            while (buckets.size() >= maxBuckets) {
                Object oldest = buckets.keySet().iterator().next();
                evict((Long) oldest, "bucket-limit");
            }
            long now = clock.elapsedMillis();
            bucket = new FrameAssembler(fragCount, now);
            buckets.put(msgId, bucket);
        }

        if (bucket.maxFrames != fragCount) {
            evict(msgId, "fragcount-mismatch");
            // Mark the msgId so a straggler of the corrupt stream can't
            // re-create the bucket.
            while (completed.size() >= maxBuckets) {
                completed.remove(completed.keySet().iterator().next());
            }
            completed.put(msgId, clock.elapsedMillis());
            return null;
        }
        // A duplicate index is dropped without counting, so arrivals counts distinct stored
        // indices.
        if (bucket.parts.containsKey(fragIdx)) return null;

        byte[] slice = new byte[payloadLen];
        System.arraycopy(req.data, req.offset, slice, 0, payloadLen);
        bucket.parts.put(fragIdx, slice);
        bucket.arrivals++;
        bucket.pendingBytes += payloadLen;
        totalBytes += payloadLen;

        // Both the one-message and the all-buckets total are capped, so 64 partial buckets cannot
        // together exceed 8 MiB.
        if (bucket.pendingBytes > maxBytes || totalBytes > maxBytes) {
            throw new ReassemblyException(
                    "reassembly exceeds MAX_REASSEMBLY_BYTES: bucket=" + bucket.pendingBytes
                            + " total=" + totalBytes, "OVERSIZE_MESSAGE");
        }
        if (bucket.arrivals != fragCount) return null;

        // The bucket is removed first, so the superseded sweep below cannot evict it and subtract
        // its bytes twice.
        buckets.remove(msgId);
        totalBytes -= bucket.pendingBytes;
        lastMsgId = msgId;

        // A completed message obsoletes its older peers. Iterate a copy
        // (we mutate inside).
        for (Object key : new ArrayList(buckets.keySet())) {
            Long tag = (Long) key;
            // Older buckets can no longer deliver past lastMsgId, so their bytes are freed now.
            if (ByteUtils.isNewerSequence(msgId, tag)) evict(tag, "superseded");
        }

        // Keep only remembered ids newer than the completed one.
        for (Object key : new ArrayList(completed.keySet())) {
            if (!ByteUtils.isNewerSequence((Long) key, msgId)) completed.remove(key);
        }

        // One contiguous body from ordered fragments.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bucket.pendingBytes);
        for (int part = 0; part < fragCount; part++) {
            byte[] value = (byte[]) bucket.parts.get(part);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    /**
     * Unknown ids are a no-op, so evictedCount counts only real removals. The notice needs both
     * the logger and the host's listener to be present.
     */
    public void evict(Long msgId, String reason) {
        FrameAssembler bucket = (FrameAssembler) buckets.remove(msgId);
        if (bucket == null) return;
        totalBytes -= bucket.pendingBytes;
        evictedCount++;
        if (codec != null) {
            ReassemblyListener listener = ((ChannelHost) codec.owner).evictionListener;
            if (listener != null) {
                listener.onBucketEvicted(reason);
            }
        }
    }

    public void expireStale() {
        if (ordered) return; // ordered path has no TTL (no buckets to age)
        long now = clock.elapsedMillis();
        // The iteration runs over a copy of the entries because evict removes from buckets during
        // the loop.
        for (Object key : new ArrayList(buckets.entrySet())) {
            Map.Entry entry = (Map.Entry) key;
            FrameAssembler bucket = (FrameAssembler) entry.getValue();
            if (now - bucket.createdAt > ttlMillis) {
                evict((Long) entry.getKey(), "ttl");
            }
        }
        for (Object key : new ArrayList(completed.entrySet())) {
            Map.Entry entry = (Map.Entry) key;
            // A remembered id blocks stragglers for only about ttlMillis (500 ms).
            if (now - ((Long) entry.getValue()) > ttlMillis) {
                completed.remove(entry.getKey());
            }
        }
    }

}
