/*
 * Packs an IPv4 address from one of four private or CGNAT ranges, a port in 45780..45789, a 24-bit
 * ticket and a 14-bit version code into a short Base32 code with a trailing check symbol, and
 * unpacks it again. encode validates its inputs, writes each field through BitWriter most
 * significant bit first, maps every 5 bits to one alphabet symbol and appends checkSymbol's
 * result. decode normalizes the input, verifies the check symbol, then reads the same fields back
 * in the same order through BitReader, so the field order and widths in both methods must stay in
 * step. encodeTicket and decodeTicket apply the same packing to the ticket alone, with no check
 * symbol.
 */
package com.mirotra.andfiles.helper.agent.web;

import java.util.Locale;

/**
 * 手机连接码（含一次性连接票据）的编解码 —— 纯逻辑，无 Android 依赖。
 *
 * <p>布局（MSB 优先位流）：
 * <pre>
 *   [14 运行时版本码][2 前缀类型][N IP 主机部分][4 端口偏移][24 票据]  → Base32
 *   N：0→/16（192.168.x.y）· 1→/8（10.x.y.z）· 2→/12（172.x）· 3→/10（CGNAT 100.x）
 * </pre>
 *
 * <p>字母表 {@code 123456789ABCDEFGHJKMNPQRSTUVWXYZ}（易抄写/防读错：无 0/O/I/L）；规范化时
 * 把 I/L 映射回 1。解码宽进：接受小写/空格/连字符/制表符。
 * 末尾一位校验符（Luhn mod 32，双位累加）。
 */
public final class ConnectCode {
    /** 版本码位宽：14 位，最大 16383。 */
    static final int VERSION_BITS = 14;
    /**
     * VERSION_MAX is 16383; encode rejects larger codes, while decode can return any value in
     * 0..16383 because the field holds exactly 14 bits.
     */
    static final int VERSION_MAX = (1 << VERSION_BITS) - 1;

    /** 端口偏移（相对 45780）位宽；偏移最大 9，即端口 45780..45789。 */
    static final int PORT_INDEX_BITS = 4;
    /**
     * Four bits could hold 0..15, but encode and decode both reject offsets 10..15, so a code
     * carrying one of those fails to decode.
     */
    static final int PORT_INDEX_MAX = 9;

    static final int TICKET_BITS = 24;
    /**
     * Keeps the low 24 bits, so a larger ticket is truncated and decoding returns ticket &
     * TICKET_MASK rather than the value passed in.
     */
    static final long TICKET_MASK = (1L << TICKET_BITS) - 1;

    /**
     * 32 symbols, so each carries exactly 5 bits; a symbol's index is its value in toBase32,
     * fromBase32 and checkSymbol alike.
     */
    static final String ALPHABET = "123456789ABCDEFGHJKMNPQRSTUVWXYZ";

    private ConnectCode() {
    }

    /** 生成结果：display 供展示（4 分组 + 连字符），compact 为无分隔的紧凑形式。 */
    public static final class Encoded {
        public final String display;
        public final String compact;

        Encoded(String display, String compact) {
            this.display = display;
            this.compact = compact;
        }
    }

    /** 解码结果：IP、端口、票据与版本码。 */
    public static final class Decoded {
        public final String ip;
        public final int port;
        public final long ticket;
        public final int versionCode;

        Decoded(String ip, int port, long ticket, int versionCode) {
            this.ip = ip;
            this.port = port;
            this.ticket = ticket;
            this.versionCode = versionCode;
        }
    }

    /**
     * 生成连接码，使用默认版本码 109。
     */
    public static Encoded encode(String ip, int port, long ticket) {
        return encode(ip, port, ticket, 109);
    }

