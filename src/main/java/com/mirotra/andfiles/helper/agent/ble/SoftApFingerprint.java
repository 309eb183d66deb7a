package com.mirotra.andfiles.helper.agent.ble;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 纯函数：canonical config 编码 + HKDF-Expand + HMAC-SHA256 + 常量时间比较。
 *
 * <p>canonical config：u16-length 前缀 SSID + u16-length 前缀 passphrase +
 * bssid_or_zero(6)（不足 6 字节用零填充）+ band(u8) + security_type(u8) + hidden(u8)。
 *
 * <p>{@code key} = {@code HKDF-Expand(PRK = HMAC-SHA256(fixed salt, lease_r),
 * info, L=32)}，每轮 {@code HMAC-SHA256(PRK, T || info || counter)} 递推累积到 L。
 * <b>无 Android 依赖</b>。
 */
public final class SoftApFingerprint {

    private static final byte[] LEASE_SALT = ascii("DraveTix-BLE-v1-lease-salt");
    private static final byte[] LEASE_INFO = ascii("DraveTix-BLE-v1-lease-hmac");

    public static final class ConfigIdentity {
        public final String ssid;
        public final String passphrase;
        /**
         * bssidOrZero is six bytes when built through the constructor, but the field is a public
         * array, so its contents can still be changed afterwards.
         */
        public final byte[] bssidOrZero;  // ALWAYS 6 bytes (wire form)
        public final int band;            // opaque u8
        public final int securityType;    // opaque u8
        /** 是否为 hidden SSID — 编码为 u8 1/0。 */
        public final boolean hiddenSsid;

        public ConfigIdentity(String ssid, String passphrase,
                              byte[] bssid, int band, int securityType,
                              boolean hiddenSsid) {
            // A null SSID or passphrase becomes "", so null and empty encode to the same bytes and
            // produce the same HMAC.
            this.ssid = ssid != null ? ssid : "";
            this.passphrase = passphrase != null ? passphrase : "";
            final byte[] zfill = new byte[6];
            if (bssid != null) {
                // A longer BSSID is cut to its first 6 bytes; a shorter one is padded with
                // trailing zeros.
                System.arraycopy(bssid, 0, zfill, 0, Math.min(6, bssid.length));
            }
            this.bssidOrZero = zfill;
            this.band = band;
            this.securityType = securityType;
            this.hiddenSsid = hiddenSsid;
        }
    }

    private SoftApFingerprint() {}

    /** 编码 u16-BE。 */
    private static void writeU16(ByteArrayOutputStream o, int n) {
        // Only the low 16 bits are written, so a length of 65536 or more would wrap around and
        // break the length prefix.
        o.write((n >>> 8) & 0xFF);
        o.write(n & 0xFF);
    }

    /**
     * Canonical config bytes —— <b>线序是契约</b>：
     * u16-len + ssid + u16-len + passphrase + bssid_or_zero(6) + band(u8)
     * + security_type(u8) + hidden(u8, 0/1)。
     */
    public static byte[] canonicalBytes(ConfigIdentity id) {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        final byte[] ssid = id.ssid.getBytes(StandardCharsets.UTF_8);
        final byte[] pass = id.passphrase.getBytes(StandardCharsets.UTF_8);
        writeU16(o, ssid.length);
        o.write(ssid, 0, ssid.length);
        writeU16(o, pass.length);
        o.write(pass, 0, pass.length);
        o.write(id.bssidOrZero, 0, 6);
        // Band and security type are masked to their low byte, so for example 256 encodes the same
        // as 0.
        o.write(id.band & 0xFF);
        o.write(id.securityType & 0xFF);
        o.write(id.hiddenSsid ? 1 : 0);
        return o.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA256");
        // javax.crypto.Mac rejects an empty SecretKeySpec, so a zero-length key
        // is replaced by a single zero byte.
        byte[] k = key.length == 0 ? new byte[] {0} : key;
        mac.init(new SecretKeySpec(k, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * {@code HKDF-Expand(PRK, info, L)}；{@code prk} 由调用方算好。
     * 按 HMAC 输出长度循环累积到 {@code length} 截取。
     */
    private static byte[] hkdfExpand(byte[] prk, byte[] info, int length)
            throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));

        final byte[] okm = new byte[length];
        int written = 0;
        // The first round takes an empty T, matching the HKDF-Expand definition where T(0) is
        // empty.
        byte[] prev = new byte[0];
        int counter = 1;
        while (written < length) {
            mac.reset();
            mac.update(prev);
            mac.update(info);
            // The counter is written as a single byte starting at 1; with 32-byte HMAC output and
            // L=32, one round is enough.
            mac.update((byte) counter);
            prev = mac.doFinal();
            // The last block is cut short; for example, L=40 takes 32 bytes from round 1 and 8
            // from round 2.
            final int take = Math.min(prev.length, length - written);
            System.arraycopy(prev, 0, okm, written, take);
            written += take;
            counter++;
        }
        return okm;
    }

    /**
     * {@code lease_hmac_key}：{@code key = HKDF-Expand(PRK = HMAC-SHA256(fixed salt, r),
     * info, L=32)}。
     */
    public static byte[] deriveLeaseKey(byte[] leaseR) throws Exception {
        return hkdfExpand(hmacSha256(LEASE_SALT, leaseR), LEASE_INFO, 32);
    }

    /**
     * {@code config_hmac} lowercase hex over {@link #canonicalBytes} with
     * the given lease key (raw HMAC-SHA256, no HKDF step).
     */
    public static String configHmacHex(byte[] leaseKey, ConfigIdentity id)
            throws Exception {
        return hex(hmacSha256(leaseKey, canonicalBytes(id)));
    }

    /**
     * Constant-time equality over the ASCII hex of two HMACs.
     */
    public static boolean constantTimeEqualsHex(String a, String b) {
        if (a == null || b == null) return false;
        // MessageDigest.isEqual compares in constant time for equal lengths. Strings of different
        // lengths simply return false.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.US_ASCII),
                b.getBytes(StandardCharsets.US_ASCII));
    }

    /** Lowercase hex. */
    private static String hex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte x : bytes) {
            final int v = x & 0xFF;
            // forDigit in radix 16 gives lowercase a–f, so the output matches the lowercase hex
            // that the caller compares against.
            sb.append(Character.forDigit((v >> 4) & 0xF, 16));
            sb.append(Character.forDigit(v & 0xF, 16));
        }
        return sb.toString();
    }
}
