package app.rtc;

/** The owner a reassembler reports to: who hears about evicted buckets. */
public class ChannelHost {
    public volatile ReassemblyListener evictionListener;
}
