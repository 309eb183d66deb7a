package app.mirror;

import app.Log2;
import com.mirotra.andfiles.helper.MirrorSessionIdentity;

import java.util.HashMap;

public abstract class ImeStateFiles {
    public static final HashMap userLocks = new HashMap();


    public static boolean hasActiveState(int userId) throws java.io.IOException, org.json.JSONException {
        java.io.File stateFile = stateFile(userId);
        if (!stateFile.exists()) {
            return false;
        }
        java.io.RandomAccessFile stateFileHandle = new java.io.RandomAccessFile(stateFile, "r");
        try {
            java.nio.channels.FileChannel fileChannel = stateFileHandle.getChannel();
            try {
                java.nio.channels.FileLock sharedLock = fileChannel.lock(0L, Long.MAX_VALUE, true);
                try {
                    app.mirror.ClipboardState clipboardState = readState(stateFileHandle);
                    boolean active = false;
                    if (!clipboardState.sentTexts.isEmpty() || !clipboardState.seenTexts.isEmpty() || trimToNull(clipboardState.text) != null || clipboardState.pending || clipboardState.reset) {
                        active = true;
                    }
                    return active;
                } finally {
                    if (sharedLock != null) {
                        sharedLock.close();
                    }
                }
            } finally {
                if (fileChannel != null) {
                    fileChannel.close();
                }
            }
        } finally {
            stateFileHandle.close();
        }
    }


    public static boolean isMirrorProcessRunning(java.lang.String processId) {
        if (processId == null) {
            return false;
        }
        try {
            int pid = Integer.parseInt(processId.trim());
            if (pid <= 0) {
                return false;
            }
            java.io.File procDir = new java.io.File("/proc/" + pid);
            if (!procDir.isDirectory()) {
                return false;
            }
            java.lang.String cmdline = readFileText(new java.io.File(procDir, "cmdline"));
            if (cmdline == null || cmdline.isEmpty()) {
                return true;
            }
            int nul = cmdline.indexOf('\u0000');
            if (nul >= 0) {
                cmdline = cmdline.substring(0, nul);
            }
            java.lang.String processName = cmdline.trim();
            if (!processName.equals("com.mirotra.andfiles.helper:mirror")) {
                if (!processName.equals("com.mirotra.andfiles.helper:web_mirror")) {
                    return false;
                }
            }
            return true;
        } catch (java.lang.NumberFormatException numberFormatException) {
            return false;
        }
    }


