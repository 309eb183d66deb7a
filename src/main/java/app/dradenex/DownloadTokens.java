package app.dradenex;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One-shot downloads of a control session ({@code GET /dl/<token>}): a file in agentDir/dl under
 * a random 128-bit token, valid 5 minutes, served once and then deleted (the older
 * agent/web/DownloadRegistry, now per control client).
 */
public final class DownloadTokens {
    public static final long TTL_MS = 5 * 60 * 1000L;

    public static final class Entry {
        public final File file;
        public final String name;
        public final String mime;
        public final long registeredAt;

        Entry(File file, String name, String mime, long registeredAt) {
            this.file = file;
            this.name = name;
            this.mime = mime;
            this.registeredAt = registeredAt;
        }
    }

    public final WebControlSession owner;
    private final SecureRandom random = new SecureRandom();
    private final HashMap<String, Entry> entries = new HashMap<>();

    public DownloadTokens(WebControlSession owner) {
        this.owner = owner;
    }

    /**
     * Registers the file under a new token; with announce the panel gets a {@code file-token}
     * message. False when the session has closed (the caller deletes the file).
     */
    public boolean addFile(File file, String name, String mime, boolean announce) {
        if (owner.closed) return false;
        String token = register(file, name, mime, System.currentTimeMillis());
        if (announce) {
            owner.sendFrame(4, 1, "{\"c\":\"file-token\",\"token\":" + agent.admin.SyncProtocol.quoteJson(token)
                    + ",\"name\":" + agent.admin.SyncProtocol.quoteJson(name) + "}");
        }
        return true;
    }

    public synchronized String register(File file, String name, String mime, long now) {
        prune(now);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder(32);
        for (byte b : bytes) token.append(String.format("%02x", b & 0xff));
        entries.put(token.toString(), new Entry(file, name, mime, now));
        return token.toString();
    }

    /** The entry without using it up (a broken transfer may be retried until the TTL ends). */
    public synchronized Entry peek(String token, long now) {
        prune(now);
        return entries.get(token);
    }

    public synchronized Entry consume(String token, long now) {
        prune(now);
        return entries.remove(token);
    }

    /** Forgets every token and deletes the files (the session ended). */
    public synchronized void clear() {
        for (Entry entry : entries.values()) entry.file.delete();
        entries.clear();
    }

    private void prune(long now) {
        for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext(); ) {
            Entry entry = it.next().getValue();
            if (now - entry.registeredAt > TTL_MS) {
                entry.file.delete();
                it.remove();
            }
        }
    }
}
