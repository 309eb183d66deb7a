/*
 * Checks whether a received mDNS packet asks about this agent's records, reading its bytes
 * directly without building any objects. Both public checks go through anyQuestionMatches, which
 * validates the header and walks the question section, calling readName to decode each
 * uncompressed name into lowercase dot-terminated form. Each check supplies its own matcher
 * lambda, and any response, truncated or malformed packet yields false.
 */
package com.mirotra.andfiles.helper.agent.mdns;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class MdnsQuery {
    private static final int HEADER_SIZE = 12;
    private static final int FLAG_RESPONSE = 0x8000;
    private static final int TYPE_ANY = 255;
    /**
     * Caps the work done for one packet regardless of its declared question count.
     */
    private static final int MAX_QUESTIONS = 32;
    private static final int MAX_LABEL_LENGTH = 63;

    private interface QuestionMatcher {
        boolean matches(String name, int qtype);
    }

    private static final class NameResult {
        final String value;
        final int nextOffset;

        NameResult(String value, int nextOffset) {
            this.value = value;
            this.nextOffset = nextOffset;
        }
    }

    private MdnsQuery() {}

    public static boolean isQueryForServiceType(byte[] packet, int packetLength) {
        // Matches a question for the service type whatever its qtype.
        return anyQuestionMatches(packet, packetLength,
            (name, qtype) -> MdnsPacket.SERVICE_TYPE.equalsIgnoreCase(name));
    }

    // True when a question asks for one of our records: PTR for the service type, SRV/TXT
    // for the instance name, A for the host name, or ANY for any of them.
    public static boolean matchesLocalRecords(byte[] packet, int packetLength,
                                              String instanceName, String hostName) {
        return anyQuestionMatches(packet, packetLength, (name, qtype) -> {
            if (MdnsPacket.SERVICE_TYPE.equalsIgnoreCase(name)) {
                return qtype == MdnsPacket.TYPE_PTR || qtype == TYPE_ANY;
            }
            if (instanceName != null && instanceName.equalsIgnoreCase(name)) {
                return qtype == MdnsPacket.TYPE_SRV || qtype == MdnsPacket.TYPE_TXT
                    || qtype == TYPE_ANY;
            }
            if (hostName != null && hostName.equalsIgnoreCase(name)) {
                return qtype == MdnsPacket.TYPE_A || qtype == TYPE_ANY;
            }
            return false;
        });
    }

    // Responses (QR bit set) are ignored; at most MAX_QUESTIONS questions are read, and a
    // malformed packet yields false.
    private static boolean anyQuestionMatches(byte[] packet, int packetLength, QuestionMatcher matcher) {
        // The length check keeps every read inside both the array and the received bytes.
        if (packet == null || packetLength < HEADER_SIZE || packetLength > packet.length) {
            return false;
        }
        if ((readU16(packet, 2) & FLAG_RESPONSE) != 0) {
            return false;
        }
        int questionCount = readU16(packet, 4);
        if (questionCount <= 0) {
            return false;
        }
        int offset = HEADER_SIZE;
        // A packet declaring 40 questions has only its first 32 examined.
        int bound = Math.min(questionCount, MAX_QUESTIONS);
        for (int i = 0; i < bound; i++) {
            NameResult name = readName(packet, packetLength, offset);
            if (name == null) {
                return false;
            }
            offset = name.nextOffset;
            // Each question ends with 2-byte qtype and 2-byte qclass; only qtype is read, and
            // qclass, including its unicast-response bit, is skipped.
            if (offset + 4 > packetLength) {
                return false;
            }
            int qtype = readU16(packet, offset);
            offset += 4;
            if (matcher.matches(name.value, qtype)) {
                return true;
            }
        }
        return false;
    }

    // Compression pointers are rejected; any malformed name yields null.
    private static NameResult readName(byte[] packet, int packetLength, int offset) {
        StringBuilder sb = new StringBuilder();
        while (offset < packetLength) {
            int len = packet[offset] & 0xFF;
            if (len == 0) {
                return new NameResult(sb.toString(), offset + 1);
            }
            // A length byte with either top bit set, as in a compression pointer, ends parsing
            // with null.
            if ((len & 0xC0) != 0 || len > MAX_LABEL_LENGTH) {
                return null;
            }
            offset++;
            if (offset + len > packetLength) {
                return null;
            }
            // Lowercased and dot-terminated, so names compare in the same form as SERVICE_TYPE,
            // e.g. "_dravetix._tcp.local.".
            sb.append(new String(packet, offset, len, StandardCharsets.US_ASCII).toLowerCase(Locale.US));
            sb.append('.');
            offset += len;
        }
        // The packet ran out before the zero terminator.
        return null;
    }

    private static int readU16(byte[] data, int offset) {
        // Big-endian unsigned 16-bit read; callers ensure offset + 1 is inside the packet.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
