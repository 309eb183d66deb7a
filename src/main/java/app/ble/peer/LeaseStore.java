/*
 * Keeps a single JSON lease file recording which client owns the hotspot, the request id, the
 * stage and an HMAC fingerprint of the soft-AP configuration. The constructor derives the HMAC key
 * from the provisioned key and draws a random instance id that is written into every lease.
 * writeLease writes to a temporary file and renames it into place, readLease parses the fields by
 * plain string scanning and rejects anything incomplete, and clearLease deletes the file and sets
 * cleared so callers can skip reading. computeHmac turns a fixed byte encoding of the config into
 * 64 hex characters, the exact length readLease demands of a confirmed lease.
 */
package app.ble.peer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.mirror.PendingState;
import app.task.CallbackHolder;

public final class LeaseStore {
    /**
     * The constructor's File argument is a directory; the lease itself is hotspot_lease.json
     * inside it.
     */
    public final File leaseFile;
    /**
     * The 32-byte derived key, used only by computeHmac.
     */
    public final byte[] hmacKey;
    public final long instanceId;

    public LeaseStore(File leaseFile, byte[] provisionedKey) throws InvalidKeyException, NoSuchAlgorithmException {
        this.leaseFile = new File(leaseFile, "hotspot_lease.json");
        // HKDF-SHA256: extract with the fixed salt, then expand to a 32-byte key
        byte[] salt = LeaseKeys.HKDF_SALT;
        Mac extract = Mac.getInstance("HmacSHA256");
        // SecretKeySpec throws on an empty key array, so an empty salt is replaced by a one-byte
        // array.
        extract.init(new SecretKeySpec(salt.length == 0 ? new byte[1] : salt, "HmacSHA256"));
        byte[] prk = extract.doFinal(provisionedKey);
        Mac expand = Mac.getInstance("HmacSHA256");
        expand.init(new SecretKeySpec(prk, "HmacSHA256"));
        byte[] okm = new byte[32];
        byte[] block = new byte[0];
        int filled = 0;
        byte counter = 1;
        // Each block is HMAC(prk, previous block, info, counter) with an empty first block; one
        // SHA-256 block of 32 bytes fills okm in one pass (n = min(32, 32 - 0) = 32).
        while (filled < 32) {
            expand.reset();
            expand.update(block);
            expand.update(LeaseKeys.HKDF_INFO);
            expand.update(counter);
            block = expand.doFinal();
            int n = Math.min(block.length, 32 - filled);
            System.arraycopy(block, 0, okm, filled, n);
            filled += n;
            counter++;
        }
        this.hmacKey = okm;
        Random sr = new SecureRandom();
        long sum = 0;
        // Masking the sign bit and rejecting zero keeps the id in 1..Long.MAX_VALUE, which passes
        // readLease's check that generation is not negative.
        do { sum = sr.nextLong() & 0x7FFFFFFFFFFFFFFFL; } while (sum == 0);
        this.instanceId = sum;
        // deleteSync reaches the lease file through this holder's target.
        this.cleanupTask = new CallbackHolder(this, 27);
    }

    /**
     * Set by clearLease even when deletion failed and reset only by a successful writeLease;
     * HotspotController treats true as no lease without touching the file.
     */
    public volatile boolean cleared;
    public final CallbackHolder cleanupTask;

    /**
     * True only when the delete step raised nothing and a fresh read finds no valid lease.
     */
    public boolean clearLease() {
        boolean deleted = deleteSync(cleanupTask);
        boolean gone = readLease() == null;
        cleared = true;
        return deleted && gone;
    }

    /**
     * An absent file counts as success. A file that cannot be deleted is truncated, and an empty
     * file fails readLease's schema check, so it reads as no lease; any exception gives false.
     */
    static boolean deleteSync(CallbackHolder cleanupTask) {
        File f = ((LeaseStore) cleanupTask.target).leaseFile;
        try {
            if (f.exists())
                // a file that cannot be deleted is truncated instead
                if (!f.delete()) try (FileOutputStream o = new FileOutputStream(f, false)) {
                    o.getFD().sync();
                }
        } catch (Throwable ignored) {
            return false;
        }
        return true; // the caller verifies via readLease()==null
    }

