/*
 * Serializes one mDNS response: a header declaring four answers, followed by PTR, SRV, TXT and A
 * records for a single service instance, all with one TTL. Callers fill a Params with labels,
 * port, TXT values and one IPv4 address. buildAnnounce uses TTL 120 and buildGoodbye uses TTL 0.
 * build checks its input and throws IllegalArgumentException instead of emitting a malformed
 * packet. Names are written as plain length-prefixed labels and integers as big-endian.
 */
package com.mirotra.andfiles.helper.agent.mdns;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class MdnsPacket {
    /**
     * Also used by MdnsAnnouncer to form the instance name and by MdnsQuery to match questions.
     */
    public static final String SERVICE_TYPE = "_dravetix._tcp.local.";
    public static final int TTL_ANNOUNCE = 120;
    public static final int TTL_GOODBYE = 0;

    static final int CLASS_IN = 0x0001;
    /**
     * Class IN with the cache-flush bit set, telling receivers to replace cached records of the
     * same name and type; used for SRV, TXT and A.
     */
    static final int CLASS_IN_FLUSH = 0x8001;
    static final int TYPE_A = 1;
    static final int TYPE_PTR = 12;
    static final int TYPE_TXT = 16;
    static final int TYPE_SRV = 33;

    // QR(0x8000) | opcode(0) | AA(0x0400); all other flags 0.
    static final int FLAGS_RESPONSE_AA = 0x8400;

    public static final class Params {
        public final String instanceLabel;
        public final String hostLabel;
        public final int port;
        public final int agentVersionCode;
        public final String idHex16;
        public final String deviceName;
        /**
         * Network-order address bytes, exactly four.
         */
        public final byte[] ipv4;

        public Params(String instanceLabel, String hostLabel, int port,
                      int agentVersionCode, String idHex16, String deviceName, byte[] ipv4) {
            this.instanceLabel = instanceLabel;
            this.hostLabel = hostLabel;
            this.port = port;
            this.agentVersionCode = agentVersionCode;
            this.idHex16 = idHex16;
            this.deviceName = deviceName;
            this.ipv4 = ipv4;
        }
    }

    private MdnsPacket() {}

    public static byte[] buildAnnounce(Params p) {
        return build(p, TTL_ANNOUNCE);
    }

    // Same records at TTL=0, which marks them as a goodbye.
    public static byte[] buildGoodbye(Params p) {
        return build(p, TTL_GOODBYE);
    }

    private static byte[] build(Params p, int ttl) {
        // Each label must be a single DNS label because build appends the service type or
        // ".local." itself; a dot would add labels.
        if (p.instanceLabel == null || p.instanceLabel.isEmpty() || p.instanceLabel.contains(".")) {
            throw new IllegalArgumentException("invalid instance label: " + p.instanceLabel);
        }
        if (p.hostLabel == null || p.hostLabel.isEmpty() || p.hostLabel.contains(".")) {
            throw new IllegalArgumentException("invalid host label: " + p.hostLabel);
        }
        // The port is written as an unsigned 16-bit value.
        if (p.port < 0 || p.port > 0xFFFF) {
            throw new IllegalArgumentException("port out of range: " + p.port);
        }
        if (p.ipv4 == null || p.ipv4.length != 4) {
            throw new IllegalArgumentException("ipv4 must be exactly 4 bytes");
        }
        if (p.idHex16 == null || p.deviceName == null) {
            throw new IllegalArgumentException("idHex16 and deviceName must be non-null");
        }

        String instanceName = p.instanceLabel + "." + SERVICE_TYPE;
        String hostName = p.hostLabel + ".local.";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0 questions and 4 answers; the count must match the four records written below.
        writeHeader(out, 4);

        // PTR, shared record: no cache-flush bit.
        writeName(out, SERVICE_TYPE);
        writeU16(out, TYPE_PTR);
        writeU16(out, CLASS_IN);
        writeU32(out, ttl);
        // PTR rdata is the full instance name. "AMDA-abcdef01._dravetix._tcp.local." encodes to
        // 1+13, 1+9, 1+4, 1+5 and a terminating 0, giving an rdlength of 36.
        byte[] ptrRdata = encodeName(instanceName);
        writeU16(out, ptrRdata.length);
        out.write(ptrRdata, 0, ptrRdata.length);

        // SRV rdata: priority(0) + weight(0) + port + uncompressed target host.
        writeName(out, instanceName);
        writeU16(out, TYPE_SRV);
        writeU16(out, CLASS_IN_FLUSH);
        writeU32(out, ttl);
        // Built in its own buffer so the rdlength is known before the rdata is written.
        ByteArrayOutputStream srvRdata = new ByteArrayOutputStream();
        writeU16(srvRdata, 0);
        writeU16(srvRdata, 0);
        writeU16(srvRdata, p.port);
        byte[] hostNameRdata = encodeName(hostName);
        srvRdata.write(hostNameRdata, 0, hostNameRdata.length);
        byte[] srv = srvRdata.toByteArray();
        writeU16(out, srv.length);
        out.write(srv, 0, srv.length);

        writeName(out, instanceName);
        writeU16(out, TYPE_TXT);
        writeU16(out, CLASS_IN_FLUSH);
        writeU32(out, ttl);
        byte[] txt = encodeTxt(txtEntries(p));
        writeU16(out, txt.length);
        out.write(txt, 0, txt.length);

        writeName(out, hostName);
        writeU16(out, TYPE_A);
        writeU16(out, CLASS_IN_FLUSH);
        writeU32(out, ttl);
        // rdlength 4, then the raw address bytes.
        writeU16(out, p.ipv4.length);
        out.write(p.ipv4, 0, p.ipv4.length);

        return out.toByteArray();
    }

    /**
     * Fixed order of key=value strings. The n= value is capped at 32 UTF-8 bytes by
     * MdnsAnnouncer.Identity, so entries built from an Identity stay within the 255-byte limit.
     */
    static List<String> txtEntries(Params p) {
        List<String> entries = new ArrayList<>(6);
        entries.add("v=1");
        entries.add("a=" + p.agentVersionCode);
        entries.add("p=" + p.port);
        entries.add("id=" + p.idHex16);
        entries.add("n=" + p.deviceName);
        entries.add("pr=1");
        return entries;
    }

    /**
     * ID 0, response flags, then question, answer, authority and additional counts.
     */
    private static void writeHeader(ByteArrayOutputStream out, int answerCount) {
        writeU16(out, 0);
        writeU16(out, FLAGS_RESPONSE_AA);
        writeU16(out, 0);
        writeU16(out, answerCount);
        writeU16(out, 0);
        writeU16(out, 0);
    }

    // Each entry gets a one-byte length prefix, so entries over 255 bytes are rejected.
    private static byte[] encodeTxt(List<String> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String entry : entries) {
            byte[] bytes = entry.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 0xFF) {
                throw new IllegalArgumentException("TXT entry too long: " + entry);
            }
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    private static void writeName(ByteArrayOutputStream out, String name) {
        byte[] encoded = encodeName(name);
        out.write(encoded, 0, encoded.length);
    }

    // Names are always written uncompressed.
    private static byte[] encodeName(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A trailing dot is dropped because the zero terminator is written below; "" or "."
        // encodes to the single byte 0, and "local." to 05 'l' 'o' 'c' 'a' 'l' 00.
        String n = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        if (!n.isEmpty()) {
            for (String label : n.split("\\.")) {
                byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
                // An empty label, from "a..b" or a leading dot, has length 0 and is rejected, as
                // is anything over 63 bytes.
                if (bytes.length < 1 || bytes.length > 63) {
                    throw new IllegalArgumentException(
                        "invalid DNS label length (" + bytes.length + "): " + label);
                }
                out.write(bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        out.write(0);
        return out.toByteArray();
    }

    private static void writeU16(ByteArrayOutputStream out, int value) {
        // Big-endian: 0x8400 writes 0x84 then 0x00.
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static void writeU32(ByteArrayOutputStream out, int value) {
        // Big-endian: TTL 120 writes 00 00 00 78.
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }
}
