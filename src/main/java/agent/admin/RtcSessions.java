package agent.admin;

import java.util.concurrent.atomic.AtomicInteger;

/** Count of live RTC sessions, reported by agent:status. */
public abstract class RtcSessions {
    public static final AtomicInteger active = new AtomicInteger();
}
