package com.mirotra.andfiles.helper;

import java.util.Locale;

/**
 * Identity of one mirror session. Values are normalized in the constructor, so fields are never
 * null and the display id is never negative.
 */
public final class MirrorSessionIdentity {

    final int displayId;
    final String sessionToken;
    final String sessionName;

    MirrorSessionIdentity(int displayId, String sessionToken) {
        this.displayId = Math.max(0, displayId);
        String normalizedToken = sessionToken == null ? "" : sessionToken.trim();
        // A blank token is replaced by the current time in hexadecimal, so two sessions created in
        // the same millisecond share a token.
        this.sessionToken = normalizedToken.isEmpty()
                ? Long.toHexString(System.currentTimeMillis())
                : normalizedToken;
        this.sessionName = sanitizeSessionToken(this.sessionToken);
    }

    String sessionScopedIdentifier(String prefix) {
        String normalizedPrefix = prefix == null || prefix.isEmpty() ? "anddrive-mirror" : prefix;
        return normalizedPrefix + ":" + sessionName;
    }

    String sessionThreadName(String prefix) {
        String normalizedPrefix = prefix == null || prefix.isEmpty() ? "anddrive-mirror" : prefix;
        String name = normalizedPrefix + "-" + sessionName;
        // Capped at 64 characters; the truncation can cut into the session name.
        if (name.length() > 64) {
            return name.substring(0, 64);
        }
        return name;
    }

    /**
     * Maps to lowercase ASCII letters and digits; every other character becomes '_'. For example,
     * "Ab-9" becomes "ab_9". A result is empty only when the input is empty.
     */
    public static String sanitizeSessionToken(String sessionToken) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < sessionToken.length(); index++) {
            char character = sessionToken.charAt(index);
            if (character >= 'a' && character <= 'z') {
                result.append(character);
            } else if (character >= 'A' && character <= 'Z') {
                result.append(Character.toLowerCase(character));
            } else if (character >= '0' && character <= '9') {
                result.append(character);
            } else {
                result.append('_');
            }
        }
        String sanitized = result.toString();
        if (sanitized.isEmpty()) {
            sanitized = Long.toHexString(System.currentTimeMillis());
        }
        return sanitized.toLowerCase(Locale.US);
    }
}
