/*
 * Keeps one JSON lease file per user that records which mirror sessions hold the browser override
 * and which browser was the default before them, so the last session to leave can put it back.
 * Each change runs through withLockedState: it takes an exclusive file lock, reads the state,
 * drops tokens whose heartbeat file no longer points at a live process, applies the caller's
 * change, then writes the file or truncates it. Registering stores the original browser and adds a
 * token. Releasing removes the token and reports when a restore is due, and clearing after a
 * restore forgets the original. Folder scans map state file names back to user ids.
 */
package com.mirotra.andfiles.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods; the private constructor stops instances.
 */
final class FusionBrowserLeaseStore {

    /** State and heartbeat folders; a run off the device points them at folders of its own. */
    static String STATE_DIRECTORY_PATH = "/data/local/tmp";
    static String LOCK_DIRECTORY_PATH = "/data/local/tmp/AndroMeldlock";
    /**
     * State files are named prefix + user id + suffix, and userIdFromStateFile parses that same
     * shape, so changing either constant leaves existing files unread.
     */
    private static final String STATE_FILE_PREFIX = "anddrive-fusion-browser-state-user-";
    private static final String STATE_FILE_SUFFIX = ".json";
    private static final String HEARTBEAT_FILE_PREFIX = "anddrive-mirror-watchdog-heartbeat-";
    private static final String HEARTBEAT_FILE_SUFFIX = ".txt";
    /**
     * readState and writeState share these keys; renaming one makes older files read back as
     * defaults for that field.
     */
    private static final String KEY_ORIGINAL_BROWSER_PACKAGE = "originalBrowserPackage";
    private static final String KEY_ORIGINAL_BROWSER_COMPONENT = "originalBrowserComponent";
    private static final String KEY_PENDING_RESTORE = "pendingRestore";
    private static final String KEY_ACTIVE_SESSION_TOKENS = "activeSessionTokens";
    private static final String KEY_LAST_UPDATED_AT_MS = "lastUpdatedAtMs";

    private FusionBrowserLeaseStore() {
    }

    /**
     * The original browser is stored only when no session is active or none is stored yet, and
     * never when it equals the helper floor package. Example: empty state, original "com.a", floor
     * "com.h" stores "com.a", clears pendingRestore and returns true with "com.a". If the original
     * were "com.h", nothing is stored and false is returned, but the token is still added.
     */
    @NonNull
    static RegistrationResult registerSession(
            int userId,
            @Nullable String sessionToken,
            @Nullable String originalBrowserPackage,
            @Nullable String originalBrowserComponent,
            @Nullable String helperPackageFloor) throws Exception {
        // A blank token is an error here, while releaseSession answers a blank token with an empty
        // result.
        if (sessionToken == null || sessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("sessionToken is empty");
        }
        String helperFloor = trimToNull(helperPackageFloor);
        return withLockedState(userId, state -> {
            String normalizedOriginalPackage = trimToNull(originalBrowserPackage);
            String normalizedOriginalComponent = trimToNull(originalBrowserComponent);
            boolean originalIsHelperFloor = helperFloor != null
                    && helperFloor.equals(normalizedOriginalPackage);
            // The first registration after all sessions are gone replaces any stored original and
            // resets pendingRestore, even if a restore of the older original was still due.
            if (state.activeSessionTokens.isEmpty()
                    && normalizedOriginalPackage != null
                    && !originalIsHelperFloor) {
                state.originalBrowserPackage = normalizedOriginalPackage;
                state.originalBrowserComponent = normalizedOriginalComponent;
                state.pendingRestore = false;
            } else if (trimToNull(state.originalBrowserPackage) == null
                    && normalizedOriginalPackage != null
                    && !originalIsHelperFloor) {
                // Reached while sessions are active but no original is stored; it fills the gap
                // and never replaces an existing original.
                state.originalBrowserPackage = normalizedOriginalPackage;
                state.originalBrowserComponent = normalizedOriginalComponent;
                state.pendingRestore = false;
            }
            boolean shouldSetHelperBrowser = !originalIsHelperFloor;
            // The set removes duplicates, so registering the same token twice leaves one entry.
            state.activeSessionTokens.add(sessionToken.trim());
            state.lastUpdatedAtMs = System.currentTimeMillis();
            return new RegistrationResult(
                    shouldSetHelperBrowser,
                    state.originalBrowserPackage,
                    state.originalBrowserComponent);
        });
    }

