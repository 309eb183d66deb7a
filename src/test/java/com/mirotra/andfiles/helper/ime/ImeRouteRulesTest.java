package com.mirotra.andfiles.helper.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the IME bridge rests on: which handshakes are stale, and how broadcasts are spaced. */
public class ImeRouteRulesTest {
    @Test
    public void routeOfAnEarlierUserDisplayOrEpochIsStale() {
        ImeRouteSupervisor supervisor = new ImeRouteSupervisor("tok", 7L, true, true);
        ImeRouteStateMachine first = supervisor.updateDesiredRoute(0, 0);
        assertSame("same user and display keep the route", first, supervisor.updateDesiredRoute(0, 0));
        assertFalse(supervisor.isStale(first.key()));
        ImeRouteKey other = supervisor.updateDesiredRoute(10, 0).key();
        assertTrue("a new user starts a generation", supervisor.isStale(first.key()));
        assertEquals(first.key().generation + 1, other.generation);
        assertTrue(supervisor.isStale(new ImeRouteKey("tok", 8L, other.generation, 10, 0, true, true)));
        supervisor.stop();
        assertTrue(supervisor.isStale(other));
    }

    @Test
    public void periodicBroadcastsBackOffAndAnEventRestartsTheInterval() {
        ImeBroadcastBackoffCursor cursor = new ImeBroadcastBackoffCursor(1000, 4000, 2000);
        assertFalse(cursor.shouldSuppress(0));
        cursor.markBroadcast(0, "a", false);
        assertTrue(cursor.shouldSuppress(999));
        assertEquals(1000, cursor.nextEligibleBroadcastAtMs(0));
        cursor.markBroadcast(1000, "b", false);
        assertEquals(3000, cursor.nextAllowedBroadcastAtMs);
        cursor.markBroadcast(3000, "c", false);
        cursor.markBroadcast(7000, "d", false);
        assertEquals("capped at the maximum", 11000, cursor.nextAllowedBroadcastAtMs);
        cursor.markBroadcast(11000, "event", true);
        assertEquals(13000, cursor.nextAllowedBroadcastAtMs);
        cursor.markBroadcast(13000, "e", false);
        assertEquals(14000, cursor.nextAllowedBroadcastAtMs);
    }
}
