package com.mirotra.andfiles.helper.agent.ble;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;

/**
 * Persists the hotspot ownership lease.
 *
 * Lease file shape:
 * {"schema":"dravetix-hotspot-lease-v1","ownerClientId":"<id>",
 *  "startRequestId":<u32>,"createdAt":<epoch-ms>,
 *  "stage":"start-requested"|"start-confirmed","configHmac":"<hex>",
 *  "generation":<long>}
 *
 * {@code configHmac} is empty ("") while {@code stage} is
 * {@code start-requested}; a {@code start-confirmed} lease always carries a
 * 64-char hex HMAC. After clearOwnership() an in-process tombstone hides the
 * persisted lease until a lease is explicitly recreated via
 * writeRequested()/writeConfirmed().
 */
public final class HotspotLeaseStore {

    public static final String LEASE_FILE = "hotspot_lease.json";

    public static final String STAGE_REQUESTED = "start-requested";
    public static final String STAGE_CONFIRMED = "start-confirmed";

    private static final String SCHEMA_MARKER =
        "\"schema\":\"dravetix-hotspot-lease-v1\"";

    public static final class Lease {
        public final String ownerClientId;
        public final long startRequestId;
        public final long createdAt;
        public final String configHmac;
        public final long generation;
        public final String stage;

        Lease(String ownerClientId, long startRequestId, long createdAt,
              String configHmac, long generation, String stage) {
            this.ownerClientId = ownerClientId;
            this.startRequestId = startRequestId;
            this.createdAt = createdAt;
            this.configHmac = configHmac;
            this.generation = generation;
            this.stage = stage;
        }

        /** Whether the lease has reached the start-confirmed stage. */
        public boolean isConfirmed() {
            return STAGE_CONFIRMED.equals(stage);
        }

        public boolean isRequested() {
            return STAGE_REQUESTED.equals(stage);
        }
    }

    private final File leaseFile;
    private final byte[] leaseKey;
    private final long generation;
    private final OwnershipInvalidator ownershipInvalidator;
    /**
     * Per-process cleared-ownership tombstone. Set once clearOwnership() runs;
     * from then on read() returns null instead of the persisted lease.
     * writeRequested/writeConfirmed (explicitly recreating a lease) reset it.
     * It is deliberately not persisted.
     */
    private volatile boolean ownershipInvalidated;

    /** Strategy used to invalidate the persisted lease. */
    interface OwnershipInvalidator {
        boolean invalidate() throws Exception;
    }

    public HotspotLeaseStore(File dataDir, byte[] leaseIkm) throws Exception {
        leaseFile = new File(dataDir, LEASE_FILE);
        // The constructor keeps only the derived key, not the input keying material.
        leaseKey = SoftApFingerprint.deriveLeaseKey(leaseIkm);
        // Random positive nonzero generation for this instance.
        generation = newNonZeroGeneration();
        ownershipInvalidator = this::invalidatePersistedOwnership;
    }

    /** Constructor with an explicit generation; the key is derived as in the other public one. */
    public HotspotLeaseStore(File dataDir, byte[] leaseIkm, long generation) throws Exception {
        this(new File(dataDir, LEASE_FILE), SoftApFingerprint.deriveLeaseKey(leaseIkm), generation, null);
    }

    HotspotLeaseStore(File leaseFile, byte[] leaseIkm, long generation,
                      OwnershipInvalidator ownershipInvalidator) {
        this.leaseFile = leaseFile;
        // Unlike the public constructors, the key bytes are used as given, not passed through
        // deriveLeaseKey. The clone keeps later changes to the caller's array out of this store.
        this.leaseKey = leaseIkm.clone();
        this.generation = generation;
        // A null invalidator falls back to deleting or truncating the lease file.
        this.ownershipInvalidator = ownershipInvalidator == null
            ? this::invalidatePersistedOwnership : ownershipInvalidator;
    }

    public long generation() {
        return generation;
    }

    public String configHmac(SoftApFingerprint.ConfigIdentity identity) throws Exception {
        return SoftApFingerprint.configHmacHex(leaseKey, identity);
    }

    /** Read the current lease (including start-requested without HMAC), null if missing / corrupt. */
    public Lease read() {
        // The flag is volatile, so a clear in one thread is seen by readers in other threads.
        if (ownershipInvalidated) {
            return null;   // cleared in-process; a delayed write/release cannot resurrect it
        }
        return readPersisted();
    }