    /**
     * A restore is reported whenever the token set ends up empty, even if the token was already
     * gone. For example, the token may have been pruned for a dead heartbeat before this release
     * runs. pendingRestore is then set, which keeps the file from being truncated until
     * clearRestoredStateIfIdle runs.
     */
    @NonNull
    static ReleaseResult releaseSession(
            int userId,
            @Nullable String sessionToken) throws Exception {
        // A blank token returns early without taking the lock or touching the file.
        if (sessionToken == null || sessionToken.trim().isEmpty()) {
            return new ReleaseResult(false, false, null, null);
        }
        return withLockedState(userId, state -> {
            boolean removed = state.activeSessionTokens.remove(sessionToken.trim());
            state.lastUpdatedAtMs = System.currentTimeMillis();
            if (!removed) {
                if (state.activeSessionTokens.isEmpty()) {
                    state.pendingRestore = true;
                }
                return new ReleaseResult(
                        false,
                        state.activeSessionTokens.isEmpty(),
                        state.originalBrowserPackage,
                        state.originalBrowserComponent);
            }
            boolean restoreNow = state.activeSessionTokens.isEmpty();
            if (restoreNow) {
                state.pendingRestore = true;
            }
            return new ReleaseResult(
                    true,
                    restoreNow,
                    state.originalBrowserPackage,
                    state.originalBrowserComponent);
        });
    }

    /**
     * With no active sessions this forgets the original and clears pendingRestore, which lets
     * withLockedState truncate the file. With active sessions only the timestamp changes.
     */
    static void clearRestoredStateIfIdle(int userId) throws Exception {
        withLockedState(userId, state -> {
            if (state.activeSessionTokens.isEmpty()) {
                state.originalBrowserPackage = null;
                state.originalBrowserComponent = null;
                state.pendingRestore = false;
            }
            state.lastUpdatedAtMs = System.currentTimeMillis();
            return null;
        });
    }

    /**
     * Even this read goes through the exclusive write path, so it can prune dead sessions, set
     * pendingRestore and rewrite the file.
     */
    @NonNull
    static OriginalBrowser originalBrowser(int userId) throws Exception {
        return withLockedState(userId, state -> new OriginalBrowser(
                state.originalBrowserPackage,
                state.originalBrowserComponent));
    }

    /**
     * Each file is read under a shared lock without pruning, so a token whose heartbeat has died
     * still counts until a locked mutation prunes it. A failure on one file only skips that user.
     * The set follows listFiles order.
     */
    @NonNull
    static Set<Integer> userIdsWithActiveSession(@Nullable String sessionToken) throws Exception {
        LinkedHashSet<Integer> userIds = new LinkedHashSet<>();
        String normalizedToken = trimToNull(sessionToken);
        if (normalizedToken == null) {
            return userIds;
        }
        File[] files = new File(STATE_DIRECTORY_PATH).listFiles();
        // listFiles returns null when the folder is missing or cannot be listed.
        if (files == null) {
            return userIds;
        }
        for (File file : files) {
            Integer userId = userIdFromStateFile(file);
            if (userId == null) {
                continue;
            }
            try {
                if (stateHasActiveSession(userId, normalizedToken)) {
                    userIds.add(userId);
                }
            } catch (Throwable ignored) {
            }
        }
        return userIds;
    }

    /**
     * Matches file names only, so a user whose state file was truncated to zero length is still
     * listed.
     */
    @NonNull
    static Set<Integer> discoverLeaseStateUserIds() {
        LinkedHashSet<Integer> userIds = new LinkedHashSet<>();
        File[] files = new File(STATE_DIRECTORY_PATH).listFiles();
        if (files == null) {
            return userIds;
        }
        for (File file : files) {
            Integer userId = userIdFromStateFile(file);
            if (userId != null) {
                userIds.add(userId);
            }
        }
        return userIds;
    }

