package app.mirror;

import android.os.SystemClock;

import app.rtc.TimeSource;

/**
 * Log backend of an error throttle; the throttle's callers print themselves. Also the RTC
 * reassembler's default clock (elapsed realtime).
 */
public final class TerminalSessionHelper implements TimeSource {
    @Override
    public long elapsedMillis() {
        return SystemClock.elapsedRealtime();
    }
}
