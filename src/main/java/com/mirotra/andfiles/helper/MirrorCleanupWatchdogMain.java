/*
 * Watches per-session heartbeat files and, when a heartbeat expires or its file disappears, hands
 * that session to a background SessionStopTask; a sweep mode instead releases leases that dead
 * sessions may have left behind. runWatchdogLoop holds a file lock so that one loop runs at a
 * time, takes file names that a HeartbeatObserver queues under finishLock, and waits on finishLock
 * until the next deadline. processHeartbeatFile turns KEY=VALUE lines into a HeartbeatSession kept
 * in a map keyed by file name. releaseLeases undoes IME, browser-role and file-save leases per
 * user, mostly through shell commands run by runShell.
 */
package com.mirotra.andfiles.helper;

import task.ReleaseMirrorImePolicy;
import task.RestoreMirrorImePolicy;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.Log2;

import mirror.BindingSnapshot;
import app.mirror.HeartbeatObserver;
import app.mirror.HeartbeatSession;
import app.mirror.ImeReconciler;
import app.mirror.ImeStateFiles;
import app.mirror.LoggingExceptionHandler;
import app.mirror.MirrorUtils;
import app.mirror.SessionState;
import app.mirror.SessionStopTask;
import app.mirror.ShellOutputCollector;

public final class MirrorCleanupWatchdogMain {
    /**
     * The folder of the heartbeat files, the watchdog's lock and the IME operation locks; the
     * property dravetix.mirror.lockdir points it elsewhere (tests).
     */
    public static String heartbeatDir = System.getProperty("dravetix.mirror.lockdir", "/data/local/tmp/AndroMeldlock");
    /** The folder of the per-user IME state files: the heartbeat folder's parent (/data/local/tmp). */
    public static String imeStateDir() {
        return new File(heartbeatDir).getParent();
    }

    /** The shell that runShell runs commands with. */
    public static String shell = "/system/bin/sh";

    /**
     * Runs cmd role get-role-holders for the browser role and echoes a marker line only when that
     * command succeeds (&&), so succeeded is true only if the marker comes back; every other
     * nonblank line is a holder package. A runShell failure, such as a timeout or nonzero exit,
     * yields an unsuccessful snapshot with no holders.
     */
    public static BindingSnapshot queryRoleHolders(int userId) {
        LinkedHashSet<String> holders = new LinkedHashSet<>();
        try {
            String[] lines = runShell(30000L,
                    "cmd role get-role-holders" + userArg(userId)
                    + " android.app.role.BROWSER 2>/dev/null && echo __DRAVETIX_ROLE_QUERY_OK__").split("\\r?\\n");
            boolean succeeded = false;
            for (String line : lines) {
                String clean = line == null ? "" : line.trim();
                if ("__DRAVETIX_ROLE_QUERY_OK__".equals(clean)) {
                    succeeded = true;
                } else if (!clean.isEmpty()) {
                    holders.add(clean);
                }
            }
            return new BindingSnapshot(succeeded, holders);
        } catch (Throwable throwable) {
            return new BindingSnapshot(false, holders);
        }
    }

    /**
     * Reads the secure default_input_method setting for the user, with carriage returns stripped
     * and the result trimmed by runShell, or "" on any failure; callers pass it through
     * normalizeSetting, so "" and "null" both become null.
     */
    public static String getDefaultInputMethod(int userId) {
        try {
            return runShell(10000L, "settings" + userArg(userId) + " get secure default_input_method 2>/dev/null | tr -d '\\r'");
        } catch (Throwable throwable) {
            return "";
        }
    }

    /**
     * Reports failure as false instead of throwing, so one user's failure does not stop the
     * caller; the log clamps negative user ids to 0.
     */
    public static boolean disableMirrorInputMethod(int userId) {
        try {
            MirrorImeEnabledStateController.disableAndVerify(userId,
                    "com.mirotra.andfiles.helper/.MirrorInputMethodService", command -> runShell(10_000L, command));
            return true;
        } catch (Throwable throwable) {
            logError("Failed to disable mirror input method for user " + Math.max(0, userId) + ": " + throwable.getMessage());
            return false;
        }
    }