    /** Read the persisted lease file directly, bypassing the ownership tombstone. */
    private Lease readPersisted() {
        if (!leaseFile.isFile()) {
            return null;
        }
        String ownerClientId;
        String stage;
        String configHmac;
        long startRequestId;
        long createdAt;
        long generation;
        try {
            List<String> lines = Files.readAllLines(leaseFile.toPath(), StandardCharsets.UTF_8);
            StringBuilder builder = new StringBuilder();
            for (String line : lines) {
                builder.append(line);
            }
            String json = builder.toString();
            // A missing marker rejects empty, truncated or foreign files before any field is
            // parsed.
            if (!json.contains(SCHEMA_MARKER)) {
                return null;
            }
            ownerClientId = extractString(json, "ownerClientId");
            stage = extractString(json, "stage");
            configHmac = extractString(json, "configHmac");
            startRequestId = extractLong(json, "startRequestId", -1L);
            createdAt = extractLong(json, "createdAt", -1L);
            generation = extractLong(json, "generation", -1L);
        } catch (Throwable t) {
            return null;   // fail-closed: corrupt files never become owners
        }
        // The -1 fallbacks mark missing or unparsable numbers. Any negative value rejects the
        // lease, as does a missing owner or a missing configHmac key.
        if (ownerClientId == null || configHmac == null || startRequestId < 0
                || createdAt < 0 || generation < 0) {
            return null;
        }
        // With no stage field, the stage is inferred from the HMAC length. A 64-char value is
        // confirmed; anything else, including "", is requested.
        if (stage == null) {
            // Lease without a stage field: a 64-char hmac means confirmed,
            // anything else means requested.
            stage = configHmac.length() == 64 ? STAGE_CONFIRMED : STAGE_REQUESTED;
        }
        boolean requested = STAGE_REQUESTED.equals(stage);
        boolean confirmed = STAGE_CONFIRMED.equals(stage);
        if (!requested && !confirmed) {
            return null;
        }
        // This still applies when the stage is explicit, so a start-confirmed lease with a short
        // HMAC is rejected.
        if (confirmed && configHmac.length() != 64) {
            return null;   // start-confirmed must carry a 32-byte HMAC
        }
        return new Lease(ownerClientId, startRequestId, createdAt, configHmac,
            generation, stage);
    }

    /** Record a start-requested lease with an empty configHmac. */
    public void writeRequested(String ownerClientId, long startRequestId) throws Exception {
        // A requested lease carries "" as its HMAC. readPersisted() accepts that only under the
        // start-requested stage.
        writeRaw(ownerClientId, startRequestId, STAGE_REQUESTED, "");
    }

    /** Record a start-confirmed lease; {@code configHmacHex} must be 64 hex chars. */
    public void writeConfirmed(String ownerClientId, long startRequestId,
                               String configHmacHex) throws Exception {
        // Only the length is checked here; the characters are not verified to be hex.
        if (configHmacHex == null || configHmacHex.length() != 64) {
            throw new IllegalArgumentException("configHmac must be 64 hex chars");
        }
        writeRaw(ownerClientId, startRequestId, STAGE_CONFIRMED, configHmacHex);
    }

    private void writeRaw(String ownerClientId, long startRequestId, String stage,
                          String configHmacHex) throws Exception {
        if (ownerClientId == null || ownerClientId.isEmpty()) {
            throw new IllegalArgumentException("ownerClientId empty");
        }
        String json = "{" + SCHEMA_MARKER
            + ",\"ownerClientId\":\"" + escape(ownerClientId) + "\""
            + ",\"startRequestId\":" + (startRequestId & 0xFFFFFFFFL)
            + ",\"createdAt\":" + System.currentTimeMillis()
            + ",\"stage\":\"" + stage + "\""
            + ",\"configHmac\":\"" + configHmacHex + "\""
            + ",\"generation\":" + generation + "}\n";
        writeAtomically(leaseFile, json.getBytes(StandardCharsets.UTF_8));
        // This is reset only after the atomic write succeeds. If writing throws, an earlier
        // tombstone stays in place and read() keeps returning null.
        ownershipInvalidated = false;   // explicit recreate of this-incarnation ownership
    }


