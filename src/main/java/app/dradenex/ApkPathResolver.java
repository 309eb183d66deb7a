package app.dradenex;

import java.util.Locale;

/**
 * Ticket codec of the agent: a 40-bit pairing ticket as eight Base32 symbols over the same
 * alphabet as the connect code (no 0, O, I or L). Returns -1 for anything that is not a ticket.
 */
public final class ApkPathResolver {
    public static final String ALPHABET = "123456789ABCDEFGHJKMNPQRSTUVWXYZ";
    public static final int TICKET_BITS = 40;
    public static final long TICKET_MASK = (1L << TICKET_BITS) - 1;

    private ApkPathResolver() {
    }

    public static String encodeTicket(long ticket) {
        long value = ticket & TICKET_MASK;
        char[] out = new char[TICKET_BITS / 5];
        for (int i = out.length - 1; i >= 0; i--) {
            out[i] = ALPHABET.charAt((int) (value & 31));
            value >>>= 5;
        }
        return new String(out);
    }

    /** Inverse of encodeTicket; case-insensitive; invalid input gives -1. */
    public static long decodeTicket(String code) {
        if (code == null || code.length() != TICKET_BITS / 5) return -1L;
        String upper = code.toUpperCase(Locale.US);
        long value = 0;
        for (int i = 0; i < upper.length(); i++) {
            int v = ALPHABET.indexOf(upper.charAt(i));
            if (v < 0) return -1L;
            value = (value << 5) | v;
        }
        return value;
    }

    /** The ticket a pairing request carries, or a negative value when it is not one. */
    public static long parseTicket(String ticket) {
        return decodeTicket(ticket == null ? null : ticket.trim());
    }
}
