/*
 * Keeps an allow-list of clients in memory and in clients.json, each client keyed by an id and the
 * SHA-256 hex of its token, plus a pending credential envelope in pending_credential.json. The
 * constructor loads and validates the list and drops expired pending records. After that, mutating
 * methods change the list under lock and call persistClients, which rewrites the whole file
 * through a temporary file and then notifies listeners. A credential moves from pending to active:
 * authenticate (on an envelope match) or addPairedClient stores a pending record with a
 * transaction id and expiry through beginPendingTransaction, and activatePending later makes it
 * active and removes the matching envelope. Token checks hash the presented token and compare
 * hashes with constantTimeEquals, while per-client attempt times, kept only in memory, back a
 * one-second rate limit.
 */
package agent.admin;

import text.JsonText;
import app.mirror.LongKeyExtractor;
import app.mirror.ValueFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Persisted client allow-list and pending-credential envelope. */
public final class ClientStore {
    /**
     * Static, so every store in the process shares it; callbacks run after each successful save,
     * and an exception from one is swallowed.
     */
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    /**
     * Guards clients and lastAttemptAt; indexOfClient, indexOfTransaction,
     * beginPendingTransaction, loadClients, loadPendingCredential, deletePendingIfMatches and
     * persistClients take no lock themselves and rely on the caller holding it.
     */
    public final Object lock = new Object();

    /**
     * ClientEntry records in file order, with address persisted as tokenSha256, secure as revoked,
     * note as platform, updatedAt as lastSeenAt, remark as bleSecret, state as credentialState,
     * token as the credential transaction id and expiresAt as the pending expiry, where 0 means
     * none.
     */
    public final ArrayList clients = new ArrayList();

    /**
     * Client id to the millisecond time of its last recorded attempt; held only in memory, so a
     * newly built store starts empty.
     */
    public final HashMap lastAttemptAt = new HashMap();

    public final File clientsFile;
    public final File pendingFile;

