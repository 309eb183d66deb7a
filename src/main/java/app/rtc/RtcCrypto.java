package app.rtc;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Hex and key helpers of the RTC path: the answer's DTLS fingerprint bound
 * to the peer's key, and the connect code's key bytes. Room ids are derived
 * by {@link MacLinkHub#deriveRoomId}.
 */
public final class RtcCrypto {
    private RtcCrypto() {
    }

    /** Lower-case hex, two characters per byte. */
    public static String toHex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            s.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return s.toString();
    }

    /** Decodes hex of either case; an odd length or a non-hex character is refused. */
    public static byte[] fromHex(String hex) {
        if ((hex.length() & 1) != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /** The secret behind a connect code: its UTF-8 bytes, dashes dropped, upper case. */
    public static byte[] codeKeyBytes(String code) {
        return code.replace("-", "").toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The value of the SDP's single {@code a=fingerprint:sha-256} line, or null when
     * there is none or more than one.
     */
    public static String extractFingerprint(String sdp) {
        String found = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.regionMatches(true, 0, "a=fingerprint:sha-256 ", 0, 22)) {
                if (found != null) {
                    return null;
                }
                found = line.substring(22).trim();
            }
        }
        return found;
    }

    /** HMAC-SHA256 of the fingerprint under the peer's key, in hex. */
    public static String fingerprintMac(String fingerprint, byte[] key) {
        return toHex(MacLinkHub.hmacSha256(key, fingerprint.getBytes(StandardCharsets.UTF_8)));
    }
}
