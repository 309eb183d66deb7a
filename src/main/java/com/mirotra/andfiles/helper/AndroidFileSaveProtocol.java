/*
 * Holds the string names and numeric codes for the file save bridge, plus two helpers that turn a
 * caller-supplied display name and MIME type into non-empty strings of bounded length.
 */
package com.mirotra.andfiles.helper;

final class AndroidFileSaveProtocol {

    static final String BRIDGE_ACTION =
            "com.mirotra.andfiles.helper.action.BIND_ANDROID_FILE_SAVE_BRIDGE";
    static final String BRIDGE_TARGET_PACKAGE = "com.mirotra.andfiles.helper";
    static final String BRIDGE_EXTRA_BINDER =
            "com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_BRIDGE";
    static final String BRIDGE_EXTRA_USER_ID =
            "com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_USER_ID";
    static final String BRIDGE_EXTRA_DISPLAY_ID =
            "com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_DISPLAY_ID";
    static final String BRIDGE_EXTRA_SESSION_TOKEN =
            "com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_SESSION_TOKEN";
    static final String BRIDGE_EXTRA_VIDEO_SESSION =
            "com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_VIDEO_SESSION";
    static final String BRIDGE_EXTRA_PROTOCOL_VERSION =
            "com.mirotra.andfiles.helper.extra.ANDROID_FILE_SAVE_PROTOCOL_VERSION";

    static final int BRIDGE_PROTOCOL_VERSION = 2;
    static final int BRIDGE_ACK_CLIENT = 2;
    static final int BRIDGE_SAVE_FILE = 1;
    static final int MAX_DISPLAY_NAME_LENGTH = 180;
    static final int MAX_MIME_TYPE_LENGTH = 256;

    private AndroidFileSaveProtocol() {
    }

    /**
     * Replaces '/', '\' and ISO control characters with '_' so the name cannot hold a path
     * separator, then cuts it to 180 characters and trims again, so the result can end up shorter
     * than that. For example, "  a/b\c  " becomes "a_b_c", and a blank name becomes "Android
     * file".
     */
    static String sanitizeDisplayName(String displayName) {
        String trimmed = displayName == null ? "" : displayName.trim();
        if (trimmed.isEmpty()) {
            return "Android file";
        }
        StringBuilder builder = new StringBuilder(trimmed.length());
        for (int index = 0; index < trimmed.length(); index++) {
            char character = trimmed.charAt(index);
            if (character == '/' || character == '\\' || Character.isISOControl(character)) {
                builder.append('_');
            } else {
                builder.append(character);
            }
        }
        String sanitized = builder.toString().trim();
        if (sanitized.isEmpty()) {
            return "Android file";
        }
        return sanitized.length() > MAX_DISPLAY_NAME_LENGTH
                ? sanitized.substring(0, MAX_DISPLAY_NAME_LENGTH).trim()
                : sanitized;
    }

    /**
     * A value that is blank or longer than 256 characters is replaced with
     * "application/octet-stream" rather than cut short; otherwise the characters are not checked.
     */
    static String sanitizeMimeType(String mimeType) {
        String trimmed = mimeType == null ? "" : mimeType.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_MIME_TYPE_LENGTH) {
            return "application/octet-stream";
        }
        return trimmed;
    }
}
