package token;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Kind 24: the pool of one-time pairing tickets (40 bits, valid 300 s, redeemable once) with a
 * per-source failure backoff that starts at 2 s, doubles per failure and is capped at 120 s.
 */
public final class TokenPool {
    public static final long TICKET_TTL_MS = 300_000L;
    public static final long BACKOFF_START_MS = 2_000L;
    public static final long BACKOFF_CAP_MS = 120_000L;

    public final int kind;
    public final SecureRandom random = new SecureRandom();
    /** Outstanding ticket -> the time it was signed. */
    public final HashMap<Long, Long> tickets = new HashMap<>();
    /** Source -> {failure count, locked until}. */
    public final HashMap<String, long[]> failures = new HashMap<>();

    public TokenPool(int kind) {
        this.kind = kind;
    }

    public synchronized long sign(long now) {
        prune(now);
        long ticket;
        do {
            ticket = random.nextLong() & ((1L << 40) - 1);
        } while (tickets.containsKey(ticket));
        tickets.put(ticket, now);
        return ticket;
    }

    /** The name the web admin server ({@code ticket.sign}) signs a ticket under. */
    public long issueTicket(long now) {
        return sign(now);
    }

    public synchronized boolean isOutstanding(long ticket, long now) {
        Long signedAt = tickets.get(ticket);
        return signedAt != null && now - signedAt >= 0 && now - signedAt <= TICKET_TTL_MS;
    }

    /** Consumes the ticket: true only for the first redeem within its lifetime. */
    public synchronized boolean redeem(long ticket, long now) {
        boolean ok = isOutstanding(ticket, now);
        tickets.remove(ticket);
        return ok;
    }

    public synchronized boolean isLocked(long now, String source) {
        long[] entry = failures.get(source);
        return entry != null && now < entry[1];
    }

    public synchronized void recordFailure(long now, String source) {
        long[] entry = failures.get(source);
        if (entry == null) {
            entry = new long[2];
            failures.put(source, entry);
        }
        entry[0]++;
        long backoff = entry[0] >= 7 ? BACKOFF_CAP_MS
                : Math.min(BACKOFF_CAP_MS, BACKOFF_START_MS << (entry[0] - 1));
        entry[1] = now + backoff;
    }

    public synchronized void clearFailures(String source) {
        failures.remove(source);
    }

    private void prune(long now) {
        for (Iterator<Map.Entry<Long, Long>> it = tickets.entrySet().iterator(); it.hasNext(); ) {
            if (now - it.next().getValue() > TICKET_TTL_MS) it.remove();
        }
    }
}