    public static java.lang.String extractValue(java.lang.String text, java.lang.String prefix) {
        for (java.lang.String line : text.split("\\r?\\n")) {
            if (line != null && line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }


    public static void pruneStaleSessions(app.mirror.ClipboardState state, java.lang.String currentSessionToken) {
        java.lang.String keepToken = trimToNull(currentSessionToken);
        java.util.LinkedHashSet<java.lang.String> candidates = new java.util.LinkedHashSet<java.lang.String>(state.sentTexts);
        candidates.addAll(state.seenTexts);
        java.util.LinkedHashSet<java.lang.String> staleTokens = new java.util.LinkedHashSet<java.lang.String>();
        for (java.lang.String token : candidates) {
            if (!token.equals(keepToken)) {
                // A session stays alive while its heartbeat file names it and its mirror process still runs
                boolean alive;
                java.lang.String trimmedToken = trimToNull(token);
                if (trimmedToken != null) {
                    java.io.File heartbeatFile = new java.io.File(com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.heartbeatDir, Log2.concat3("anddrive-mirror-watchdog-heartbeat-", MirrorSessionIdentity.sanitizeSessionToken(trimmedToken), ".txt"));
                    if (heartbeatFile.exists()) {
                        try (java.io.RandomAccessFile heartbeatReader = new java.io.RandomAccessFile(heartbeatFile, "r")) {
                            long heartbeatLength = heartbeatReader.length();
                            if (heartbeatLength > 0 && heartbeatLength <= 65536) {
                                byte[] heartbeatBytes = new byte[(int) heartbeatLength];
                                heartbeatReader.readFully(heartbeatBytes);
                                java.lang.String heartbeatText = new java.lang.String(heartbeatBytes, java.nio.charset.StandardCharsets.UTF_8);
                                java.lang.String heartbeatToken = extractValue(heartbeatText, "SESSION_TOKEN=");
                                java.lang.String pid = extractValue(heartbeatText, "MIRROR_PID=");
                                if (trimmedToken.equals(trimToNull(heartbeatToken))) {
                                    alive = isMirrorProcessRunning(trimToNull(pid));
                                } else {
                                    alive = false;
                                }
                            } else {
                                alive = false;
                            }
                        } catch (java.lang.Throwable throwable) {
                            // An unreadable heartbeat keeps the session
                            alive = true;
                        }
                    } else {
                        alive = false;
                    }
                } else {
                    alive = false;
                }
                if (!alive) {
                    staleTokens.add(token);
                }
            }
        }
        if (staleTokens.isEmpty()) {
            return;
        }
        java.util.Set<java.lang.String> selectedTokens = state.sentTexts;
        java.util.Set<java.lang.String> enabledTokens = state.seenTexts;
        for (java.lang.String token : staleTokens) {
            state.activeTokenPruned |= selectedTokens.contains(token);
            state.enabledTokenPruned |= enabledTokens.contains(token);
        }
        selectedTokens.removeAll(staleTokens);
        enabledTokens.removeAll(staleTokens);
        if (state.activeTokenPruned && selectedTokens.isEmpty() && trimToNull(state.text) != null) {
            state.pending = true;
        }
        if (state.enabledTokenPruned && enabledTokens.isEmpty()) {
            state.reset = true;
        }
        state.timestamp = java.lang.System.currentTimeMillis();
    }


    public static CleanupState registerSession(int userId, java.lang.String sessionToken) throws java.io.IOException, org.json.JSONException {
        if (sessionToken == null || sessionToken.trim().isEmpty()) {
            return new CleanupState(false, false, false, null);
        }
        final java.lang.String key = sessionToken.trim();
        return (CleanupState) withStateLock(userId, key, new app.session.SessionTokenKey(key, 2));
    }


    public static ClipboardState readState(java.io.RandomAccessFile stateFileHandle) throws java.io.IOException, org.json.JSONException {
        app.mirror.ClipboardState state = new app.mirror.ClipboardState();
        if (stateFileHandle.length() <= 0) {
            return state;
        }
        stateFileHandle.seek(0L);
        byte[] bytes = new byte[(int) stateFileHandle.length()];
        stateFileHandle.readFully(bytes);
        java.lang.String content = new java.lang.String(bytes, java.nio.charset.StandardCharsets.UTF_8).trim();
        if (content.isEmpty()) {
            return state;
        }
        org.json.JSONObject json = new org.json.JSONObject(content);
        state.text = json.isNull("originalInputMethodId") ? null : trimToNull(json.optString("originalInputMethodId", null));
        state.timestamp = json.optLong("lastUpdatedAtMs", 0L);
        org.json.JSONArray activeSessions = json.optJSONArray("activeSessionTokens");
        java.util.Set<java.lang.String> sentTexts = state.sentTexts;
        if (activeSessions != null) {
            for (int index = 0; index < activeSessions.length(); index++) {
                java.lang.String sessionToken = trimToNull(activeSessions.optString(index, null));
                if (sessionToken != null) {
                    sentTexts.add(sessionToken);
                }
            }
        }
        org.json.JSONArray enabledSessions = json.optJSONArray("enabledSessionTokens");
        java.util.Set<java.lang.String> seenTexts = state.seenTexts;
        if (enabledSessions != null) {
            for (int index = 0; index < enabledSessions.length(); index++) {
                java.lang.String sessionToken = trimToNull(enabledSessions.optString(index, null));
                if (sessionToken != null) {
                    seenTexts.add(sessionToken);
                }
            }
        } else {
            seenTexts.addAll(sentTexts);
        }
        state.pending = json.optBoolean("pendingRestoreOriginalInputMethod", false);
        state.reset = json.optBoolean("pendingDisableMirrorInputMethod", false);
        if (state.text == null) {
            state.pending = false;
        }
        return state;
    }


    public static java.lang.String readFileText(java.io.File file) {
        if (!file.isFile()) {
            return null;
        }
        try (java.io.RandomAccessFile reader = new java.io.RandomAccessFile(file, "r")) {
            long length = reader.length();
            if (length <= 0 || length > 65536) {
                return null;
            }
            byte[] bytes = new byte[(int) length];
            reader.readFully(bytes);
            return new java.lang.String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.lang.Throwable throwable) {
            return null;
        }
    }


    private static boolean isCurrentFile(java.io.File file, java.io.RandomAccessFile handle) throws java.io.IOException {
        android.system.StructStat opened;
        try {
            opened = android.system.Os.fstat(handle.getFD());
        } catch (android.system.ErrnoException e) {
            throw new java.io.IOException("fstat failed", e);
        }
        try {
            android.system.StructStat current = android.system.Os.stat(file.getPath());
            return opened.st_dev == current.st_dev && opened.st_ino == current.st_ino;
        } catch (android.system.ErrnoException missing) {
            return false;
        }
    }

    public static Object withStateLock(int userId, java.lang.String sessionToken, StateUpdate update) throws java.io.IOException, org.json.JSONException {
        java.io.File stateFile = stateFile(userId);
        java.io.File parent = stateFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        java.io.RandomAccessFile stateFileHandle = new java.io.RandomAccessFile(stateFile, "rw");
        try {
            java.nio.channels.FileChannel fileChannel = stateFileHandle.getChannel();
            try {
                java.nio.channels.FileLock exclusiveLock = fileChannel.lock();
                try {
                    // The last releaser may have deleted the file while this process waited for the
                    // lock; the path is then opened again.
                    if (!isCurrentFile(stateFile, stateFileHandle)) {
                        return withStateLock(userId, sessionToken, update);
                    }
                    app.mirror.ClipboardState state = readState(stateFileHandle);
                    pruneStaleSessions(state, sessionToken);
                    Object result = update.apply(state);
                    if (state.sentTexts.isEmpty() && state.seenTexts.isEmpty() && trimToNull(state.text) == null && !state.pending && !state.reset) {
                        stateFileHandle.setLength(0L);
                    } else {
                        writeState(stateFileHandle, state);
                    }
                    fileChannel.force(true);
                    if (stateFileHandle.length() == 0) {
                        stateFile.delete();
                    }
                    return result;
                } finally {
                    if (exclusiveLock != null) {
                        exclusiveLock.close();
                    }
                }
            } finally {
                if (fileChannel != null) {
                    fileChannel.close();
                }
            }
        } finally {
            stateFileHandle.close();
        }
    }


    public static boolean hasSession(int userId, java.lang.String sessionToken) throws java.io.IOException, org.json.JSONException {
        java.io.File stateFile = stateFile(userId);
        if (!stateFile.exists()) {
            return false;
        }
        java.io.RandomAccessFile stateFileHandle = new java.io.RandomAccessFile(stateFile, "r");
        try {
            java.nio.channels.FileChannel fileChannel = stateFileHandle.getChannel();
            try {
                java.nio.channels.FileLock sharedLock = fileChannel.lock(0L, Long.MAX_VALUE, true);
                try {
                    app.mirror.ClipboardState clipboardState = readState(stateFileHandle);
                    return clipboardState.sentTexts.contains(sessionToken) || clipboardState.seenTexts.contains(sessionToken);
                } finally {
                    if (sharedLock != null) {
                        sharedLock.close();
                    }
                }
            } finally {
                if (fileChannel != null) {
                    fileChannel.close();
                }
            }
        } finally {
            stateFileHandle.close();
        }
    }


    public static java.io.File stateFile(int userId) {
        return new java.io.File(com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.imeStateDir(), "anddrive-mirror-ime-state-user-" + java.lang.Math.max(0, userId) + ".json");
    }


    public static java.lang.String trimToNull(java.lang.String value) {
        if (value == null) {
            return null;
        }
        java.lang.String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }


    public static java.util.LinkedHashSet findUsersWithSession(java.lang.String sessionToken) {
        java.util.LinkedHashSet<java.lang.Integer> result = new java.util.LinkedHashSet<java.lang.Integer>();
        java.lang.String normalized = trimToNull(sessionToken);
        if (normalized == null) {
            return result;
        }
        java.io.File[] files = new java.io.File(com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.imeStateDir()).listFiles();
        if (files == null) {
            return result;
        }
        for (java.io.File file : files) {
            java.lang.Integer userId = null;
            if (file == null) {
                continue;
            }
            java.lang.String name = file.getName();
            if (!name.startsWith("anddrive-mirror-ime-state-user-") || !name.endsWith(".json")) {
                continue;
            }
            java.lang.String value = name.substring("anddrive-mirror-ime-state-user-".length(), name.length() - ".json".length());
            try {
                userId = java.lang.Math.max(0, Integer.parseInt(value));
            } catch (java.lang.NumberFormatException ignored) {
            }
            try {
                if (userId != null && hasSession(userId.intValue(), normalized)) {
                    result.add(userId);
                }
            } catch (java.lang.Throwable ignored) {
            }
        }
        return result;
    }


    public static Object runExclusive(int userId, ThrowingTask task) throws java.io.IOException, org.json.JSONException {
        final java.lang.Object monitor;
        int number = java.lang.Math.max(0, userId);
        java.util.HashMap userLocks = ImeStateFiles.userLocks;
        synchronized (userLocks) {
            java.lang.Object value = userLocks.computeIfAbsent(number, new ImeStateFactory(0));
            monitor = value;
        }
        synchronized (monitor) {
            java.io.File file = new java.io.File(com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.heartbeatDir, "anddrive-mirror-ime-operation-user-" + java.lang.Math.max(0, number) + ".lock");
            java.io.File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            java.io.RandomAccessFile lockFileHandle = new java.io.RandomAccessFile(file, "rw");
            try {
                java.nio.channels.FileChannel fileChannel = lockFileHandle.getChannel();
                try (java.nio.channels.FileLock lock = fileChannel.lock()) {
                    return task.run();
                } finally {
                    if (fileChannel != null) {
                        fileChannel.close();
                    }
                }
            } finally {
                lockFileHandle.close();
            }
        }
    }


    public static void writeState(java.io.RandomAccessFile stateFileHandle, app.mirror.ClipboardState state) throws java.io.IOException, org.json.JSONException {
        org.json.JSONObject json = new org.json.JSONObject();
        json.put("originalInputMethodId", state.text == null ? org.json.JSONObject.NULL : state.text);
        org.json.JSONArray sessionTokens = new org.json.JSONArray();
        java.util.Iterator<java.lang.String> sentTexts = state.sentTexts.iterator();
        while (sentTexts.hasNext()) {
            sessionTokens.put(sentTexts.next());
        }
        json.put("activeSessionTokens", sessionTokens);
        org.json.JSONArray enabledSessionTokens = new org.json.JSONArray();
        java.util.Iterator<java.lang.String> seenTexts = state.seenTexts.iterator();
        while (seenTexts.hasNext()) {
            enabledSessionTokens.put(seenTexts.next());
        }
        json.put("enabledSessionTokens", enabledSessionTokens);
        json.put("pendingRestoreOriginalInputMethod", state.pending);
        json.put("pendingDisableMirrorInputMethod", state.reset);
        json.put("lastUpdatedAtMs", state.timestamp);
        byte[] bytes = json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        stateFileHandle.setLength(0L);
        stateFileHandle.seek(0L);
        stateFileHandle.write(bytes);
    }


}
