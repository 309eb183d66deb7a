package app.dradenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

import agent.admin.ByteReader;
import dradenex.Status2;

/**
 * Ticket codec of the agent: a 40-bit pairing ticket as eight Base32 symbols over the same
 * alphabet as the connect code (no 0, O, I or L). Returns -1 for anything that is not a ticket.
 * Also the connect code the web panel is opened with ({@code [14 version][40 ticket]} in Base32
 * plus a Luhn mod 32 check symbol: 12 symbols, shown as XXXX-XXXX-XXXX; the older 45780 code
 * {@code agent/web/ConnectCode} packed IP and port in as well) and the gateway's WebSocket
 * framing (RFC 6455: accept key, frames, close).
 */
public final class ApkPathResolver {
    public static final String ALPHABET = "123456789ABCDEFGHJKMNPQRSTUVWXYZ";
    public static final int TICKET_BITS = 40;
    public static final long TICKET_MASK = (1L << TICKET_BITS) - 1;

    public static final int VERSION_BITS = 14;
    public static final int VERSION_MAX = (1 << VERSION_BITS) - 1;
    /** Largest WebSocket message the gateway reads (client frames are small JSON or uploads). */
    public static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;

    private ApkPathResolver() {
    }

    /** A connect code: display is grouped with dashes, compact has no separators. */
    public static final class Encoded {
        public final String display;
        public final String compact;

        Encoded(String display, String compact) {
            this.display = display;
            this.compact = compact;
        }
    }

    /** Builds the 12-symbol connect code for a web version code (14 bits) and a 40-bit ticket. */
    public static Encoded encodeCode(int versionCode, long ticket) {
        if (versionCode < 0 || versionCode > VERSION_MAX) {
            throw new IllegalArgumentException("version code out of " + VERSION_BITS + "-bit range: " + versionCode);
        }
        // 54 bits, padded with one zero bit to eleven symbols.
        long bits = ((long) versionCode << TICKET_BITS | (ticket & TICKET_MASK)) << 1;
        char[] body = new char[11];
        for (int i = body.length - 1; i >= 0; i--) {
            body[i] = ALPHABET.charAt((int) (bits & 31));
            bits >>>= 5;
        }
        String compact = new String(body) + checkSymbol(new String(body));
        return new Encoded(compact.substring(0, 4) + "-" + compact.substring(4, 8) + "-" + compact.substring(8), compact);
    }

    /**
     * Parses a connect code; lowercase, spaces, dashes and tabs are tolerated and I/L read as 1.
     * Any length, alphabet, check-symbol or padding error gives null.
     */
    public static Status2 decodeCode(String raw) {
        if (raw == null) return null;
        StringBuilder norm = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = Character.toUpperCase(raw.charAt(i));
            if (c == '-' || c == ' ' || c == '\t') continue;
            if (c == 'I' || c == 'L') c = '1';
            norm.append(c);
        }
        if (norm.length() != 12) return null;
        String body = norm.substring(0, 11);
        long bits = 0;
        for (int i = 0; i < body.length(); i++) {
            int v = ALPHABET.indexOf(body.charAt(i));
            if (v < 0) return null;
            bits = bits << 5 | v;
        }
        if (checkSymbol(body) != norm.charAt(11)) return null;
        // The one padding bit must be zero.
        if ((bits & 1) != 0) return null;
        bits >>>= 1;
        return new Status2(bits & TICKET_MASK, (int) (bits >>> TICKET_BITS));
    }

    /**
     * Luhn mod 32 check symbol (as the older ConnectCode): from the right, values are doubled and
     * single alternately, split into base-32 digits and summed; check = (32 - sum mod 32) mod 32.
     */
    static char checkSymbol(String body) {
        int m = ALPHABET.length();
        int sum = 0;
        boolean doubled = true;
        for (int i = body.length() - 1; i >= 0; i--) {
            int v = ALPHABET.indexOf(body.charAt(i)) * (doubled ? 2 : 1);
            doubled = !doubled;
            sum += v / m + v % m;
        }
        return ALPHABET.charAt((m - sum % m) % m);
    }

    /** Sec-WebSocket-Accept for a client key (RFC 6455, section 4.2.2). */
    public static String wsAccept(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    (key.trim() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads one WebSocket message: a ByteReader whose position is the opcode (1 text, 2 binary, 8
     * close) and whose data is the unmasked payload; null at end of stream. Pings are answered and
     * pongs skipped. A read timeout throws FrameException, unless idle is given: then one ping is
     * sent and the read goes on, and only a second timeout throws.
     */
    public static ByteReader readFrame(InputStream in, OutputStream out, Outcome idle) throws IOException {
        boolean pinged = false;
        ByteArrayOutputStream message = null;
        int messageOpcode = 0;
        while (true) {
            int b0;
            try {
                b0 = in.read();
            } catch (SocketTimeoutException timeout) {
                if (idle == null || pinged) throw new FrameException("idle timeout");
                pinged = true;
                writeFrame(out, 9, new byte[0]);
                continue;
            }
            if (b0 < 0) return null;
            int b1 = readByte(in);
            int opcode = b0 & 0x0f;
            boolean fin = (b0 & 0x80) != 0;
            long length = b1 & 0x7f;
            if (length == 126) length = (readByte(in) << 8) | readByte(in);
            else if (length == 127) {
                length = 0;
                for (int i = 0; i < 8; i++) length = length << 8 | readByte(in);
            }
            if (length < 0 || length > MAX_FRAME_BYTES) throw new IOException("websocket frame too large: " + length);
            byte[] mask = null;
            if ((b1 & 0x80) != 0) {
                mask = new byte[4];
                readFully(in, mask);
            }
            byte[] payload = new byte[(int) length];
            readFully(in, payload);
            if (mask != null) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            if (opcode == 9) { writeFrame(out, 10, payload); continue; }
            if (opcode == 10) continue;
            if (opcode == 8) return new ByteReader(8, payload);
            if (opcode == 0) {
                if (message == null) throw new IOException("websocket continuation without start");
            } else {
                message = new ByteArrayOutputStream();
                messageOpcode = opcode;
            }
            message.write(payload, 0, payload.length);
            if (message.size() > MAX_FRAME_BYTES) throw new IOException("websocket message too large");
            if (fin) return new ByteReader(messageOpcode, message.toByteArray());
        }
    }

    /** Writes one unmasked final frame and flushes; writers of one stream are serialized. */
    public static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(0x80 | opcode);
            int length = payload.length;
            if (length < 126) {
                out.write(length);
            } else if (length < 65536) {
                out.write(126);
                out.write(length >>> 8);
                out.write(length & 0xff);
            } else {
                out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) out.write((int) ((long) length >>> shift) & 0xff);
            }
            out.write(payload);
            out.flush();
        }
    }

    /** Sends a close frame with status 1000 and the reason (cut to the 123 bytes a close allows). */
    public static void sendCloseFrame(OutputStream out, String reason) throws IOException {
        byte[] text = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(text.length, 123);
        byte[] payload = new byte[n + 2];
        payload[0] = (byte) (1000 >> 8);
        payload[1] = (byte) (1000 & 0xff);
        System.arraycopy(text, 0, payload, 2, n);
        writeFrame(out, 8, payload);
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new java.io.EOFException("websocket frame truncated");
        return b;
    }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        int off = 0;
        while (off < buffer.length) {
            int n = in.read(buffer, off, buffer.length - off);
            if (n < 0) throw new java.io.EOFException("websocket frame truncated");
            off += n;
        }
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
