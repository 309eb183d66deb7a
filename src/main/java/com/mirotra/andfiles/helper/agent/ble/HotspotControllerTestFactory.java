/*
 * Builds HotspotController instances for tests on virtual time, so timeouts and 200 ms polls run
 * only when a test advances the clock. create wires one VirtualPoster as both the Poster and the
 * Clock and returns it with the controller, so the test can drain or advance it.
 */
package com.mirotra.andfiles.helper.agent.ble;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class HotspotControllerTestFactory {

    private HotspotControllerTestFactory() {
    }

    public static Built create(HotspotEnvironment env,
                               HotspotLeaseStore lease) {
        return create(env, lease, true);
    }

    public static Built create(HotspotEnvironment env,
                               HotspotLeaseStore lease,
                               boolean tetheringAvailable) {
        VirtualPoster poster = new VirtualPoster();
        HotspotController controller = new HotspotController(
                env, lease, poster, poster.clock(), tetheringAvailable);
        return new Built(controller, poster);
    }

    /**
     * The fourth constructor argument is a lambda that always returns false.
     */
    public static HotspotLeaseStore createWithFailingOwnershipClear(File leaseFile,
                                                                    byte[] leaseKey,
                                                                    long bootId) {
        return new HotspotLeaseStore(leaseFile, leaseKey, bootId, () -> false);
    }

    public static final class Built {
        public final HotspotController controller;
        public final VirtualPoster poster;

        Built(HotspotController controller, VirtualPoster poster) {
            this.controller = controller;
            this.poster = poster;
        }
    }

    /**
     * Single-threaded scheduler: posted work sits in a list with a due time and runs only inside
     * advance or drain.
     */
    public static final class VirtualPoster implements HotspotController.Poster {
        private long now;
        private final List<Delayed> delayed = new ArrayList<>();

        HotspotController.Clock clock() {
            return () -> now;
        }

        @Override
        public void post(Runnable action) {
            delayed.add(new Delayed(action, now));
        }

        @Override
        public void postDelayed(Runnable action, long delayMs) {
            // Negative delays are clamped to zero, so such work runs on the next drain.
            delayed.add(new Delayed(action, now + Math.max(0L, delayMs)));
        }

        public void drain() {
            advance(0L);
        }

        /**
         * Matches by identity and removes every queued copy of the action.
         */
        @Override
        public void removePending(Runnable action) {
            Iterator<Delayed> it = delayed.iterator();
            while (it.hasNext()) {
                if (it.next().action == action) {
                    it.remove();
                }
            }
        }

        /**
         * Repeatedly runs the earliest task due by the target, including tasks queued while
         * running; ties go to the one queued first. Example: with a tick due at 200 and the
         * timeout at 35000, advance(1000) runs ticks at 200, 400, 600, 800 and 1000 as each
         * reposts itself, then leaves now at 1000.
         */
        public void advance(long millis) {
            long target = now + millis;
            while (true) {
                Delayed next = null;
                for (Delayed candidate : delayed) {
                    if (candidate.dueAt <= target && (next == null || candidate.dueAt < next.dueAt)) {
                        next = candidate;
                    }
                }
                if (next == null) break;
                delayed.remove(next);
                now = Math.max(now, next.dueAt);
                next.action.run();
            }
            now = Math.max(now, target);
        }

        public int pendingCount() {
            return delayed.size();
        }

        private static final class Delayed {
            final Runnable action;
            final long dueAt;

            Delayed(Runnable action, long dueAt) {
                this.action = action;
                this.dueAt = dueAt;
            }
        }
    }
}