    /**
     * Collects user ids from names of the form anddrive-mirror-ime-state-user-<id>.json, so
     * "...-user-10.json" gives 10; a non-numeric or empty middle is skipped, negative ids become
     * 0, and an unlistable folder gives an empty set.
     */
    public static LinkedHashSet<Integer> listImeStateUsers() {
        LinkedHashSet<Integer> users = new LinkedHashSet<>();
        File[] files = new File(imeStateDir()).listFiles();
        if (files == null) {
            return users;
        }
        for (File file : files) {
            if (file != null) {
                String name = file.getName();
                if (name.startsWith("anddrive-mirror-ime-state-user-") && name.endsWith(".json")) {
                    // Strip the 31-character prefix and the ".json" suffix.
                    String userText = name.substring(31, name.length() - 5);
                    try {
                        users.add(Math.max(0, Integer.parseInt(userText)));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return users;
    }

    public static void logError(String message) {
        Log2.printPrefixed("[AndDrive Mirror Watchdog] ", message, System.err);
    }

    /**
     * A flag is on only as "--flag=1", "=true" or "=yes", case-insensitive after trimming; a bare
     * "--flag" does not match argValue's "name=" prefix and counts as off.
     */
    public static boolean hasFlag(String flag, String[] args) {
        String value = argValue(args, flag, "0");
        boolean enabled = false;
        if (value != null) {
            String normalized = value.trim().toLowerCase();
            if ("1".equals(normalized) || "true".equals(normalized) || "yes".equals(normalized)) {
                enabled = true;
            }
        }
        return enabled;
    }

    /**
     * Returns null without logging when the file is absent and null with a log line on a read
     * error; processHeartbeatFile then checks exists() again to tell a deleted heartbeat from an
     * unreadable one.
     */
    public static String readFileText(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            try (FileInputStream input = new FileInputStream(file)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                while (true) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        byte[] bytes = output.toByteArray();
                        return new String(bytes, StandardCharsets.UTF_8);
                    }
                    output.write(buffer, 0, read);
                }
            }
        } catch (Throwable throwable) {
            logError("Failed to read " + file.getAbsolutePath() + ": " + throwable.getMessage());
            return null;
        }
    }

    /**
     * Has three outcomes: a readable, valid file creates or refreshes the map entry; a deleted
     * file removes the entry and starts a finish thread with reason 1; an existing but unreadable
     * file only restarts the entry's grace window. A readable file that fails validation changes
     * nothing.
     */
    public static void processHeartbeatFile(LinkedHashMap<String, SessionState> watchedSessions,
                                            String fileName,
                                            boolean clientHolding,
                                            int[] pendingFinishCount,
                                            Object finishLock) {
        java.io.File file = new java.io.File(heartbeatDir, fileName);
        String text = readFileText(file);
        if (text != null) {
            LinkedHashSet<Integer> imeUsers = new LinkedHashSet<>();
            LinkedHashSet<Integer> fusionUsers = new LinkedHashSet<>();
            LinkedHashSet<Integer> saveUsers = new LinkedHashSet<>();
            boolean kindSeen = false;
            boolean imeManaged = false;
            String kindText = null;
            Long uptimeMs = null;
            Integer mirrorPid = null;
            String token = null;
            Long timeoutMs = null;
            // Unknown keys are ignored, a repeated scalar key keeps its last value, and repeated
            // user-list keys accumulate into the sets; each substring offset equals its key's
            // length, as "TIMEOUT_MS=" is 11 characters.
            for (String rawLine : text.split("\\r?\\n")) {
                String line = rawLine.trim();
                if (line.startsWith("UPTIME_MS=")) {
                    uptimeMs = MirrorUtils.parseLongOrNull(line.substring(10));
                } else if (line.startsWith("TIMEOUT_MS=")) {
                    timeoutMs = MirrorUtils.parseLongOrNull(line.substring(11));
                } else if (line.startsWith("MIRROR_PID=")) {
                    Long pid = MirrorUtils.parseLongOrNull(line.substring(11));
                    // A zero, negative or unparseable pid leaves mirrorPid null.
                    if (pid != null && pid > 0L) {
                        mirrorPid = pid.intValue();
                    }
                } else if (line.startsWith("SESSION_TOKEN=")) {
                    token = line.substring(14).trim();
                    if (token.isEmpty()) {
                        token = null;
                    }
                } else if (line.startsWith("SESSION_KIND=")) {
                    kindText = line.substring(13).trim();
                    kindSeen = true;
                } else if (line.startsWith("IME_MANAGED=")) {
                    String value = line.substring(12).trim();
                    imeManaged = "1".equals(value) || "true".equalsIgnoreCase(value);
                } else if (line.startsWith("IME_USERS=")) {
                    MirrorUtils.parseUserList(line.substring(10).trim(), imeUsers);
                } else if (line.startsWith("FUSION_LINK_USERS=")) {
                    MirrorUtils.parseUserList(line.substring(18).trim(), fusionUsers);
                } else if (line.startsWith("ANDROID_FILE_SAVE_USERS=")) {
                    MirrorUtils.parseUserList(line.substring(24).trim(), saveUsers);
                }
            }
            // A file without SESSION_KIND counts as kind 1; a parsed kind of 0 invalidates the
            // session below.
            int kind = kindSeen ? Log2.parseSessionKind(kindText) : 1;
            HeartbeatSession current;
            // A session needs an uptime, a positive timeout, a nonempty token and a nonzero kind;
            // otherwise the method returns and any existing entry keeps its previous target and
            // startTime.
            if (uptimeMs != null && timeoutMs != null && timeoutMs > 0L && token != null && kind != 0) {
                current = new HeartbeatSession(uptimeMs, timeoutMs, mirrorPid, token, kind, imeManaged,
                        imeUsers, fusionUsers, saveUsers);
            } else {
                current = null;
            }
            if (current == null) {
                return;
            }
            SessionState session = watchedSessions.get(fileName);
            // A new entry's startTime is now; runWatchdogLoop never expires an entry before
            // startTime + 8000 ms.
            if (session == null) {
                long now = SystemClock.uptimeMillis();
                session = new SessionState();
                session.startTime = now;
                watchedSessions.put(fileName, session);
            }
            session.target = current;
            // clientHolding is sticky: once set by an observer report or by a fresh heartbeat it
            // stays set. For example UPTIME_MS=100000, TIMEOUT_MS=5000 and a current uptime of
            // 104000 give 4000 <= 5000, so it becomes true; UPTIME_MS is compared against
            // SystemClock.uptimeMillis.
            session.clientHolding |= clientHolding
                    || SystemClock.uptimeMillis() - current.uptimeMs <= current.timeoutMs;
            return;
        }
        // The heartbeat was deleted: its entry ends with finish reason 1, while a file that was
        // never tracked is ignored.
        if (!file.exists()) {
            SessionState removed = watchedSessions.remove(fileName);
            if (removed != null) {
                startFinishThread(1,
                        finishLock,
                        fileName,
                        removed.target,
                        pendingFinishCount);
            }
            return;
        }
        // The file exists but could not be read, so the 8000 ms grace window restarts rather than
        // the session being expired on this failure.
        SessionState state = watchedSessions.get(fileName);
        if (state != null) {
            state.startTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Parses the id between '{' and the next ':' of each UserInfo line, so "UserInfo{10:Work:...}"
     * gives 10. If listing fails or yields no user, only user 0 is reconciled. Each user's
     * ImeReconciler(userId, 1) runs under ImeStateFiles.runExclusive, and a failure is logged
     * before moving on to the next user.
     */
    public static void releaseOrphanedImeUsers() {
        Set<Integer> users = new LinkedHashSet<>();
        try {
            String output = runShell(10_000L, "pm list users 2>/dev/null");
            for (String line : output.split("\\r?\\n")) {
                String clean = line == null ? "" : line.trim();
                int userBraceOffset = clean.indexOf('{');
                if (!clean.startsWith("UserInfo") || userBraceOffset < 0) {
                    continue;
                }
                int colonOffset = clean.indexOf(':', userBraceOffset);
                if (colonOffset < 0) {
                    continue;
                }
                try {
                    users.add(Math.max(0, Integer.parseInt(clean.substring(userBraceOffset + 1, colonOffset).trim())));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Throwable throwable) {
            logError("Failed to list device users: " + throwable.getMessage());
        }
        if (users.isEmpty()) {
            users.add(0);
        }
        for (Integer userBox : users) {
            if (userBox == null) {
                continue;
            }
            int userId = Math.max(0, userBox);
            try {
                ImeStateFiles.runExclusive(userId, new ImeReconciler(userId, 1));
            } catch (Throwable throwable) {
                logError("Failed to reconcile orphaned enabled mirror IME for user "
                        + userId + ": " + throwable.getMessage());
            }
        }
    }

    /**
     * Acts only on kind 1 sessions. For each lease kind the user set joins the heartbeat's list
     * with the users the store reports for the token, and falls back to every user that has lease
     * state when both are empty. Per-user failures are logged and skipped. The legacy IME file is
     * restored last, only for IME-managed sessions, and when checkRunningMirrors is set, only if
     * no mirror process is alive.
     */
    public static void releaseLeases(HeartbeatSession session, boolean checkRunningMirrors) {
        if (session.kind != 1) {
            return;
        }
        if (session.imeManaged) {
            Set<Integer> imeUsers = new LinkedHashSet<>(session.imeUsers);
            try {
                imeUsers.addAll(ImeStateFiles.findUsersWithSession(session.token));
            } catch (Throwable throwable) {
                logError("Failed to discover mirror IME lease users: " + throwable.getMessage());
            }
            if (imeUsers.isEmpty()) {
                imeUsers.addAll(listImeStateUsers());
            }
            for (Integer userBox : imeUsers) {
                if (userBox == null) {
                    continue;
                }
                int userId = Math.max(0, userBox);
                try {
                    ImeStateFiles.runExclusive(userId, new ReleaseMirrorImePolicy(userId, session.token));
                } catch (Throwable throwable) {
                    logError("Failed to release mirror IME lease for user " + userId + ": " + throwable.getMessage());
                }
            }
        }
        Set<Integer> browserUsers = new LinkedHashSet<>(session.fusionUsers);
        try {
            browserUsers.addAll(FusionBrowserLeaseStore.userIdsWithActiveSession(session.token));
        } catch (Throwable throwable) {
            logError("Failed to discover fusion browser lease users: " + throwable.getMessage());
        }
        if (browserUsers.isEmpty()) {
            browserUsers.addAll(FusionBrowserLeaseStore.discoverLeaseStateUserIds());
        }
        for (Integer userBox : browserUsers) {
            if (userBox == null) {
                continue;
            }
            int userId = Math.max(0, userBox);
            try {
                FusionBrowserLeaseStore.ReleaseResult browserState = FusionBrowserLeaseStore.releaseSession(userId, session.token);
                // The original browser is put back only when the store asks for it, and the
                // restored state is cleared only after releaseFusionBrowserRole confirms the role
                // change.
                if (browserState.shouldRestoreOriginalBrowser
                        && releaseFusionBrowserRole(userId, browserState.originalBrowserPackage)) {
                    FusionBrowserLeaseStore.clearRestoredStateIfIdle(userId);
                }
            } catch (Throwable throwable) {
                logError("Failed to release fusion browser lease for user " + userId + ": " + throwable.getMessage());
            }
        }
        Set<Integer> saveUsers = new LinkedHashSet<>(session.androidSaveUsers);
        try {
            saveUsers.addAll(AndroidFileSaveComponentLeaseStore.userIdsWithActiveSession(session.token));
        } catch (Throwable throwable) {
            logError("Failed to discover Android file save lease users: " + throwable.getMessage());
        }
        if (saveUsers.isEmpty()) {
            try {
                saveUsers.addAll(AndroidFileSaveComponentLeaseStore.discoverLeaseStateUserIds());
            } catch (Throwable throwable) {
                logError("Failed to discover Android file save lease state users: " + throwable.getMessage());
            }
        }
        for (Integer userBox : saveUsers) {
            if (userBox == null) {
                continue;
            }
            int userId = Math.max(0, userBox);
            try {
                // The store gets the setEnabled method of an ImeReconciler built for this user
                // with 2 as its second argument.
                AndroidFileSaveComponentLeaseStore.releaseSession(userId, session.token, new ImeReconciler(userId, 2)::setEnabled);
            } catch (Throwable throwable) {
                logError("Failed to release Android file save lease for user " + userId + ": " + throwable.getMessage());
            }
        }
        if (checkRunningMirrors) {
            // Leave the legacy IME state alone while any mirror process is still running.
            java.io.File[] procEntries = new java.io.File("/proc").listFiles();
            if (procEntries == null) {
                return;
            }
            // Only numeric /proc entries are pids; the first one that
            // MirrorUtils.isMirrorProcessAlive accepts ends the method before the legacy step, as
            // does an unlistable /proc.
            for (java.io.File procEntry : procEntries) {
                if (procEntry == null || !procEntry.isDirectory()) {
                    continue;
                }
                int parsedPid;
                try {
                    parsedPid = Integer.parseInt(procEntry.getName());
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if (parsedPid > 0 && MirrorUtils.isMirrorProcessAlive(parsedPid)) {
                    return;
                }
            }
        }
        java.io.File legacyState = new java.io.File("/data/local/tmp/anddrive-mirror-ime-original.txt");
        if (session.imeManaged && legacyState.isFile()) {
            try {
                // Runs for user 0 only, under user 0's exclusive IME lock.
                ImeStateFiles.runExclusive(0, new RestoreMirrorImePolicy(legacyState, 20));
            } catch (Throwable throwable) {
                logError("Failed to clean legacy mirror IME state: " + throwable.getMessage());
            }
        }
    }

    /**
     * The first "name=value" with a nonempty value wins, and "name=" entries are skipped, so
     * ["--x=", "--x=5"] gives "5"; with no match the default is returned.
     */
    public static String argValue(String[] args, String name, String defaultValue) {
        for (String arg : args) {
            if (arg.startsWith(name.concat("="))) {
                String value = arg.substring(name.length() + 1);
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return defaultValue;
    }

    /**
     * True when, after the change, the helper no longer holds the browser role and the previous
     * browser (if given) does. A failed query gives false. If the helper does not hold the role,
     * nothing is run. Both role commands end in "|| true" and only log failures, so the result
     * always comes from the second query.
     */
    public static boolean releaseFusionBrowserRole(int userId, String previousBrowser) {
        BindingSnapshot roleQuery = queryRoleHolders(userId);
        String previous = previousBrowser == null ? "" : previousBrowser.trim();
        if (!roleQuery.succeeded) {
            return false;
        }
        Set<String> holders = roleQuery.holders;
        if (!holders.contains("com.mirotra.andfiles.helper")) {
            return previous.isEmpty() || holders.contains(previous);
        }
        // The previous holder is added before the helper is removed; an empty previous value or
        // the helper itself is not re-added.
        if (!previous.isEmpty() && !"com.mirotra.andfiles.helper".equals(previous)) {
            runCleanupCommand(30_000L,
                    "cmd role add-role-holder" + userArg(userId)
                            + " android.app.role.BROWSER " + shellQuote(previous)
                            + " >/dev/null 2>&1 || true");
        }
        runCleanupCommand(30_000L,
                "cmd role remove-role-holder" + userArg(userId)
                        + " android.app.role.BROWSER " + shellQuote("com.mirotra.andfiles.helper")
                        + " >/dev/null 2>&1 || true");
        BindingSnapshot remainingRoleQuery = queryRoleHolders(userId);
        if (!remainingRoleQuery.succeeded) {
            return false;
        }
        Set<String> remainingHolders = remainingRoleQuery.holders;
        return !remainingHolders.contains("com.mirotra.andfiles.helper")
                && (previous.isEmpty() || remainingHolders.contains(previous));
    }

    /**
     * Returns true without doing anything when the default IME is not the mirror service,
     * including when the setting cannot be read. Otherwise it runs ime set up to 3 times, 500 ms
     * apart, and succeeds once the setting reads back the target; a null target or the mirror
     * service itself gives false at once.
     */
    public static boolean restoreInputMethod(int userId, String previousIme) {
        String target = normalizeSetting(previousIme);
        if (!"com.mirotra.andfiles.helper/.MirrorInputMethodService".equals(normalizeSetting(getDefaultInputMethod(userId)))) {
            return true;
        }
        if (target != null && !"com.mirotra.andfiles.helper/.MirrorInputMethodService".equals(target)) {
            for (int attempt = 0; attempt < 3; attempt++) {
                runCleanupCommand(10000L, "ime set" + userArg(userId) + " " + shellQuote(target));
                SystemClock.sleep(500L);
                if (target.equals(normalizeSetting(getDefaultInputMethod(userId)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The uncaught-exception handler wraps the previous default handler.
     */
    public static void main(String[] args) {
        Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler("AndDriveWatchdogCrash", "MirrorCleanupWatchdogMain",
                Thread.getDefaultUncaughtExceptionHandler()));
        try {
            // Sweep mode first sleeps --startup-grace-ms (non-numeric becomes 0, negatives clamp
            // to 0); without it the watchdog loop runs. Normal return exits 0, and any throwable
            // is logged and exits 1.
            if (hasFlag("--sweep-orphans", args)) {
                long graceMs;
                try {
                    graceMs = Long.parseLong(argValue(args, "--startup-grace-ms", Long.toString(0L)));
                } catch (NumberFormatException numberFormatException) {
                    graceMs = 0L;
                }
                SystemClock.sleep(Math.max(0L, graceMs));
                sweepOrphanSessions(hasFlag("--ime-managed", args));
            } else {
                runWatchdogLoop();
            }
            System.exit(0);
        } catch (Throwable throwable) {
            MirrorUtils.logError("AndDriveWatchdogCrash", "Mirror cleanup watchdog stopped with error", throwable);
            System.exit(1);
        }
    }

    /**
     * Best effort: a timeout, nonzero exit or start failure is logged and swallowed.
     */
    public static void runCleanupCommand(long timeoutMs, String command) {
        try {
            runShell(timeoutMs, command);
        } catch (Throwable throwable) {
            logError("Cleanup shell command failed: " + throwable.getMessage());
        }
    }

    /**
     * Runs the command with sh -c, stderr merged into stdout and read by the collector thread. The
     * wait is at least 1000 ms, so a 300 ms timeout waits 1000. On timeout it calls destroy,
     * escalates to destroyForcibly after 500 ms, and throws IllegalStateException. A nonzero exit
     * throws with the trimmed output as the message; checked exceptions leave unchecked through
     * sneakyThrow.
     */
    public static String runShell(long timeoutMs, String command) {
        try {
            Process process = new ProcessBuilder(shell, "-c", command).redirectErrorStream(true).start();
            ShellOutputCollector collector = new ShellOutputCollector(process, 0);
            collector.thread.start();
            long waitMs = Math.max(1000L, timeoutMs);
            TimeUnit unit = TimeUnit.MILLISECONDS;
            if (!process.waitFor(waitMs, unit)) {
                process.destroy();
                if (!process.waitFor(500L, unit)) {
                    process.destroyForcibly();
                    process.waitFor(500L, unit);
                }
                try {
                    collector.thread.join(500L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException("shell command timed out after " + waitMs + "ms");
            }
            try {
                collector.thread.join(500L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes;
            // The output buffer is copied under its own monitor, the lock the collector thread
            // writes under.
            synchronized (collector.output) {
                bytes = collector.output.toByteArray();
            }
            String output = new String(bytes, StandardCharsets.UTF_8).trim();
            if (process.exitValue() != 0) {
                throw new IllegalStateException(output.isEmpty() ? "shell command failed" : output);
            }
            return output;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Processes every anddrive-mirror-watchdog-heartbeat-*.txt in heartbeatDir with clientHolding
     * false; tracked entries whose files are no longer listed are not visited here but reach the
     * loop's deadline check.
     */
    public static void scanHeartbeatFiles(LinkedHashMap<String, SessionState> watchedSessions,
                                          int[] pendingFinishCount,
                                          Object finishLock) {
        java.io.File[] files = new java.io.File(heartbeatDir).listFiles();
        if (files == null) {
            return;
        }
        for (java.io.File file : files) {
            String key = file.getName();
            if (key.startsWith("anddrive-mirror-watchdog-heartbeat-") && key.endsWith(".txt")) {
                processHeartbeatFile(watchedSessions, key, false, pendingFinishCount, finishLock);
            }
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '"'"', so a'b becomes
     * 'a'"'"'b'.
     */
    public static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Keeps the leading space and clamps negatives, so -1 gives " --user 0".
     */
    public static String userArg(int userId) {
        return " --user " + Math.max(0, userId);
    }

    /**
     * Splits on ':', trims, and drops empty parts, so "a::b " gives [a, b]; null or blank input
     * gives an empty list.
     */
    public static ArrayList<String> splitColonList(String value) {
        ArrayList<String> parts = new ArrayList<>();
        if (value != null && !value.trim().isEmpty()) {
            for (String part : value.split(":")) {
                String clean = part == null ? "" : part.trim();
                if (!clean.isEmpty()) {
                    parts.add(clean);
                }
            }
        }
        return parts;
    }

    /**
     * The counter is raised under finishLock before the thread starts, so the loop already sees a
     * finish in flight and keeps running while pendingFinishCount[0] is nonzero; SessionStopTask
     * gets the same lock and counter.
     */
    public static void startFinishThread(int reason, Object finishLock, String fileName,
                                         HeartbeatSession session, int[] pendingFinishCount) {
        synchronized (finishLock) {
            pendingFinishCount[0]++;
        }
        new Thread(new SessionStopTask(reason, finishLock, fileName, session, pendingFinishCount),
                "anddrive-watchdog-finish").start();
    }

    /**
     * Builds a kind-1 session with a fresh token "sweep-<pid>-<hex nanoTime>" and empty user
     * lists, so the users come from the stores' token lookups and the state-file fallbacks; it
     * then reconciles the mirror IME for every device user.
     */
    public static void sweepOrphanSessions(boolean includeImeManaged) {
        logError("Sweeping orphaned session leases (ime users " + listImeStateUsers()
                + ", fusion browser users " + FusionBrowserLeaseStore.discoverLeaseStateUserIds() + ")");
        String token = "sweep-" + android.os.Process.myPid()
                + "-" + Long.toHexString(System.nanoTime());
        releaseLeases(new HeartbeatSession(0L, 0L, null, token,
                        1, includeImeManaged,
                        new LinkedHashSet<Integer>(), new LinkedHashSet<Integer>(),
                        new LinkedHashSet<Integer>()),
                true);
        releaseOrphanedImeUsers();
    }

    /**
     * Returns null for null, blank or any-case "null", the text settings get prints for an unset
     * key, and otherwise the trimmed value.
     */
    public static String normalizeSetting(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return !trimmed.isEmpty() && !"null".equalsIgnoreCase(trimmed) ? trimmed : null;
    }

    /**
     * Returns at once if another holder has the lock file. The observer appends file names to
     * pendingFiles under finishLock. Each pass drains that queue with clientHolding true, expires
     * overdue sessions, then waits on finishLock. Once no session or finish thread remains, it
     * releases the lock, rescans, and stops unless new sessions appeared.
     */
    public static void runWatchdogLoop() throws java.io.IOException, InterruptedException {
        java.io.File lockFile = new java.io.File(heartbeatDir, "anddrive-mirror-watchdog.lock");
        java.io.File lockParent = lockFile.getParentFile();
        if (lockParent != null && !lockParent.exists()) {
            lockParent.mkdirs();
        }
        java.io.RandomAccessFile singleton = new java.io.RandomAccessFile(lockFile, "rw");
        java.nio.channels.FileLock singletonLock = singleton.getChannel().tryLock();
        if (singletonLock == null) {
            return;
        }
        Object finishLock = new Object();
        ArrayDeque<String> pendingFiles = new ArrayDeque<>();
        HeartbeatObserver observer = new HeartbeatObserver(finishLock, pendingFiles);
        observer.startWatching();
        LinkedHashMap<String, SessionState> watchedSessions = new LinkedHashMap<>();
        final int[] pendingFinishCount = {0};
        // Pick up heartbeat files that already exist.
        scanHeartbeatFiles(watchedSessions, pendingFinishCount, finishLock);

        while (true) {
            ArrayList<String> observed;
            synchronized (finishLock) {
                observed = new ArrayList<>(pendingFiles);
                pendingFiles.clear();
            }
            for (String fileName : observed) {
                processHeartbeatFile(watchedSessions, fileName, true, pendingFinishCount, finishLock);
            }

            // The deadline is the later of heartbeat expiry and startTime + 8000; for example
            // uptime 50000, timeout 5000 and startTime 52000 give max(55000, 60000) = 60000.
            long nextExpiryMs = Long.MAX_VALUE;
            for (String key : new ArrayList<>(watchedSessions.keySet())) {
                SessionState session = watchedSessions.get(key);
                long uptimeMs = session.target.uptimeMs;
                // Saturates at Long.MAX_VALUE when uptime plus timeout would overflow.
                long uptimeDeadline = Long.MAX_VALUE - session.target.timeoutMs > uptimeMs
                        ? uptimeMs + session.target.timeoutMs
                        : Long.MAX_VALUE;
                long authoritativeDeadline = session.startTime + 8000L;
                long deadline = Math.max(uptimeDeadline, authoritativeDeadline);
                if (deadline > SystemClock.uptimeMillis()) {
                    nextExpiryMs = Math.min(nextExpiryMs, deadline);
                    continue;
                }
                // The file is reread before expiry, so a refreshed heartbeat extends the deadline
                // and a deleted one ends the session with reason 1 inside processHeartbeatFile.
                processHeartbeatFile(watchedSessions, key, false, pendingFinishCount, finishLock);
                session = watchedSessions.get(key);
                if (session == null) {
                    continue;
                }
                uptimeMs = session.target.uptimeMs;
                uptimeDeadline = Long.MAX_VALUE - session.target.timeoutMs > uptimeMs
                        ? uptimeMs + session.target.timeoutMs
                        : Long.MAX_VALUE;
                deadline = Math.max(uptimeDeadline,
                        session.startTime + 8000L);
                if (deadline > SystemClock.uptimeMillis()) {
                    nextExpiryMs = Math.min(nextExpiryMs, deadline);
                    continue;
                }
                // Still overdue: the finish reason is 2 if a client was ever seen holding the
                // session, else 3.
                watchedSessions.remove(key);
                startFinishThread(session.clientHolding ? 2 : 3,
                        finishLock, key, session.target, pendingFinishCount);
            }

            // Newly queued names loop again at once. While sessions or finish threads remain, it
            // waits until the earliest deadline, or with no deadline until notified (wait(0)); a
            // deadline already due skips the wait.
            synchronized (finishLock) {
                if (!pendingFiles.isEmpty()) {
                    continue;
                }
                if (!watchedSessions.isEmpty() || pendingFinishCount[0] != 0) {
                    long waitMs = nextExpiryMs == Long.MAX_VALUE ? 0L : Math.max(0L,
                            nextExpiryMs - SystemClock.uptimeMillis());
                    if (nextExpiryMs == Long.MAX_VALUE || waitMs > 0L) {
                        finishLock.wait(waitMs);
                    }
                    continue;
                }
            }

            singletonLock.release();
            // Rescan after releasing the lock so heartbeats that appeared meanwhile are not missed.
            scanHeartbeatFiles(watchedSessions, pendingFinishCount, finishLock);
            synchronized (finishLock) {
                observed = new ArrayList<>(pendingFiles);
                pendingFiles.clear();
            }
            for (String fileName : observed) {
                processHeartbeatFile(watchedSessions, fileName, true, pendingFinishCount, finishLock);
            }
            // If sessions appeared, the lock is retried 5 times, 20 ms apart; failing that, the
            // method returns.
            if (!watchedSessions.isEmpty()) {
                singletonLock = null;
                for (int attempt = 0; attempt < 5 && singletonLock == null; attempt++) {
                    singletonLock = singleton.getChannel().tryLock();
                    if (singletonLock == null) {
                        SystemClock.sleep(20L);
                    }
                }
                if (singletonLock == null) {
                    return;
                }
                continue;
            }
            return;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