    public ClientStore(File dir) throws IOException {
        // The second isDirectory check lets construction continue when mkdirs fails only because
        // the directory appeared in the meantime.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("failed to create client store directory: " + dir.getPath());
        }
        this.clientsFile = new File(dir, "clients.json");
        this.pendingFile = new File(dir, "pending_credential.json");
        // Loading and pruning run under lock so the prune save follows the same locking rule as
        // every other mutation.
        synchronized (lock) {
            loadClients();
            long now = System.currentTimeMillis();
            boolean changed = false;
            // Walks backwards so a removal does not shift entries still to be visited; only
            // pending records whose expiresAt is at or before now are dropped.
            for (int index = clients.size() - 1; index >= 0; index--) {
                ClientEntry client = (ClientEntry) clients.get(index);
                if ("pending".equals(client.state) && client.expiresAt <= now) {
                    clients.remove(index);
                    changed = true;
                }
            }
            // The file is rewritten only when something was dropped.
            if (changed) persistClients();
        }
    }

    /**
     * Null, empty and non-UUID text all end as IOException; the parse error is rewrapped so
     * callers deal with one exception type.
     */
    public static void validateTransactionId(String id) throws IOException {
        if (id == null || id.isEmpty()) throw new IOException("invalid credential transactionId");
        try {
            UUID parsed = UUID.fromString(id);
            // UUID.fromString also accepts forms such as uppercase digits or short groups like
            // 0-0-0-0-0, but their toString differs, so only the canonical lowercase 36-character
            // text passes.
            if (!parsed.toString().equals(id)) throw new IOException("invalid credential transactionId");
        } catch (IllegalArgumentException err) {
            throw new IOException("invalid credential transactionId", err);
        }
    }

    /**
     * Walks the longer length without stopping at the first difference, padding the shorter input
     * with zeros, and seeds diff with the XOR of the lengths so inputs of different length never
     * match, e.g. "ab" against "ab" plus a NUL gives lengths 2 and 3 and diff 1. Null input throws
     * NullPointerException.
     */
    public static boolean constantTimeEquals(String a, String b) {
        byte[] ba = a.getBytes(StandardCharsets.US_ASCII);
        byte[] bb = b.getBytes(StandardCharsets.US_ASCII);
        int maxLen = Math.max(ba.length, bb.length);
        int diff = ba.length ^ bb.length;
        for (int index = 0; index < maxLen; index++) {
            int x = index < ba.length ? ba[index] : 0;
            int y = index < bb.length ? bb[index] : 0;
            diff |= x ^ y;
        }
        return diff == 0;
    }

    /**
     * Turns CR and LF into spaces, trims, then keeps at most 64 code points so a surrogate pair is
     * never split; null gives the empty string, which callers treat as no new name.
     */
    public static String sanitizeName(String name) {
        if (name == null) return "";
        int[] cp = name.replace('\n', ' ').replace('\r', ' ').trim()
            .codePoints().limit(64).toArray();
        return new String(cp, 0, cp.length);
    }

    /**
     * Reads the whole file into memory in 8 KiB chunks; both streams close on return or failure.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        try (FileInputStream fileIn = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            int n;
            while ((n = fileIn.read(data)) != -1) {
                out.write(data, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Clears read, write and execute for everyone, then grants read and write back to the owner
     * only; any call returning false, as on a file system without such bits, becomes an
     * IOException. Execute stays cleared.
     */
    public static void setOwnerOnlyPermissions(File file) throws IOException {
        boolean canClearReadable = file.setReadable(false, false);
        boolean canClearWritable = file.setWritable(false, false);
        boolean canClearExecutable = file.setExecutable(false, false);
        boolean canSetReadable = file.setReadable(true, true);
        boolean canSetWritable = file.setWritable(true, true);
        if (!canClearReadable || !canClearWritable || !canClearExecutable
            || !canSetReadable || !canSetWritable) {
            throw new IOException("failed to set owner-only permissions: " + file.getPath());
        }
    }

    /**
     * Produces 64 lowercase hex characters from the UTF-8 bytes of token; values below 16 get a
     * leading zero so each byte takes two characters, e.g. byte 0x0a gives "0a", not "a".
     * loadClients depends on that fixed length of 64.
     */
    public static String sha256Hex(String token) throws NoSuchAlgorithmException {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
        StringBuilder s = new StringBuilder(d.length * 2);
        for (byte b : d) {
            int v = b & 0xff;
            if (v < 16) s.append('0');
            s.append(Integer.toHexString(v));
        }
        return s.toString();
    }

    public static void validateBleSecret(String secret) throws IOException {
        try {
            byte[] secretBytes = Base64.getDecoder().decode(secret);
            // Requires standard padded Base64 of exactly 32 bytes, i.e. 44 characters ending in
            // one '='; the re-encode comparison rejects any text that decodes to the same bytes
            // but is not spelled that way.
            if (secretBytes.length != 32 || !Base64.getEncoder().encodeToString(secretBytes).equals(secret)) {
                throw new IOException("invalid bleSecret encoding");
            }
        } catch (IllegalArgumentException error) {
            throw new IOException("invalid bleSecret encoding", error);
        }
    }

    public static void validateToken(String token) throws IOException {
        try {
            byte[] tokenBytes = Base64.getUrlDecoder().decode(token);
            // Requires URL-safe Base64 of exactly 32 bytes without padding, i.e. 43 characters;
            // the URL decoder also accepts the padded 44-character form, but re-encoding without
            // padding makes it fail the comparison.
            if (tokenBytes.length != 32
                || !Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes).equals(token)) {
                throw new IOException("invalid token encoding");
            }
        } catch (IllegalArgumentException error) {
            throw new IOException("invalid token encoding", error);
        }
    }

    /** Marks a pending transaction active and removes its matching envelope. */
    public final void activatePending(long now, String transactionId) throws IOException {
        synchronized (lock) {
            // Pending records keep their transaction id in token, so this finds the record being
            // activated.
            int index = indexOfTransaction(transactionId);
            if (index < 0) throw new IOException("credential transaction not found");
            ClientEntry old = (ClientEntry) clients.get(index);
            // An expired record is deleted and that deletion saved before the error, so a late
            // activation also cleans up; an unexpired record in another state only gets the error.
            if (!"pending".equals(old.state) || old.expiresAt <= now) {
                if (old.expiresAt <= now) {
                    clients.remove(index);
                    persistClients();
                }
                throw new IOException("credential transaction is not pending");
            }
            // Copies every field but sets state to active and clears transaction id and expiry,
            // which is what loadClients requires of active records.
            ClientEntry active = new ClientEntry(
                old.id, old.name, old.address, old.createdAt, old.addedVia,
                old.secure, old.note, old.updatedAt, old.remark,
                "active", null, 0
            );
            clients.set(index, active);
            // An envelope naming a different transaction stays on disk; if removal or the save
            // throws, the old pending entry is put back in memory before the error propagates.
            try {
                deletePendingIfMatches(transactionId);
                persistClients();
            } catch (IOException error) {
                clients.set(index, old);
                throw error;
            }
        }
    }

    /**
     * Checks a client's token, first against the pending credential envelope and then against
     * the stored client record.
     */
    public final StatusFlags authenticate(long now, String clientId, String token, String platform) throws IOException, NoSuchAlgorithmException {
        synchronized (lock) {
            // Hashed up front because the envelope path stores this hash and the record paths
            // compare against it.
            String tokenSha256 = sha256Hex(token);
            // May delete a stale envelope, and throws when the envelope is malformed, which fails
            // the whole call.
            PendingCredential pending = loadPendingCredential(now);
            if (pending != null && pending.clientId.equals(clientId)
                && constantTimeEquals(token, pending.token)) {
                // beginPendingTransaction edits clients in place, so a shallow copy is kept to
                // restore the list if the save throws.
                ArrayList rollback = new ArrayList(clients);
                try {
                    // An envelope hit is stored as pending via adb, keeping any existing addedVia
                    // because clearPreviousVia is false; the envelope is not deleted here, so
                    // repeat calls rewrite the same pending record until activatePending runs.
                    beginPendingTransaction(
                        clientId, platform, tokenSha256, pending.bleSecret, now,
                        "adb", false, pending.transactionId, pending.expiresAt
                    );
                    persistClients();
                    return new StatusFlags(false, true, pending.transactionId);
                } catch (IOException error) {
                    clients.clear();
                    clients.addAll(rollback);
                    throw error;
                }
            }
            int index = indexOfClient(clientId);
            // Unknown ids and every later mismatch return all-false flags without touching
            // lastAttemptAt; recording attempts is left to callers.
            if (index < 0) return new StatusFlags(false, false, null);
            ClientEntry existing = (ClientEntry) clients.get(index);
            // A still-pending record answers with its transaction id and is left unchanged.
            if (!existing.secure && "pending".equals(existing.state)
                && existing.expiresAt > now
                && constantTimeEquals(tokenSha256, existing.address)) {
                return new StatusFlags(false, true, existing.token);
            }
            // Records with secure set, persisted as revoked, match neither branch and fall through
            // to the all-false result.
            if (!existing.secure && "active".equals(existing.state)
                && constantTimeEquals(tokenSha256, existing.address)) {
                String nextName = sanitizeName(platform);
                // Saves only when the sanitized platform is a new non-empty name or the stored
                // update time is at least 60 000 ms away in either direction: with updatedAt 1 000
                // 000, now 1 059 999 skips the save and now 1 060 000 saves. Math.abs also
                // triggers a save after the clock goes back a minute or more.
                if ((!nextName.isEmpty() && !nextName.equals(existing.name))
                    || Math.abs(now - existing.updatedAt) >= 60_000) {
                    ClientEntry updated = existing.copyWith(now, nextName, null);
                    clients.set(index, updated);
                    persistClients();
                }
                return new StatusFlags(true, false, null);
            }
            return new StatusFlags(false, false, null);
        }
    }

    /**
     * Refreshes an active, unrevoked client whose token matches; returns null otherwise.
     */
    public final ClientEntry touchClient(String clientId, String token, String platform, String bleSecret, long now) throws IOException, NoSuchAlgorithmException {
        // A null clientId or token throws NullPointerException here; empty ones return null before
        // the lock is taken.
        if (clientId.isEmpty() || token.isEmpty()) return null;
        synchronized (lock) {
            int i = indexOfClient(clientId);
            if (i < 0) return null;
            ClientEntry e = (ClientEntry) clients.get(i);
            // Unlike authenticate, a match here always rewrites and saves the record, passing the
            // time, sanitized platform and bleSecret to copyWith.
            if (!e.secure && "active".equals(e.state) && constantTimeEquals(sha256Hex(token), e.address)) {
                ClientEntry updated = e.copyWith(now, sanitizeName(platform), bleSecret);
                clients.set(i, updated);
                persistClients();
                return updated;
            }
            return null;
        }
    }

    /**
     * Lets the next attempt for this id pass isRateLimited at once.
     */
    public final void clearLastAttempt(String clientId) {
        synchronized (lock) { lastAttemptAt.remove(clientId); }
    }

    public final List snapshotClients() {
        synchronized (lock) {
            // The copy is taken under lock, so later changes to clients do not show in it; the
            // entries themselves are the same objects as in the store.
            return Collections.unmodifiableList(new ArrayList(clients));
        }
    }

    /**
     * Removes the envelope only when it reads, parses and names this transaction id; a missing
     * file, an IOException while reading or parsing, or another id leaves it in place without
     * error.
     */
    public final void deletePendingIfMatches(String transactionId) throws IOException {
        File file = pendingFile;
        if (!file.isFile()) return;
        try {
            Map object = SyncProtocol.parseJsonObject(
                new String(readFileBytes(file), StandardCharsets.UTF_8)
            );
            if (!transactionId.equals(SyncProtocol.getStringOr(object, "transactionId", ""))) {
                return;
            }
        } catch (IOException ignored) {
            return;
        }
        // The second exists check treats a file that vanished between the calls as deleted rather
        // than as a failure.
        if (file.exists() && !file.delete() && file.exists()) {
            throw new IOException("failed to delete pending credential envelope");
        }
    }

    /** Returns the array index of the client or -1 when it is absent. */
    public final int indexOfClient(String clientId) {
        // Linear scan that returns the first match; callers must hold lock.
        for (int i = 0; i < clients.size(); i++) {
            if (((ClientEntry) clients.get(i)).id.equals(clientId)) return i;
        }
        return -1;
    }

    public final int indexOfTransaction(String transactionId) {
        // Null is rejected before equals runs; active records hold null in token, so only pending
        // records can match.
        if (transactionId == null || transactionId.isEmpty()) return -1;
        for (int i = 0; i < clients.size(); i++) {
            if (transactionId.equals(((ClientEntry) clients.get(i)).token)) return i;
        }
        return -1;
    }

    /**
     * True only for an unrevoked active record added via web-bootstrap; isAuthorizedClient checks
     * the same state with the opposite addedVia test.
     */
    public final boolean isWebBootstrapActive(String clientId) {
        synchronized (lock) {
            int i = indexOfClient(clientId);
            return i >= 0
                && !((ClientEntry) clients.get(i)).secure
                && "active".equals(((ClientEntry) clients.get(i)).state)
                && "web-bootstrap".equals(((ClientEntry) clients.get(i)).addedVia);
        }
    }

    /** True when the client's last recorded attempt was less than a second ago. */
    public final boolean isRateLimited(long now, String clientId) {
        synchronized (lock) {
            Long previous = (Long) lastAttemptAt.get(clientId);
            // Example: an attempt recorded at 5 000 makes now 5 999 limited and now 6 000 free; a
            // now earlier than the record gives a negative gap and also counts as limited. Ids
            // never recorded are never limited.
            return previous != null && now - previous < 1_000;
        }
    }

    public final void loadClients() throws IOException {
        // Clears first, so when a later entry fails validation the IOException leaves only the
        // entries read before it in the list.
        clients.clear();
        File clientsFile = this.clientsFile;
        // A missing file means an empty allow-list.
        if (!clientsFile.isFile()) return;
        String text = new String(readFileBytes(clientsFile), StandardCharsets.UTF_8);
        List parsed = SyncProtocol.parseJsonArray(text);
        for (Object value : parsed) {
            if (!(value instanceof Map)) throw new IOException("client entry is not an object");
            Map item = (Map) value;
            // These six keys are required; the keys after them get defaults, so records without
            // credential fields load as active with no platform, seen time or bleSecret.
            for (String key : new String[] {
                "id", "name", "tokenSha256", "addedAt", "addedVia", "revoked"
            }) {
                if (!item.containsKey(key)) {
                    throw new IOException("client schema missing " + key);
                }
            }
            item.putIfAbsent("platform", "");
            item.putIfAbsent("lastSeenAt", Long.valueOf(0));
            item.putIfAbsent("bleSecret", "");
            item.putIfAbsent("credentialState", "active");
            item.putIfAbsent("credentialTransactionId", null);
            item.putIfAbsent("credentialPendingExpiresAt", null);
            // Transaction id and expiry may be JSON null, but a present value of the wrong type is
            // rejected rather than replaced by a default.
            Object transactionValue = item.get("credentialTransactionId");
            String transactionId;
            if (transactionValue == null) {
                transactionId = null;
            } else {
                if (!(transactionValue instanceof String)) throw new IOException("expected nullable string");
                transactionId = (String) transactionValue;
            }
            Object expiresValue = item.get("credentialPendingExpiresAt");
            long pendingExpiresAt;
            if (expiresValue == null) {
                pendingExpiresAt = 0;
            } else {
                if (!(expiresValue instanceof Number)) throw new IOException("expected nullable number");
                pendingExpiresAt = ((Number) expiresValue).longValue();
            }
            ClientEntry c = new ClientEntry(
                SyncProtocol.getStringOr(item, "id", ""),
                SyncProtocol.getStringOr(item, "name", ""),
                SyncProtocol.getStringOr(item, "tokenSha256", ""),
                SyncProtocol.getLongOr(item, "addedAt", 0),
                SyncProtocol.getStringOr(item, "addedVia", ""),
                SyncProtocol.getBooleanOr(item, "revoked", false),
                SyncProtocol.getStringOr(item, "platform", ""),
                SyncProtocol.getLongOr(item, "lastSeenAt", 0),
                SyncProtocol.getStringOr(item, "bleSecret", ""),
                SyncProtocol.getStringOr(item, "credentialState", ""),
                transactionId,
                pendingExpiresAt
            );
            // Length 64 matches sha256Hex output; the characters themselves are not checked to be
            // hex.
            if (c.id.isEmpty() || c.address.length() != 64) {
                throw new IOException("invalid client record identity/token hash");
            }
            boolean pending = "pending".equals(c.state);
            boolean active = "active".equals(c.state);
            if (!pending && !active) throw new IOException("invalid credentialState");
            // Pending records need a canonical UUID transaction id and a positive expiry; active
            // records must have both cleared, which is how persistClients writes them.
            if (pending) {
                validateTransactionId(c.token);
                if (c.expiresAt <= 0) throw new IOException("pending credential missing expiry");
            } else if (c.token != null || c.expiresAt != 0) {
                throw new IOException("active credential contains pending transaction fields");
            }
            // bleSecret is checked only for adb and pairing records and only when non-empty;
            // web-bootstrap records skip it, and any other addedVia, including empty, fails the
            // load.
            if ("adb".equals(c.addedVia) || "pairing".equals(c.addedVia)) {
                if (!c.remark.isEmpty()) validateBleSecret(c.remark);
            } else if (!"web-bootstrap".equals(c.addedVia)) {
                throw new IOException("invalid addedVia");
            }
            clients.add(c);
        }
    }

    /**
     * A well-formed but stale envelope is deleted and yields null; a malformed one throws and
     * stays on disk.
     */
    public final PendingCredential loadPendingCredential(long now) throws IOException {
        File file = pendingFile;
        if (!file.isFile()) return null;
        String text = new String(readFileBytes(file), StandardCharsets.UTF_8);
        // Counts each quoted key followed by optional whitespace and a colon in the raw text and
        // requires exactly one, so duplicate keys that a map parser would collapse are caught
        // before parsing.
        for (String key : new String[] {
            "version", "transactionId", "clientId", "token", "bleSecret", "expiresAt"
        }) {
            String needle = "\"" + key + "\"";
            int count = 0;
            int at = 0;
            while ((at = text.indexOf(needle, at)) >= 0) {
                int colon = at + needle.length();
                while (colon < text.length() && Character.isWhitespace(text.charAt(colon))) {
                    colon++;
                }
                if (colon < text.length() && text.charAt(colon) == ':') count++;
                at += needle.length();
            }
            if (count != 1) throw new IOException("duplicate/missing pending credential field: " + key);
        }
        Map object = SyncProtocol.parseJsonObject(text);
        // Exactly six entries with version 1 means no extra fields are accepted.
        if (object.size() != 6
            || SyncProtocol.getLongOr(object, "version", -1) != 1
            || !object.containsKey("transactionId") || !object.containsKey("clientId")
            || !object.containsKey("token") || !object.containsKey("bleSecret")
            || !object.containsKey("expiresAt")) {
            throw new IOException("invalid pending credential envelope schema");
        }
        String transactionId = SyncProtocol.getStringOr(object, "transactionId", "");
        String clientId = SyncProtocol.getStringOr(object, "clientId", "");
        String token = SyncProtocol.getStringOr(object, "token", "");
        String bleSecret = SyncProtocol.getStringOr(object, "bleSecret", "");
        validateTransactionId(transactionId);
        validateToken(token);
        validateBleSecret(bleSecret);
        long expiresAt = SyncProtocol.getLongOr(object, "expiresAt", 0);
        // The envelope is honoured only within 600 seconds of its last write and before its own
        // expiresAt; otherwise it is deleted.
        if (!clientId.isEmpty() && now - file.lastModified() <= 600_000 && expiresAt > now) {
            return new PendingCredential(
                transactionId, clientId, token, bleSecret,
                expiresAt
            );
        }
        if (file.exists() && !file.delete() && file.exists()) {
            throw new IOException("failed to delete pending credential envelope");
        }
        return null;
    }

    /**
     * Overwrites any earlier time for the id; nothing here removes old entries.
     */
    public final void recordAttempt(long now, String clientId) {
        synchronized (lock) {
            lastAttemptAt.put(clientId, now);
        }
    }

    public final ClientEntry enrollClient(String clientId, String name, String addedVia, String token, long now) throws IOException, NoSuchAlgorithmException {
        // An empty clientId or a null or empty token is rejected; a null clientId throws
        // NullPointerException instead.
        if (clientId.isEmpty() || token == null || token.isEmpty()) throw new IOException("missing clientId/token");
        synchronized (lock) {
            String addr = sha256Hex(token);
            String safe = sanitizeName(name);
            int i = indexOfClient(clientId);
            ClientEntry entry;
            if (i >= 0) {
                ClientEntry old = (ClientEntry) clients.get(i);
                // An existing record may be replaced only when its addedVia is empty or
                // web-bootstrap; the replacement keeps id and createdAt, takes the new hash and
                // addedVia, and keeps the old name when the sanitized name is empty.
                if (!old.addedVia.isEmpty() && !"web-bootstrap".equals(old.addedVia)) {
                    throw new IOException("clientId collides with a non-web client");
                }
                entry = new ClientEntry(old.id, safe.isEmpty() ? old.name : safe, addr, old.createdAt, addedVia, now);
                clients.set(i, entry);
            } else {
                entry = new ClientEntry(clientId, safe, addr, now, addedVia, now);
                clients.add(entry);
            }
            persistClients();
            return entry;
        }
    }

    public final ClientEntry enrollClientRecord(String clientId, String name, String addedVia, String token, long now) throws IOException, NoSuchAlgorithmException {
        // Same checks, replacement rules and save as enrollClient.
        if (clientId.isEmpty() || token == null || token.isEmpty()) throw new IOException("missing clientId/token");
        synchronized (lock) {
            String addr = sha256Hex(token);
            String safe = sanitizeName(name);
            int i = indexOfClient(clientId);
            ClientEntry entry;
            if (i >= 0) {
                ClientEntry old = (ClientEntry) clients.get(i);
                if (!old.addedVia.isEmpty() && !"web-bootstrap".equals(old.addedVia)) {
                    throw new IOException("clientId collides with a non-web client");
                }
                entry = new ClientEntry(old.id, safe.isEmpty() ? old.name : safe, addr, old.createdAt, addedVia, now);
                clients.set(i, entry);
            } else {
                entry = new ClientEntry(clientId, safe, addr, now, addedVia, now);
                clients.add(entry);
            }
            persistClients();
            return entry;
        }
    }

    public final boolean markRevoked(String clientId) throws IOException {
        synchronized (lock) {
            int i = indexOfClient(clientId);
            // False only for an unknown id; an already revoked record returns true without
            // rewriting the file.
            if (i < 0) return false;
            ClientEntry c = (ClientEntry) clients.get(i);
            if (c.secure) return true;
            // Only the revoked flag changes; state, transaction id and expiry are kept, so a
            // revoked pending record stays pending in the file.
            clients.set(i, new ClientEntry(
                c.id, c.name, c.address, c.createdAt, c.addedVia, true, c.note, c.updatedAt, c.remark,
                c.state, c.token, c.expiresAt
            ));
            persistClients();
            return true;
        }
    }

    public final void persistClients() throws IOException {
        // Must run with lock held, as every caller does; it serializes all of clients, so a
        // successful write matches the list at call time.
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < clients.size(); i++) {
            if (i > 0) b.append(',');
            ClientEntry c = (ClientEntry) clients.get(i);
            b.append("{\"id\":");
            JsonText.appendValueAndKey(c.id, ",\"name\":", b);
            JsonText.appendValueAndKey(c.name, ",\"tokenSha256\":", b);
            JsonText.appendValueAndKey(c.address, ",\"addedAt\":", b);
            b.append(c.createdAt);
            b.append(",\"addedVia\":");
            JsonText.appendValueAndKey(c.addedVia, ",\"revoked\":", b);
            b.append(c.secure);
            b.append(",\"platform\":");
            JsonText.appendValueAndKey(c.note, ",\"lastSeenAt\":", b);
            b.append(c.updatedAt);
            b.append(",\"bleSecret\":");
            JsonText.appendValueAndKey(c.remark, ",\"credentialState\":", b);
            JsonText.appendValueAndKey(c.state, ",\"credentialTransactionId\":", b);
            // A null transaction id and a zero expiry are written as JSON null, matching what
            // loadClients expects of active records.
            b.append(c.token == null ? "null" : SyncProtocol.quoteJson(c.token));
            b.append(",\"credentialPendingExpiresAt\":");
            b.append(c.expiresAt == 0 ? "null" : Long.toString(c.expiresAt));
            b.append('}');
        }
        b.append(']');
        byte[] data = b.toString().getBytes(StandardCharsets.UTF_8);
        File target = clientsFile;
        // Writes a sibling .tmp file and renames it over clients.json, so the target is replaced
        // in one rename rather than rewritten in place.
        File tmp = new File(target.getPath() + ".tmp");
        boolean ok = false;
        try {
            try (FileOutputStream fileOut = new FileOutputStream(tmp)) {
                // Permissions are narrowed before any data is written, and sync forces the bytes
                // to disk before the rename.
                setOwnerOnlyPermissions(tmp);
                fileOut.write(data);
                fileOut.getFD().sync();
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("failed to replace " + target.getPath());
            }
            // ok is set before the final chmod so a permission failure there does not try to
            // delete the tmp file, which has already been renamed.
            ok = true;
            setOwnerOnlyPermissions(target);
        } finally {
            // On failure the tmp file is removed; if that removal fails too, its IOException
            // replaces the original error.
            if (!ok && tmp.isFile() && !tmp.delete() && tmp.exists()) {
                throw new IOException("failed to remove credential tmp file");
            }
        }
        // Listeners run only after the file was replaced, on the calling thread while the caller
        // still holds lock.
        for (Runnable l : (CopyOnWriteArrayList<Runnable>) listeners) {
            try {
                l.run();
            } catch (Throwable ignored) {
                // A failing listener does not undo the saved update.
            }
        }
    }

    /**
     * Returns at most 10 active, unrevoked clients in sorted order. Clients cut off the list are
     * removed from the store.
     */
    public final ArrayList listActiveClients(Set pendingIds) throws IOException {
        synchronized (lock) {
            ArrayList result = new ArrayList();
            // Revoked and pending records are neither listed nor pruned.
            for (ClientEntry c : (ArrayList<ClientEntry>) clients) if (!c.secure && "active".equals(c.state)) result.add(c);
            // The order comes from the three comparators in turn, and the entries sorted last are
            // the ones pruned.
            result.sort(Comparator.comparing(new UnlistedFilter(pendingIds))
                .thenComparing(Comparator.comparingLong(new LongKeyExtractor(1)).reversed())
                .thenComparing(new ValueFactory(1)));
            boolean pruned = false;
            // Example: 13 active clients leave 10 in the result, while the 3 sorted last are
            // removed from clients and the file is rewritten once.
            while (result.size() > 10) {
                clients.remove(result.remove(result.size() - 1));
                pruned = true;
            }
            if (pruned) persistClients();
            return result;
        }
    }

    /**
     * Inserts or replaces the client's record with a pending credential. The caller persists the
     * change and handles the envelope file.
     */
    public final ClientEntry beginPendingTransaction(
        String clientId,
        String platform,
        String tokenSha256,
        String bleSecret,
        long now,
        String addedVia,
        boolean clearPreviousVia,
        String transactionId,
        long expiresAt
    ) {
        // Caller must hold lock; nothing is saved here.
        String name = sanitizeName(platform);
        int index = indexOfClient(clientId);
        ClientEntry entry;
        ArrayList items = clients;
        // A replacement keeps id, createdAt, platform and last-seen time, takes the new hash and
        // bleSecret, clears the revoked flag, and uses the sanitized name only if non-empty.
        // addedVia changes only when clearPreviousVia is set or the old value is empty, so a
        // web-bootstrap record stays web-bootstrap under authenticate but becomes pairing under
        // addPairedClient.
        if (index >= 0) {
            ClientEntry existing = (ClientEntry) items.get(index);
            entry = new ClientEntry(
                existing.id,
                name.isEmpty() ? existing.name : name,
                tokenSha256,
                existing.createdAt,
                clearPreviousVia || existing.addedVia.isEmpty() ? addedVia : existing.addedVia,
                false,
                existing.note,
                existing.updatedAt,
                bleSecret,
                "pending",
                transactionId,
                expiresAt
            );
            items.set(index, entry);
            return entry;
        }
        // A new record is created at now, with no platform and last-seen time 0.
        entry = new ClientEntry(
            clientId,
            name,
            tokenSha256,
            now,
            addedVia,
            false,
            "",
            0,
            bleSecret,
            "pending",
            transactionId,
            expiresAt
        );
        items.add(entry);
        return entry;
    }

    /** True for an active, unrevoked desktop client (added via adb or pairing, not web-bootstrap). */
    public final boolean isAuthorizedClient(String clientId) {
        synchronized (lock) {
            // Any addedVia other than web-bootstrap counts, which after loadClients means adb or
            // pairing.
            int i = indexOfClient(clientId);
            return i >= 0
                && !((ClientEntry) clients.get(i)).secure
                && "active".equals(((ClientEntry) clients.get(i)).state)
                && !"web-bootstrap".equals(((ClientEntry) clients.get(i)).addedVia);
        }
    }

    /**
     * Stores an approved pairing as a pending credential (addedVia "pairing", ten minutes), the
     * same record ConnectionHandler's ticket pairing writes; activatePending completes it.
     */
    public final void addPairedClient(String clientId, String clientName, String token, String bleSecret,
                                      String transactionId, long now) throws IOException, NoSuchAlgorithmException {
        // Inputs are validated before the lock is taken, so malformed values never reach the list.
        validateToken(token);
        validateBleSecret(bleSecret);
        validateTransactionId(transactionId);
        synchronized (lock) {
            // The shallow copy restores the list if the save throws, leaving any earlier record
            // for the id as it was.
            ArrayList rollback = new ArrayList(clients);
            try {
                beginPendingTransaction(clientId, clientName, sha256Hex(token), bleSecret, now,
                    "pairing", true, transactionId, now + 600_000);
                persistClients();
            } catch (IOException error) {
                clients.clear();
                clients.addAll(rollback);
                throw error;
            }
        }
    }
}
