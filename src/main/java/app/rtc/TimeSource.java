package app.rtc;

/** Milliseconds on a monotonic clock. */
public interface TimeSource {
    long elapsedMillis();
}