    /**
     * The exclusive lock makes processes take turns on the same user's file. Within one JVM, a
     * second overlapping lock on the same file throws OverlappingFileLockException instead of
     * waiting. Mode "rw" creates the file if it is missing.
     */
    private static <T> T withLockedState(
            int userId,
            @NonNull LeaseMutation<T> mutation) throws Exception {
        if (mutation == null) {
            throw new IllegalArgumentException("mutation == null");
        }
        File stateFile = stateFileForUser(userId);
        File parent = stateFile.getParentFile();
        // The mkdirs result is ignored; if the folder still cannot be made, opening the file
        // throws.
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        try (RandomAccessFile raf = new RandomAccessFile(stateFile, "rw");
             FileChannel channel = raf.getChannel();
             FileLock ignored = channel.lock()) {
            // Sessions whose heartbeat is gone are pruned before the mutation runs, so every
            // caller decides on live tokens only. Pruning the last one sets pendingRestore, which
            // keeps the file from being emptied.
            LeaseState state = readState(raf);
            pruneInactiveSessions(state);
            T result = mutation.apply(state);
            // The file is truncated only when nothing needs to be kept: no tokens, no stored
            // original and no pending restore.
            if (state.activeSessionTokens.isEmpty()
                    && trimToNull(state.originalBrowserPackage) == null
                    && !state.pendingRestore) {
                raf.setLength(0L);
            } else {
                writeState(raf, state);
            }
            // Flushes content and metadata to storage before the lock is released by
            // try-with-resources.
            channel.force(true);
            // The file is kept even when its length is zero, since another process may already
            // hold it open and wait on its lock; an empty file reads as an empty state.
            return result;
        }
    }

    /**
     * A zero-length or whitespace-only file reads as default state. Malformed JSON throws out of
     * withLockedState before the mutation runs, leaving the file as it was.
     */
    @NonNull
    private static LeaseState readState(@NonNull RandomAccessFile raf) throws Exception {
        LeaseState state = new LeaseState();
        if (raf.length() <= 0L) {
            return state;
        }
        raf.seek(0L);
        byte[] buffer = new byte[(int) raf.length()];
        raf.readFully(buffer);
        String json = new String(buffer, StandardCharsets.UTF_8).trim();
        if (json.isEmpty()) {
            return state;
        }
        JSONObject root = new JSONObject(json);
        // isNull is true both for a missing key and for JSON null, so either case reads as no
        // stored browser.
        state.originalBrowserPackage = root.isNull(KEY_ORIGINAL_BROWSER_PACKAGE)
                ? null
                : trimToNull(root.optString(KEY_ORIGINAL_BROWSER_PACKAGE, null));
        state.originalBrowserComponent = root.isNull(KEY_ORIGINAL_BROWSER_COMPONENT)
                ? null
                : trimToNull(root.optString(KEY_ORIGINAL_BROWSER_COMPONENT, null));
        state.pendingRestore = root.optBoolean(KEY_PENDING_RESTORE, false);
        state.lastUpdatedAtMs = root.optLong(KEY_LAST_UPDATED_AT_MS, 0L);
        JSONArray sessions = root.optJSONArray(KEY_ACTIVE_SESSION_TOKENS);
        if (sessions != null) {
            for (int i = 0; i < sessions.length(); i++) {
                // Blank entries are dropped and duplicates collapse in the set.
                String token = trimToNull(sessions.optString(i, null));
                if (token != null) {
                    state.activeSessionTokens.add(token);
                }
            }
        }
        return state;
    }