    /** Rewrite the given lease as confirmed under this store's current generation. */
    public void reclaimWithCurrentGeneration(Lease current) throws Exception {
        // The lease is rewritten with this store's generation and a fresh createdAt. A
        // start-requested lease has an empty configHmac, so writeConfirmed throws for it.
        writeConfirmed(current.ownerClientId, current.startRequestId, current.configHmac);
    }

    /**
     * Invalidate the persisted lease and mark ownership cleared in-process;
     * true only if invalidation succeeded and no persisted lease remains.
     */
    public boolean clearOwnership() {
        boolean cleared = false;
        try {
            cleared = ownershipInvalidator.invalidate();
        } catch (Throwable ignore) {
        }
        // This checks the file directly, bypassing the tombstone. Reading through read() here
        // could report "gone" when a lease is still on disk.
        boolean leaseGone = readPersisted() == null;
        // The tombstone is set even when invalidation failed or threw, so this process stops
        // seeing any lease. The return value is the only signal that a lease may still be on disk.
        ownershipInvalidated = true;
        return cleared && leaseGone;
    }

    private boolean invalidatePersistedOwnership() {
        // If delete fails, the file is truncated to zero bytes and synced. An empty file lacks the
        // schema marker, so readPersisted() treats it as absent.
        if (leaseFile.exists() && !leaseFile.delete()) {
            try (FileOutputStream fos = new FileOutputStream(leaseFile, false)) {
                fos.getFD().sync();
                return true;
            } catch (Throwable ignore) {
                return false;
            }
        }
        return true;
    }

    public boolean exists() {
        return leaseFile.isFile();
    }

    private static long newNonZeroGeneration() {
        SecureRandom random = new SecureRandom();
        long value = 0;
        while (value == 0) {
            // The mask clears the sign bit, so the value is in 1..Long.MAX_VALUE. The loop retries
            // the rare zero result.
            value = random.nextLong() & Long.MAX_VALUE;
        }
        return value;
    }

    private static void writeAtomically(File target, byte[] bytes) throws Exception {
        File parent = target.getParentFile();
        // isDirectory is checked again after mkdirs fails, because the directory may have been
        // created concurrently. Only a directory that is still missing is an error.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("failed to create lease directory: " + parent.getPath());
        }
        // The temporary name is derived from the target path, so it sits in the same directory and
        // the rename stays within one filesystem.
        File tmp = new File(target.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(bytes);
            fos.getFD().sync();
        }
        // The temporary file is fully written and synced before the rename. Readers see either the
        // old lease or the complete new one, never a partial file.
        if (!tmp.renameTo(target)) {
            throw new IOException("failed to replace " + target.getPath());
        }
        setOwnerOnly(target);
    }

    private static void setOwnerOnly(File file) {
        // All permission bits are cleared for everyone first. Read and write are then granted back
        // to the owner only.
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setExecutable(false, false);
        file.setReadable(true, true);
        file.setWritable(true, true);
    }

    private static String extractString(String json, String key) {
        String marker = "\"" + key + "\":\"";
        int start = json.indexOf(marker);
        if (start < 0) {
            return null;
        }
        int valueStart = start + marker.length();
        // The value ends at the first unescaped quote after the marker.
        int valueEnd = valueStart;
        while (valueEnd < json.length() && json.charAt(valueEnd) != '"') {
            if (json.charAt(valueEnd) == '\\') {
                valueEnd++;
            }
            valueEnd++;
        }
        if (valueEnd >= json.length()) {
            return null;
        }
        return unescape(json.substring(valueStart, valueEnd));
    }

    private static long extractLong(String json, String key, long fallback) {
        String marker = "\"" + key + "\":";
        int start = json.indexOf(marker);
        if (start < 0) {
            return fallback;
        }
        int valueStart = start + marker.length();
        int valueEnd = valueStart;
        // Only digits and '-' are collected. A run like "12-3" fails parseLong and yields the
        // fallback.
        while (valueEnd < json.length()
               && (Character.isDigit(json.charAt(valueEnd)) || json.charAt(valueEnd) == '-')) {
            valueEnd++;
        }
        if (valueEnd == valueStart) {
            return fallback;
        }
        try {
            return Long.parseLong(json.substring(valueStart, valueEnd));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String unescape(String value) {
        return value.replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
