/*
 * Keeps, per Android user, a file-backed lease of active session tokens, calling a component
 * callback with true when the first session registers and with false when the last one leaves.
 * Each change runs under an exclusive lock on the user's JSON state file: it reads the file, drops
 * tokens whose heartbeat no longer shows a live process, applies the change, writes the result,
 * then calls the callback. If the callback throws, the earlier token set is written back and the
 * callback is called again with the opposite value. An empty token set is stored as a zero-length
 * file, which is deleted once no callback is pending.
 */
package com.mirotra.andfiles.helper;

import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;
import android.util.Log;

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
 * All members are static and the constructor is private, so lease state lives only in the files
 * under STATE_DIRECTORY_PATH.
 */
final class AndroidFileSaveComponentLeaseStore {

    /** State and heartbeat folder; a run off the device points it at a folder of its own. */
    static String STATE_DIRECTORY_PATH = "/data/local/tmp/AndroMeldlock";
    /**
     * A state file name is this prefix, the decimal user id and the suffix, so user 10 maps to
     * "anddrive-android-file-save-state-user-10.json"; userIdFromStateFile parses the same pattern
     * back, so the two must stay in step.
     */
    private static final String STATE_FILE_PREFIX = "anddrive-android-file-save-state-user-";
    private static final String STATE_FILE_SUFFIX = ".json";
    /**
     * A heartbeat file name is this prefix, the sanitized session token and the suffix, built in
     * heartbeatFileForSession.
     */
    private static final String HEARTBEAT_FILE_PREFIX = "anddrive-mirror-watchdog-heartbeat-";
    private static final String HEARTBEAT_FILE_SUFFIX = ".txt";
    private static final String KEY_ACTIVE_SESSION_TOKENS = "activeSessionTokens";
    private static final String KEY_LAST_UPDATED_AT_MS = "lastUpdatedAtMs";

    /**
     * Called while the state file lock is held and after the new state is on disk; if that call
     * throws, it is called a second time with the opposite value.
     */
    interface ComponentStateChange {
        void setEnabled(boolean enabled) throws Exception;
    }

    /**
     * Runs on state that was just read and pruned; setting componentStateChangeAfterWrite and
     * componentEnabledAfterWrite asks withLockedState to call the callback after writing.
     */
    private interface LeaseMutation<T> {
        T apply(LeaseState state) throws Exception;
    }

    private AndroidFileSaveComponentLeaseStore() {
    }

    /**
     * Asks for setEnabled(true) only when the pruned token set was empty before the add, so later
     * registrations leave the component alone; re-adding a present token changes only the
     * timestamp. A null or blank token throws here, whereas releaseSession ignores it.
     */
    static void registerSession(
            int userId,
            String sessionToken,
            ComponentStateChange componentStateChange) throws Exception {
        requireValidUserId(userId);
        if (componentStateChange == null) {
            throw new IllegalArgumentException("componentStateChange == null");
        }
        String normalizedToken = trimToNull(sessionToken);
        if (normalizedToken == null) {
            throw new IllegalArgumentException("sessionToken is empty");
        }
        withLockedState(userId, state -> {
            boolean firstActiveSession = state.activeSessionTokens.isEmpty();
            state.activeSessionTokens.add(normalizedToken);
            state.lastUpdatedAtMs = System.currentTimeMillis();
            if (firstActiveSession) {
                state.componentStateChangeAfterWrite = componentStateChange;
                state.componentEnabledAfterWrite = Boolean.TRUE;
            }
            return null;
        });
    }

    /**
     * A blank token returns without touching the file. setEnabled(false) is requested whenever the
     * set is empty afterwards, even when the token was not listed and pruning had already emptied
     * the set.
     */
    static void releaseSession(
            int userId,
            String sessionToken,
            ComponentStateChange componentStateChange) throws Exception {
        requireValidUserId(userId);
        if (componentStateChange == null) {
            throw new IllegalArgumentException("componentStateChange == null");
        }
        String normalizedToken = trimToNull(sessionToken);
        if (normalizedToken == null) {
            return;
        }
        withLockedState(userId, state -> {
            state.activeSessionTokens.remove(normalizedToken);
            state.lastUpdatedAtMs = System.currentTimeMillis();
            if (state.activeSessionTokens.isEmpty()) {
                state.componentStateChangeAfterWrite = componentStateChange;
                state.componentEnabledAfterWrite = Boolean.FALSE;
            }
            return null;
        });
    }