    private static void writeState(
            @NonNull RandomAccessFile raf,
            @NonNull LeaseState state) throws Exception {
        JSONObject root = new JSONObject();
        // Nulls are written as JSON null so that the isNull checks in readState map them back to
        // null.
        root.put(KEY_ORIGINAL_BROWSER_PACKAGE, state.originalBrowserPackage != null
                ? state.originalBrowserPackage
                : JSONObject.NULL);
        root.put(KEY_ORIGINAL_BROWSER_COMPONENT, state.originalBrowserComponent != null
                ? state.originalBrowserComponent
                : JSONObject.NULL);
        root.put(KEY_PENDING_RESTORE, state.pendingRestore);
        JSONArray sessions = new JSONArray();
        for (String token : state.activeSessionTokens) {
            sessions.put(token);
        }
        root.put(KEY_ACTIVE_SESSION_TOKENS, sessions);
        root.put(KEY_LAST_UPDATED_AT_MS, state.lastUpdatedAtMs);
        byte[] data = root.toString().getBytes(StandardCharsets.UTF_8);
        // Truncating before writing ensures a shorter document leaves no stale bytes from the
        // previous one.
        raf.setLength(0L);
        raf.seek(0L);
        raf.write(data);
    }

    /**
     * A missing file means no session, and the file is not created. Mode "r" allows the shared
     * lock used here.
     */
    private static boolean stateHasActiveSession(
            int userId,
            @NonNull String sessionToken) throws Exception {
        File file = stateFileForUser(userId);
        if (!file.exists()) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
             FileChannel channel = raf.getChannel();
             FileLock ignored = channel.lock(0L, Long.MAX_VALUE, true)) {
            LeaseState state = readState(raf);
            return state.activeSessionTokens.contains(sessionToken);
        }
    }

    /**
     * Order is kept. The timestamp and pendingRestore change only when something was removed.
     * Example: tokens {a, b} with a live heartbeat only for b become {b} with pendingRestore
     * untouched; if neither is live, the set becomes {} and pendingRestore is set.
     */
    private static void pruneInactiveSessions(@NonNull LeaseState state) {
        LinkedHashSet<String> activeTokens = new LinkedHashSet<>();
        for (String token : state.activeSessionTokens) {
            if (isSessionHeartbeatActive(token)) {
                activeTokens.add(token);
            }
        }
        if (activeTokens.size() != state.activeSessionTokens.size()) {
            state.activeSessionTokens.clear();
            state.activeSessionTokens.addAll(activeTokens);
            state.lastUpdatedAtMs = System.currentTimeMillis();
            if (state.activeSessionTokens.isEmpty()) {
                state.pendingRestore = true;
            }
        }
    }

    /**
     * A session is live only if its heartbeat file exists, its SESSION_TOKEN= line equals the
     * token, FUSION_LINK_USERS= is non-blank, and MIRROR_PID= names a live pid. Only the first
     * 4096 bytes are read, so lines past that are not seen. Any read or parse error counts as
     * inactive.
     */
    private static boolean isSessionHeartbeatActive(@Nullable String sessionToken) {
        String normalizedToken = trimToNull(sessionToken);
        if (normalizedToken == null) {
            return false;
        }
        File heartbeatFile = heartbeatFileForSession(normalizedToken);
        if (!heartbeatFile.exists()) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(heartbeatFile, "r")) {
            long length = Math.min(raf.length(), 4096L);
            byte[] buffer = new byte[(int) length];
            raf.readFully(buffer);
            String body = new String(buffer, StandardCharsets.UTF_8);
            if (!normalizedToken.equals(trimToNull(lineValue(body, "SESSION_TOKEN=")))) {
                return false;
            }
            if (trimToNull(lineValue(body, "FUSION_LINK_USERS=")) == null) {
                return false;
            }
            return isPidAlive(trimToNull(lineValue(body, "MIRROR_PID=")));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The file name uses the sanitized token, while isSessionHeartbeatActive compares the
     * SESSION_TOKEN= line with the unsanitized token.
     */
    @NonNull
    private static File heartbeatFileForSession(@NonNull String sessionToken) {
        String sanitizedToken = MirrorSessionIdentity.sanitizeSessionToken(sessionToken);
        return new File(LOCK_DIRECTORY_PATH, HEARTBEAT_FILE_PREFIX + sanitizedToken + HEARTBEAT_FILE_SUFFIX);
    }

    /**
     * Splits on LF or CRLF and returns the untrimmed rest of the first line that starts with the
     * prefix, or null if none does.
     */
    @Nullable
    private static String lineValue(@Nullable String content, @Nullable String prefix) {
        if (content == null || prefix == null) {
            return null;
        }
        for (String line : content.split("\\r?\\n")) {
            if (line != null && line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    /**
     * A pid counts as alive when /proc holds a directory for it. Non-numeric, zero or negative
     * values are false.
     */
    private static boolean isPidAlive(@Nullable String pid) {
        if (pid == null) {
            return false;
        }
        try {
            int pidValue = Integer.parseInt(pid.trim());
            return pidValue > 0 && new File("/proc/" + pidValue).isDirectory();
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Negative user ids are clamped to 0, so users -1 and 0 share one file.
     */
    @NonNull
    private static File stateFileForUser(int userId) {
        return new File(
                STATE_DIRECTORY_PATH,
                STATE_FILE_PREFIX + Math.max(0, userId) + STATE_FILE_SUFFIX);
    }

    /**
     * Reverses stateFileForUser: "...-user-12.json" gives 12, "-user--5.json" gives 0 after
     * clamping, and a non-numeric middle gives null.
     */
    @Nullable
    private static Integer userIdFromStateFile(@Nullable File file) {
        if (file == null) {
            return null;
        }
        String name = file.getName();
        if (!name.startsWith(STATE_FILE_PREFIX) || !name.endsWith(STATE_FILE_SUFFIX)) {
            return null;
        }
        String numeric = name.substring(
                STATE_FILE_PREFIX.length(),
                name.length() - STATE_FILE_SUFFIX.length());
        try {
            return Math.max(0, Integer.parseInt(numeric));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Folds null, empty and whitespace-only strings into null, so later checks test only for null.
     */
    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * sessionRemoved is false when the token was missing after pruning;
     * shouldRestoreOriginalBrowser is true whenever no tokens remain.
     */
    static final class ReleaseResult {
        final boolean sessionRemoved;
        final boolean shouldRestoreOriginalBrowser;
        @Nullable
        final String originalBrowserPackage;
        @Nullable
        final String originalBrowserComponent;

        ReleaseResult(
                boolean sessionRemoved,
                boolean shouldRestoreOriginalBrowser,
                @Nullable String originalBrowserPackage,
                @Nullable String originalBrowserComponent) {
            this.sessionRemoved = sessionRemoved;
            this.shouldRestoreOriginalBrowser = shouldRestoreOriginalBrowser;
            this.originalBrowserPackage = originalBrowserPackage;
            this.originalBrowserComponent = originalBrowserComponent;
        }
    }

    /**
     * Carries the original as stored after registration, which may differ from the value the
     * caller passed in.
     */
    static final class RegistrationResult {
        final boolean shouldSetHelperBrowser;
        @Nullable
        final String originalBrowserPackage;
        @Nullable
        final String originalBrowserComponent;

        RegistrationResult(
                boolean shouldSetHelperBrowser,
                @Nullable String originalBrowserPackage,
                @Nullable String originalBrowserComponent) {
            this.shouldSetHelperBrowser = shouldSetHelperBrowser;
            this.originalBrowserPackage = originalBrowserPackage;
            this.originalBrowserComponent = originalBrowserComponent;
        }
    }

    /**
     * A snapshot read under the lock; it does not follow later changes to the file.
     */
    static final class OriginalBrowser {
        @Nullable
        final String packageName;
        @Nullable
        final String componentName;

        OriginalBrowser(
                @Nullable String packageName,
                @Nullable String componentName) {
            this.packageName = packageName;
            this.componentName = componentName;
        }
    }

    /**
     * Runs while the exclusive lock is held. Its return value becomes withLockedState's result,
     * and an exception from it skips the write.
     */
    private interface LeaseMutation<T> {
        T apply(@NonNull LeaseState state) throws Exception;
    }

    /**
     * In-memory form of one state file. The LinkedHashSet keeps insertion order, and writeState
     * preserves that order in the JSON array.
     */
    private static final class LeaseState {
        @Nullable
        String originalBrowserPackage;
        @Nullable
        String originalBrowserComponent;
        boolean pendingRestore;
        long lastUpdatedAtMs;
        @NonNull
        final Set<String> activeSessionTokens = new LinkedHashSet<>();
    }
}