    /**
     * The same config always encodes to the same bytes, so the hex string is a stable fingerprint
     * under this instance's key.
     */
    public String computeHmac(SoftApSnapshot s) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] canonical = encodeConfig(s.ssid, s.passphrase, s.bssid, s.band, s.securityType, s.hiddenSsid);
        Mac mac = Mac.getInstance("HmacSHA256");
        // The same one-byte substitute as in the constructor guards against an empty key array.
        mac.init(new SecretKeySpec((hmacKey.length == 0 ? new byte[1] : hmacKey), "HmacSHA256"));
        byte[] raw = mac.doFinal(canonical);
        StringBuilder out = new StringBuilder(raw.length * 2);
        for (byte b : raw) {
            // Masking after the shift drops sign extension: byte 0xA3 (-93) gives 10 then 3,
            // written as "a3". The 32 raw bytes become 64 lowercase characters.
            out.append(Character.forDigit((b >> 4) & 0xf, 16));
            out.append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

    /** u16 len, ssid bytes, u16 len, passphrase bytes, bssid[6], band, security type, hidden flag. */
    private static byte[] encodeConfig(
            String ssid, String passphrase,
            byte[] bssid, int band, int securityType, boolean hidden) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] ss = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pp = passphrase.getBytes(StandardCharsets.UTF_8);
        // Lengths above 65535 keep only their low 16 bits; for example, SSID "ab" encodes as 00 02
        // 61 62.
        writeU16(buf, ss.length); buf.write(ss, 0, ss.length);
        writeU16(buf, pp.length); buf.write(pp, 0, pp.length);
        // bssid must hold at least six bytes; only the first six are used.
        buf.write(bssid, 0, 6);
        // Band and security type each keep only their low 8 bits, so 256 encodes the same as 0.
        buf.write(band & 0xff);
        buf.write(securityType & 0xff);
        buf.write(hidden ? 1 : 0);
        return buf.toByteArray();
    }

    /**
     * Big-endian: 300 becomes 0x01 then 0x2C.
     */
    private static void writeU16(ByteArrayOutputStream o, int v) {
        o.write((v >>> 8) & 0xff);
        o.write(v & 0xff);
    }

    public void writeLease(long operationId, String ownerClientId, String stage, String configHmac) {
        try {
            // A null or empty owner is refused and reaches the caller through rethrow.
            if (ownerClientId == null || ownerClientId.isEmpty())
                throw new IllegalArgumentException("ownerClientId empty");
            StringBuilder json = new StringBuilder();
            // Backslashes are escaped before quotes so the added escapes are not doubled: a\b"c
            // becomes a\\b\"c. Stage and configHmac are appended as given.
            json.append("{\"schema\":\"andromeld-hotspot-lease-v1\",\"ownerClientId\":\"")
                    .append(ownerClientId.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"startRequestId\":").append(operationId & 0xFFFFFFFFL)
                    .append(",\"createdAt\":").append(System.currentTimeMillis())
                    .append(",\"stage\":\"").append(stage)
                    .append("\",\"configHmac\":\"").append(configHmac)
                    .append("\",\"generation\":").append(instanceId).append("}\n");
            String content = json.toString();
            File parent = leaseFile.getParentFile();
            // A failed mkdirs is tolerated when the directory exists afterwards.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()
                    && !parent.isDirectory()) {
                throw new IOException("failed to create lease directory: " + parent.getPath());
            }
            // The content is synced to a .tmp file first and then renamed, so the lease path never
            // holds a half-written lease.
            File tmp = new File(leaseFile.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            if (!tmp.renameTo(leaseFile)) {
                throw new IOException("failed to replace " + leaseFile.getPath());
            }
            // Access is cleared for everyone, then read and write are granted to the owner only.
            leaseFile.setReadable(false, false);
            leaseFile.setWritable(false, false);
            leaseFile.setExecutable(false, false);
            leaseFile.setReadable(true, true);
            leaseFile.setWritable(true, true);
            // Reached only after a successful rename, so a failed write leaves cleared as it was.
            cleared = false;
        } catch (Throwable o) {
            // The original exception passes through unwrapped, including checked ones such as
            // IOException.
            throw rethrow(o);
        }
    }

    /**
     * Returns null for a missing, unreadable, incomplete or out-of-range lease rather than
     * throwing.
     */
    public PendingState readLease() {
        if (!leaseFile.isFile()) return null;
        try {
            List<String> lines = Files.readAllLines(leaseFile.toPath(),StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, so the trailing newline written by writeLease
            // disappears.
            for (String l : lines) sb.append(l);
            String json = sb.toString();
            if (!json.contains("\"schema\":\"dravetix-hotspot-lease-v1\"")) return null;
            String owner = readStringField(json, "ownerClientId");
            String stage = readStringField(json, "stage");
            String cfgHmac = readStringField(json, "configHmac");
            // A missing or unparsable number reads as -1, so the next check rejects leases that
            // lack any of these fields.
            long opReq = readLongField(json, "startRequestId");
            long created = readLongField(json, "createdAt");
            long gen = readLongField(json, "generation");
            if (owner == null || cfgHmac == null || opReq < 0 || created < 0 || gen < 0) return null;
            if (stage == null) {
                // Without a stage field, a full-length configHmac counts as confirmed.
                stage = cfgHmac.length() == 64 ? "start-confirmed" : "start-requested";
            }
            boolean req = "start-requested".equals(stage);
            boolean confirmed = "start-confirmed".equals(stage);
            // Any stage other than start-requested or start-confirmed makes the whole lease
            // invalid.
            if (!req && !confirmed) return null;
            // 64 is the length of computeHmac's output, so a confirmed lease must carry a full
            // fingerprint.
            if (confirmed && cfgHmac.length() != 64) return null;
            return new PendingState(opReq, owner, cfgHmac, stage);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String readStringField(String json, String field) {
        String key = "\"" + field + "\":\"";
        int s = json.indexOf(key);
        if (s < 0) return null;
        // The value ends at the first unescaped quote; each backslash escape yields the next character.
        int e = s + key.length();
        StringBuilder v = new StringBuilder();
        while (e < json.length() && json.charAt(e) != '"') {
            char c = json.charAt(e);
            // For example, the text a\"b" yields a"b; a backslash that ends the input is kept as
            // it is.
            if (c == '\\' && e + 1 < json.length()) c = json.charAt(++e);
            v.append(c);
            e++;
        }
        // A value without a closing quote gives null.
        if (e >= json.length()) return null;
        return v.toString();
    }

    public static long readLongField(String json, String field) {
        String key = "\"" + field + "\":";
        int s = json.indexOf(key);
        if (s < 0) return -1;
        int i = s + key.length(), j = i;
        while (j < json.length() && (Character.isDigit(json.charAt(j)) || json.charAt(j) == '-')) j++;
        if (j == i) return -1;
        try { return Long.parseLong(json.substring(i, j)); } catch (NumberFormatException e) { return -1; }
    }

    /**
     * Never returns normally; the return type lets callers write throw rethrow(o) so the compiler
     * sees the branch end.
     */
    private static RuntimeException rethrow(Throwable t) {
        LeaseStore.<RuntimeException>rethrowUnchecked(t);
        throw new AssertionError();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