    /**
     * Checks each state file under a shared lock; stale tokens are pruned in memory only and
     * nothing is written back. A file that fails to read is skipped, and a missing folder yields
     * an empty set.
     */
    static Set<Integer> userIdsWithActiveSession(String sessionToken) throws Exception {
        Set<Integer> userIds = new LinkedHashSet<>();
        String normalizedToken = trimToNull(sessionToken);
        if (normalizedToken == null) {
            return userIds;
        }
        File directory = new File(STATE_DIRECTORY_PATH);
        File[] children = directory.listFiles();
        if (children == null) {
            return userIds;
        }
        for (File child : children) {
            Integer userId = userIdFromStateFile(child);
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
     * Parses user ids from file names alone, without opening or locking the files.
     */
    static Set<Integer> discoverLeaseStateUserIds() {
        Set<Integer> userIds = new LinkedHashSet<>();
        File directory = new File(STATE_DIRECTORY_PATH);
        File[] children = directory.listFiles();
        if (children == null) {
            return userIds;
        }
        for (File child : children) {
            Integer userId = userIdFromStateFile(child);
            if (userId != null) {
                userIds.add(userId);
            }
        }
        return userIds;
    }

    /**
     * The exclusive lock is held across read, mutation, write and callback, so processes using the
     * same file apply their changes one at a time. When a callback is pending, the first write
     * keeps an emptied file in place and deletion waits until the callback has succeeded.
     */
    private static <T> T withLockedState(int userId, LeaseMutation<T> mutation) throws Exception {
        if (mutation == null) {
            throw new IllegalArgumentException("mutation == null");
        }
        File stateFile = stateFileForUser(userId);
        File parent = stateFile.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if the folder still cannot be created, opening
            // the file below throws.
            parent.mkdirs();
        }
        try (RandomAccessFile raf = new RandomAccessFile(stateFile, "rw");
             FileChannel channel = raf.getChannel();
             FileLock lock = channel.lock()) {
            // The file may have been unlinked by its last releaser while this process waited for
            // the lock; in that case the path is opened again.
            if (!isCurrentStateFile(stateFile, raf)) {
                return withLockedState(userId, mutation);
            }
            LeaseState state = readState(raf);
            pruneInactiveSessions(state);
            // Taken after pruning, so a rollback writes the pruned set rather than the raw file
            // content.
            LeaseState beforeMutation = state.copyWithoutCallbacks();
            T result = mutation.apply(state);
            ComponentStateChange componentStateChange = state.componentStateChangeAfterWrite;
            Boolean nextEnabled = state.componentEnabledAfterWrite;
            boolean componentWriteAuthorativeAfterPersist =
                    componentStateChange == null || nextEnabled == null;
            persistState(
                    stateFile,
                    raf,
                    channel,
                    state,
                    componentWriteAuthorativeAfterPersist);
            // Example: the first registration writes ["a"], then setEnabled(true) throws; the
            // snapshot, an empty set, is written and its file deleted, setEnabled(false) is
            // attempted, and the first error is rethrown.
            if (componentStateChange != null && nextEnabled != null) {
                try {
                    componentStateChange.setEnabled(nextEnabled);
                    // The set may now be empty after a release, and only once the component has
                    // been switched off is the file removed.
                    deleteEmptyStateFileIfNeeded(stateFile, raf);
                } catch (Throwable error) {
                    persistState(stateFile, raf, channel, beforeMutation, true);
                    try {
                        componentStateChange.setEnabled(!nextEnabled.booleanValue());
                    } catch (Throwable rollbackError) {
                        Log.w(
                                "AndDriveFileSave",
                                "Failed to roll back file save component state: "
                                        + rollbackError.getMessage());
                    }
                    rethrow(error);
                }
            }
            return result;
        }
    }

    /**
     * An empty set is stored as zero bytes rather than as an empty JSON array, which is the form
     * readState and deleteEmptyStateFileIfNeeded take as no leases. force(true) flushes data and
     * metadata before any deletion or callback.
     */
    private static void persistState(
            File stateFile,
            RandomAccessFile raf,
            FileChannel channel,
            LeaseState state,
            boolean deleteIfEmpty) throws Exception {
        if (state.activeSessionTokens.isEmpty()) {
            raf.setLength(0L);
        } else {
            writeState(raf, state);
        }
        channel.force(true);
        if (deleteIfEmpty) {
            deleteEmptyStateFileIfNeeded(stateFile, raf);
        }
    }

    /**
     * Compares the device and inode of the open descriptor with whatever the path names now; if
     * stat fails, for example because the path was deleted, it returns false so the caller opens
     * the path again.
     */
    private static boolean isCurrentStateFile(File stateFile, RandomAccessFile raf)
            throws Exception {
        StructStat opened = Os.fstat(raf.getFD());
        StructStat current;
        try {
            current = Os.stat(stateFile.getPath());
        } catch (ErrnoException missing) {
            return false;
        }
        return opened.st_dev == current.st_dev && opened.st_ino == current.st_ino;
    }

    /**
     * Deletes the path only while the locked file is zero length; the result of delete is not
     * checked.
     */
    private static void deleteEmptyStateFileIfNeeded(File stateFile, RandomAccessFile raf)
            throws Exception {
        if (raf.length() == 0L) {
            stateFile.delete();
        }
    }

    /**
     * A zero-length, blank or unparsable file yields an empty state, so the next write replaces
     * damaged content. Blank or non-string entries are skipped, and repeated tokens collapse in
     * the set.
     */
    private static LeaseState readState(RandomAccessFile raf) throws Exception {
        LeaseState state = new LeaseState();
        if (raf.length() <= 0L) {
            return state;
        }
        raf.seek(0L);
        byte[] bytes = new byte[(int) raf.length()];
        raf.readFully(bytes);
        String content = new String(bytes, StandardCharsets.UTF_8).trim();
        if (content.isEmpty()) {
            return state;
        }
        JSONObject object;
        try {
            object = new JSONObject(content);
        } catch (Throwable ignored) {
            return state;
        }
        state.lastUpdatedAtMs = object.optLong(KEY_LAST_UPDATED_AT_MS, 0L);
        JSONArray array = object.optJSONArray(KEY_ACTIVE_SESSION_TOKENS);
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                String token = trimToNull(array.optString(index, null));
                if (token != null) {
                    state.activeSessionTokens.add(token);
                }
            }
        }
        return state;
    }

    /**
     * Truncates before writing so that shorter JSON leaves no old bytes behind.
     */
    private static void writeState(RandomAccessFile raf, LeaseState state) throws Exception {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        for (String token : state.activeSessionTokens) {
            array.put(token);
        }
        object.put(KEY_ACTIVE_SESSION_TOKENS, array);
        object.put(KEY_LAST_UPDATED_AT_MS, state.lastUpdatedAtMs);
        byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
        raf.setLength(0L);
        raf.seek(0L);
        raf.write(bytes);
    }

    /**
     * A read-only channel with a shared lock lets readers overlap with each other while still
     * waiting for any writer's exclusive lock.
     */
    private static boolean stateHasActiveSession(int userId, String sessionToken) throws Exception {
        requireValidUserId(userId);
        File stateFile = stateFileForUser(userId);
        if (!stateFile.exists()) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(stateFile, "r");
             FileChannel channel = raf.getChannel();
             FileLock lock = channel.lock(0L, Long.MAX_VALUE, true)) {
            LeaseState state = readState(raf);
            pruneInactiveSessions(state);
            return state.activeSessionTokens.contains(sessionToken);
        }
    }

    /**
     * Keeps the surviving tokens in their original order and updates the timestamp only if at
     * least one token was dropped.
     */
    private static void pruneInactiveSessions(LeaseState state) {
        Set<String> activeTokens = new LinkedHashSet<>();
        for (String token : state.activeSessionTokens) {
            if (isSessionHeartbeatActive(token)) {
                activeTokens.add(token);
            }
        }
        if (activeTokens.size() != state.activeSessionTokens.size()) {
            state.activeSessionTokens.clear();
            state.activeSessionTokens.addAll(activeTokens);
            state.lastUpdatedAtMs = System.currentTimeMillis();
        }
    }

    /**
     * A heartbeat counts as live only if its file names this same token on a SESSION_TOKEN= line
     * and its MIROR_PID= line holds a running process id, except in the cases below.
     */
    private static boolean isSessionHeartbeatActive(String sessionToken) {
        String token = trimToNull(sessionToken);
        if (token == null) {
            return false;
        }
        File heartbeatFile = heartbeatFileForSession(token);
        if (!heartbeatFile.exists()) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(heartbeatFile, "r")) {
            long length = raf.length();
            if (length <= 0L) {
                // An empty heartbeat file counts as live.
                return true;
            }
            // A file over 64 KiB counts as dead and is not read.
            if (length > 65536L) {
                return false;
            }
            byte[] bytes = new byte[(int) length];
            raf.readFully(bytes);
            String content = new String(bytes, StandardCharsets.UTF_8);
            String heartbeatToken = trimToNull(lineValue(content, "SESSION_TOKEN="));
            if (!token.equals(heartbeatToken)) {
                return false;
            }
            String mirrorPid = trimToNull(lineValue(content, "MIRROR_PID="));
            return isPidAlive(mirrorPid);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static File heartbeatFileForSession(String sessionToken) {
        String safeToken = MirrorSessionIdentity.sanitizeSessionToken(sessionToken);
        return new File(
                STATE_DIRECTORY_PATH,
                HEARTBEAT_FILE_PREFIX + safeToken + HEARTBEAT_FILE_SUFFIX);
    }

    /**
     * Returns the rest of the first line that starts with the prefix, untrimmed, and handles both
     * LF and CRLF endings; "MIRROR_PID=123\r\n" with prefix "MIRROR_PID=" gives "123".
     */
    private static String lineValue(String content, String prefix) {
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
     * The process counts as alive when /proc/<pid> is a directory; for example "0", "-4" or "abc"
     * give false.
     */
    private static boolean isPidAlive(String text) {
        if (text == null) {
            return false;
        }
        try {
            int pid = Integer.parseInt(text.trim());
            return pid > 0 && new File("/proc/" + pid).isDirectory();
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static File stateFileForUser(int userId) {
        requireValidUserId(userId);
        return new File(STATE_DIRECTORY_PATH, STATE_FILE_PREFIX + userId + STATE_FILE_SUFFIX);
    }

    /**
     * "…-user-0.json" gives 0, while "…-user--1.json" or "…-user-x.json" gives null, so other
     * files in the folder are ignored.
     */
    private static Integer userIdFromStateFile(File file) {
        if (file == null) {
            return null;
        }
        String name = file.getName();
        if (!name.startsWith(STATE_FILE_PREFIX) || !name.endsWith(STATE_FILE_SUFFIX)) {
            return null;
        }
        String middle = name.substring(
                STATE_FILE_PREFIX.length(),
                name.length() - STATE_FILE_SUFFIX.length());
        try {
            int userId = Integer.parseInt(middle);
            return userId >= 0 ? userId : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static void requireValidUserId(int userId) {
        if (userId < 0) {
            throw new IllegalArgumentException("userId must be non-negative");
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Checked and runtime exceptions are rethrown unchanged; an Error or other Throwable is
     * wrapped in an Exception.
     */
    private static void rethrow(Throwable error) throws Exception {
        if (error instanceof Exception) {
            throw (Exception) error;
        }
        throw new Exception(error);
    }

    /**
     * The two AfterWrite fields are an in-memory request for withLockedState and are never written
     * to the file.
     */
    private static final class LeaseState {
        final Set<String> activeSessionTokens = new LinkedHashSet<>();
        long lastUpdatedAtMs;
        ComponentStateChange componentStateChangeAfterWrite;
        Boolean componentEnabledAfterWrite;

        /**
         * The copy holds only the persisted fields and leaves the callback request unset.
         */
        LeaseState copyWithoutCallbacks() {
            LeaseState copy = new LeaseState();
            copy.lastUpdatedAtMs = lastUpdatedAtMs;
            copy.activeSessionTokens.addAll(activeSessionTokens);
            return copy;
        }
    }
}
