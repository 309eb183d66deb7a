/*
 * Disables an input method for one user by running shell commands through a caller-supplied
 * ShellRunner, then checks that it really is off. It first tries `ime disable`, then reads the
 * secure `enabled_input_methods` setting. It drops every colon-separated entry whose id (the part
 * before any ';') matches, writes the rest back or deletes the setting when nothing is left, and
 * re-reads it to confirm. The class keeps no state of its own.
 */
package com.mirotra.andfiles.helper;

import java.util.ArrayList;
import java.util.List;

final class MirrorImeEnabledStateController {

    interface ShellRunner {
        String run(String command) throws Exception;
    }

    private MirrorImeEnabledStateController() {
    }

    /**
     * Negative user ids are clamped to 0. A failed `ime disable` is swallowed, but failures of the
     * settings commands reach the caller. If the id is still listed after the rewrite, this throws
     * IllegalStateException.
     */
    static void disableAndVerify(int userId, String inputMethodId, ShellRunner shellRunner) throws Exception {
        int normalizedUserId = Math.max(0, userId);
        String normalizedInputMethodId = trimToNull(inputMethodId);
        if (normalizedInputMethodId == null) {
            throw new IllegalArgumentException("inputMethodId is empty");
        }
        if (shellRunner == null) {
            throw new IllegalArgumentException("shellRunner == null");
        }

        // User 0 gets no flag, so the commands target the default user; for userId 10 the argument
        // is " --user 10", giving "settings --user 10 get secure ...".
        String userArg = normalizedUserId == 0 ? "" : " --user " + normalizedUserId;
        try {
            shellRunner.run("ime disable" + userArg + " " + shellQuote(normalizedInputMethodId));
        } catch (Exception ignored) {
            // Falls back to removing the persisted enabled entry below.
        }

        String enabledBeforeRemoval = readEnabledInputMethods(userArg, shellRunner);
        if (!containsInputMethod(enabledBeforeRemoval, normalizedInputMethodId)) {
            return;
        }

        // Example: "a/.X;1:b/.Y" without "a/.X" leaves "b/.Y"; every matching entry is removed,
        // whatever subtypes follow its ';'.
        String remaining = withoutInputMethod(enabledBeforeRemoval, normalizedInputMethodId);
        // An empty result deletes the setting rather than writing an empty quoted string.
        if (remaining.isEmpty()) {
            shellRunner.run("settings" + userArg + " delete secure enabled_input_methods");
        } else {
            shellRunner.run("settings" + userArg + " put secure enabled_input_methods " + shellQuote(remaining));
        }

        String enabledAfterRemoval = readEnabledInputMethods(userArg, shellRunner);
        if (containsInputMethod(enabledAfterRemoval, normalizedInputMethodId)) {
            throw new IllegalStateException("mirror input method remained enabled for user " + normalizedUserId);
        }
    }

    /**
     * Stderr is discarded and carriage returns are stripped before trimming. A literal "null" (any
     * case) and a null shell result both read as "", so callers only ever see a string.
     */
    private static String readEnabledInputMethods(String userArg, ShellRunner shellRunner) throws Exception {
        String value = shellRunner.run(
                "settings" + userArg + " get secure enabled_input_methods 2>/dev/null | tr -d '\\r'"
        );
        String normalized = value != null ? value.trim() : null;
        if ("null".equalsIgnoreCase(normalized)) {
            return "";
        }
        return normalized != null ? normalized : "";
    }

    private static boolean containsInputMethod(String enabledInputMethods, String inputMethodId) {
        for (String entry : splitEntries(enabledInputMethods)) {
            if (inputMethodId.equals(entryInputMethodId(entry))) {
                return true;
            }
        }
        return false;
    }

    private static String withoutInputMethod(String enabledInputMethods, String inputMethodId) {
        List<String> remaining = new ArrayList<>();
        for (String entry : splitEntries(enabledInputMethods)) {
            if (inputMethodId.equals(entryInputMethodId(entry))) {
                continue;
            }
            remaining.add(entry);
        }
        return String.join(":", remaining);
    }

    private static List<String> splitEntries(String enabledInputMethods) {
        List<String> entries = new ArrayList<>();
        // A blank or null list yields no entries, and empty pieces between colons (e.g. "a::b")
        // are skipped.
        if (enabledInputMethods == null || enabledInputMethods.trim().isEmpty()) {
            return entries;
        }
        for (String entry : enabledInputMethods.split(":")) {
            String normalized = entry != null ? entry.trim() : "";
            if (!normalized.isEmpty()) {
                entries.add(normalized);
            }
        }
        return entries;
    }

    /**
     * Returns the text before the first ';', trimmed, so "pkg/.Ime;123" compares as "pkg/.Ime".
     */
    private static String entryInputMethodId(String entry) {
        int separator = entry.indexOf(';');
        return (separator >= 0 ? entry.substring(0, separator) : entry).trim();
    }

    /**
     * Wraps the value in single quotes and replaces each embedded quote with '"'"' (close,
     * double-quoted quote, reopen). For example, it's becomes 'it'"'"'s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
