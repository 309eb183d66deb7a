package com.mirotra.andfiles.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks user data (file paths, file names, notification tags) before text reaches logcat or
 * stderr. A masked value becomes a short SHA-256 tag, so the same value gives the same tag in
 * every log line and can still be followed without being readable.
 */
public final class LogRedaction {

    /**
     * An absolute path: a '/' that does not follow a word character, '/' or ':' (so URIs such as
     * content://media/... stay readable), up to whitespace, a quote, a bracket, ':' or ','.
     */
    private static final Pattern ABSOLUTE_PATH = Pattern.compile("(?<![\\w/:])/[^\\s'\"()\\[\\]:,;]+");

    private LogRedaction() {
    }

    public static String redactPath(String path) {
        if (path == null) {
            return "null";
        }
        return "<path#" + tag(path) + ">";
    }

    public static String redactName(String name) {
        if (name == null) {
            return "null";
        }
        return "<name#" + tag(name) + ">";
    }

    /** Replaces every absolute path in the message; null stays null. */
    public static String redactMessage(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = ABSOLUTE_PATH.matcher(message);
        StringBuffer out = new StringBuffer(message.length());
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(redactPath(matcher.group())));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Masks the given values first, in one pass and longest first (so a path is masked before a
     * name inside it), wherever they stand between non-alphanumeric characters, whether or not they
     * look like paths; then every remaining absolute path.
     */
    public static String redactMessageWithKnownPaths(String message, String... known) {
        if (message == null) {
            return null;
        }
        String result = message;
        if (known != null) {
            String[] values = Arrays.copyOf(known, known.length);
            Arrays.sort(values, Comparator.nullsLast(
                    Comparator.comparingInt(String::length).reversed()));
            StringBuilder alternatives = new StringBuilder();
            for (String value : values) {
                if (value == null || value.isEmpty()) {
                    continue;
                }
                alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(value));
            }
            if (alternatives.length() > 0) {
                Matcher matcher = Pattern.compile("(?<![\\p{L}\\p{N}])(?:" + alternatives
                        + ")(?![\\p{L}\\p{N}])").matcher(message);
                StringBuffer out = new StringBuffer(message.length());
                while (matcher.find()) {
                    String value = matcher.group();
                    matcher.appendReplacement(out, Matcher.quoteReplacement(
                            value.indexOf('/') >= 0 ? redactPath(value) : redactName(value)));
                }
                matcher.appendTail(out);
                result = out.toString();
            }
        }
        return redactMessage(result);
    }

    /**
     * A notification key is "user|package|id|tag|uid"; only the tag can carry user data, so it is
     * the part masked. A key of another shape is masked whole.
     */
    public static String redactNotificationKey(String key) {
        if (key == null) {
            return "null";
        }
        String[] parts = key.split("\\|", -1);
        if (parts.length != 5) {
            return "<key#" + tag(key) + ">";
        }
        if (!"null".equals(parts[3])) {
            parts[3] = "<tag#" + tag(parts[3]) + ">";
        }
        return String.join("|", parts);
    }

    /**
     * A copy of the throwable whose messages (and those of its causes and suppressed throwables)
     * are redacted; stack traces are kept. The copy prints the original class names.
     */
    public static Throwable redactThrowable(Throwable error) {
        return redactThrowable(error, new IdentityHashMap<>());
    }

    private static Throwable redactThrowable(Throwable error, Map<Throwable, Throwable> seen) {
        if (error == null) {
            return null;
        }
        Throwable done = seen.get(error);
        if (done != null) {
            return done;
        }
        RedactedThrowable copy = new RedactedThrowable(error.getClass().getName(), redactMessage(error.getMessage()));
        seen.put(error, copy);
        copy.setStackTrace(error.getStackTrace());
        Throwable cause = error.getCause();
        if (cause != null && cause != error) {
            copy.initCause(redactThrowable(cause, seen));
        }
        for (Throwable s : error.getSuppressed()) {
            copy.addSuppressed(redactThrowable(s, seen));
        }
        return copy;
    }

    private static String tag(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(8);
            for (int i = 0; i < 4; i++) {
                hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
                hex.append(Character.forDigit(digest[i] & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /** Stands in for the original throwable in logs, printing its class name and redacted message. */
    private static final class RedactedThrowable extends Throwable {
        private final String className;

        RedactedThrowable(String className, String message) {
            super(message);
            this.className = className;
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }

        @Override
        public String toString() {
            String message = getMessage();
            return message != null ? className + ": " + message : className;
        }
    }
}