    /**
     * 生成连接码，并显式传入版本码。
     */
    public static Encoded encode(String ip, int port, long ticket, int versionCode) {
        int[] octets = parseIpv4(ip);
        if (octets == null) throw new IllegalArgumentException("not an IPv4 literal: " + ip);

        int prefixType;
        long hostPart;
        int hostBits;
        if (octets[0] == 192 && octets[1] == 168) {
            prefixType = 0; hostPart = ((long) octets[2] << 8) | octets[3]; hostBits = 16;
        } else if (octets[0] == 10) {
            prefixType = 1; hostPart = ((long) octets[1] << 16) | (octets[2] << 8) | octets[3]; hostBits = 24;
        } else if (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) {
            prefixType = 2; hostPart = ((long) (octets[1] - 16) << 16) | (octets[2] << 8) | octets[3]; hostBits = 20;
        } else if (octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127) {
            prefixType = 3; hostPart = ((long) (octets[1] - 64) << 16) | (octets[2] << 8) | octets[3]; hostBits = 22;
        } else {
            throw new IllegalArgumentException("not a private or CGNAT address: " + ip);
        }
        // Port 45783 gives portIndex 3; ports below 45780 or above 45789 are rejected.
        int portIndex = port - 45780;
        if (portIndex < 0 || portIndex > PORT_INDEX_MAX) {
            throw new IllegalArgumentException("port out of range: " + port);
        }
        if (versionCode < 0 || versionCode > VERSION_MAX) {
            throw new IllegalArgumentException("version code out of " + VERSION_BITS + "-bit range: " + versionCode);
        }

        // The fields total 14 + 2 + host bits + 4 + 24, i.e. 60, 68, 64 or 66 bits for prefix
        // types 0..3, which pad to 12, 14, 13 or 14 symbols.
        BitWriter w = new BitWriter();
        w.write(versionCode, VERSION_BITS);
        w.write(prefixType, 2);
        w.write(hostPart, hostBits);
        w.write(portIndex, PORT_INDEX_BITS);
        w.write(ticket & TICKET_MASK, TICKET_BITS);

        String base32 = w.toBase32();
        // The check symbol covers only the Base32 body; a 192.168 address gives 12 + 1 = 13
        // symbols, grouped 4-4-4-1.
        String display = base32 + checkSymbol(base32);
        // The local named display is the ungrouped string and becomes Encoded.compact; only the
        // grouped copy goes into Encoded.display.
        return new Encoded(group(display), display);
    }

    /** 解析连接码；任何规范化 / 长度 / 字母表 / 校验符 / 填充错误都返回 null。 */
    public static Decoded decode(String raw) {
        if (raw == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = Character.toUpperCase(raw.charAt(i));
            if (c == '-' || c == ' ' || c == '\t') continue;
            if (c == 'I' || c == 'L') c = '1'; // 键盘混淆容错：打成字母 → 数字
            sb.append(c);
        }
        String norm = sb.toString();
        // At least one body symbol plus the check symbol is needed before the input can be split.
        if (norm.length() < 2) return null;

        char check = norm.charAt(norm.length() - 1);
        String base32 = norm.substring(0, norm.length() - 1);
        // The alphabet check must run before checkSymbol, which uses indexOf and would compute
        // with -1 for a foreign character.
        BitReader r = BitReader.fromBase32(base32);
        if (r == null) return null; // 含字母表外字符
        // The check character is never looked up itself; comparing it with checkSymbol's output,
        // always an alphabet symbol, rejects anything else.
        if (checkSymbol(base32) != check) return null;

        int versionCode;
        int prefixType;
        long hostPart;
        int port;
        long ticket;
        // read throws IllegalStateException when the bits run out mid-field, e.g. a 10-symbol body
        // (50 bits) cannot reach the ticket; the catch turns this into null.
        try {
            versionCode = (int) r.read(VERSION_BITS);
            prefixType = (int) r.read(2);
            // The host width follows prefixType exactly as in encode: 0→16, 1→24, 2→20, 3→22.
            hostPart = r.read(prefixType == 0 ? 16 : (prefixType == 1 ? 24 : (prefixType == 2 ? 20 : 22)));
            int portIndex = (int) r.read(PORT_INDEX_BITS);
            if (portIndex > PORT_INDEX_MAX) return null;
            port = 45780 + portIndex;
            ticket = r.read(TICKET_BITS);
            // Leftover bits are allowed only if fewer than 5 and all zero, so an extra symbol or
            // nonzero padding invalidates the code.
            if (!r.remainingIsZeroPadding()) return null;
        } catch (IllegalStateException e) {
            return null;
        }

        String ip;
        // Re-adds the prefix removed in encode; the masks 0x0F and 0x3F match the 4 and 6 bits
        // kept from the second octet, giving 16..31 and 64..127.
        switch (prefixType) {
            case 0:
                ip = "192.168." + ((hostPart >> 8) & 0xFF) + "." + (hostPart & 0xFF);
                break;
            case 1:
                ip = "10." + ((hostPart >> 16) & 0xFF) + "." + ((hostPart >> 8) & 0xFF) + "." + (hostPart & 0xFF);
                break;
            case 2:
                ip = "172." + (16 + ((hostPart >> 16) & 0x0F)) + "." + ((hostPart >> 8) & 0xFF) + "." + (hostPart & 0xFF);
                break;
            default:
                ip = "100." + (64 + ((hostPart >> 16) & 0x3F)) + "." + ((hostPart >> 8) & 0xFF) + "." + (hostPart & 0xFF);
                break;
        }
        return new Decoded(ip, port, ticket, versionCode);
    }

