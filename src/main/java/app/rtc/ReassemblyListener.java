package app.rtc;

/** Hears why an unfinished message was dropped (ttl, bucket-limit, fragcount-mismatch, superseded). */
public interface ReassemblyListener {
    void onBucketEvicted(String reason);
}