    /**
     * 单独把 24 位票据编成 Base32（不带校验符）。
     */
    public static String encodeTicket(long ticket) {
        BitWriter w = new BitWriter();
        // 24 bits pad to 25, so the result is always 5 symbols.
        w.write(ticket & TICKET_MASK, TICKET_BITS);
        return w.toBase32();
    }

    /** {@link #encodeTicket} 的逆；无效输入返回 -1。 */
    public static long decodeTicket(String code) {
        if (code == null) return -1;
        // Unlike decode, separators are not stripped, I/L are not mapped and no check symbol is
        // expected; four symbols truncate the read and six leave 6 spare bits, so only five pass.
        BitReader r = BitReader.fromBase32(code.toUpperCase(Locale.US));
        if (r == null) return -1;
        try {
            long ticket = r.read(TICKET_BITS);
            // The single spare bit must be 0, i.e. the last symbol's value must be even.
            if (!r.remainingIsZeroPadding()) return -1;
            return ticket;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Luhn mod N 校验符（N = 字母表长度 32）：自右向左交替乘 2/1，按 N 进制拆位累加，
     * check = (N - sum mod N) mod N。
     */
    static char checkSymbol(String base32) {
        int m = ALPHABET.length(); // 32
        int sum = 0;
        int position = base32.length() - 1;
        // Doubling starts at the rightmost body symbol, leaving the appended check symbol in the
        // undoubled position.
        boolean even = true;
        for (int i = position; i >= 0; i--) {
            int v = ALPHABET.indexOf(base32.charAt(i));
            int doubled = v * (even ? 2 : 1);
            even = !even;
            // Adds the base-32 digits of the product: a value of 20 doubles to 40 and contributes
            // 40 / 32 + 40 % 32 = 1 + 8 = 9.
            sum += doubled / m + doubled % m;
        }
        // A sum of 41 gives (32 - 9) % 32 = 23; a sum divisible by 32 gives index 0, the symbol
        // '1'.
        return ALPHABET.charAt((m - (sum % m)) % m);
    }

    private static String group(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A hyphen goes before every fourth symbol after the first, so 13 symbols become
            // 4-4-4-1.
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    private static int[] parseIpv4(String ip) {
        if (ip == null) return null;
        // split drops trailing empty strings, so "10.0.0." yields three parts and is rejected like
        // any other wrong count.
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) return null;
        int[] out = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                out[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            if (out[i] < 0 || out[i] > 255) return null;
        }
        return out;
    }

    /** MSB 优先位流写入器。 */
    private static final class BitWriter {
        private final StringBuilder bits = new StringBuilder();

        void write(long value, int n) {
            // Appends only the low n bits of value, most significant first; higher bits are
            // dropped.
            for (int i = n - 1; i >= 0; i--) bits.append((value >> i) & 1L);
        }

        String toBase32() {
            String b = paddedBits();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b.length(); i += 5) {
                // Each 5-bit slice, read as binary 0..31, is the alphabet index.
                sb.append(ALPHABET.charAt(Integer.parseInt(b.substring(i, i + 5), 2)));
            }
            return sb.toString();
        }

        private String paddedBits() {
            StringBuilder padded = new StringBuilder(bits);
            while (padded.length() % 5 != 0) padded.append('0');
            return padded.toString();
        }
    }

    private static final class BitReader {
        private final String bits;
        private int position;

        private BitReader(String bits) {
            this.bits = bits;
        }

        static BitReader fromBase32(String s) {
            StringBuilder bits = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                int v = ALPHABET.indexOf(s.charAt(i));
                if (v < 0) return null;
                // Expands each symbol to its 5-bit index, most significant first, the inverse of
                // toBase32.
                for (int b = 4; b >= 0; b--) bits.append((v >> b) & 1);
            }
            return new BitReader(bits.toString());
        }

        long read(int n) {
            // Throws without consuming any bits when fewer than n remain.
            if (position + n > bits.length()) throw new IllegalStateException("truncated");
            long value = 0;
            for (int i = 0; i < n; i++) {
                value = (value << 1) | (bits.charAt(position++) - '0');
            }
            return value;
        }

        boolean remainingIsZeroPadding() {
            // Five or more leftover bits mean a whole unread symbol, which encode never produces.
            if (bits.length() - position >= 5) return false;
            for (int i = position; i < bits.length(); i++) {
                if (bits.charAt(i) != '0') return false;
            }
            return true;
        }
    }
}
