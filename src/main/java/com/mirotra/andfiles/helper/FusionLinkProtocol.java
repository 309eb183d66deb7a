/*
 * Shared constants for the bridge binder protocol: two transaction codes, the intent action and
 * extra keys built from the helper package name, and the URL check both sides of the bridge apply.
 */
package com.mirotra.andfiles.helper;

import android.os.IBinder;

import java.util.Locale;

final class FusionLinkProtocol {

    static final String HELPER_PACKAGE_NAME = "com.mirotra.andfiles.helper";
    static final int BRIDGE_PROTOCOL_VERSION = 1;
    /**
     * The codes start at FIRST_CALL_TRANSACTION and go up by one, and the sender and receiver must
     * use the same numbers.
     */
    static final int BRIDGE_OPEN_URL_ON_MAC = IBinder.FIRST_CALL_TRANSACTION;
    static final int BRIDGE_ACK_CLIENT = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final String BRIDGE_ACTION = HELPER_PACKAGE_NAME + ".action.BIND_FUSION_LINK_BRIDGE";
    static final String BRIDGE_TARGET_PACKAGE = HELPER_PACKAGE_NAME;
    static final String BRIDGE_EXTRA_BINDER = HELPER_PACKAGE_NAME + ".extra.FUSION_LINK_BRIDGE";
    static final String BRIDGE_EXTRA_SESSION_TOKEN = HELPER_PACKAGE_NAME + ".extra.FUSION_LINK_SESSION_TOKEN";
    static final String BRIDGE_EXTRA_USER_ID = HELPER_PACKAGE_NAME + ".extra.FUSION_LINK_USER_ID";
    static final String BRIDGE_EXTRA_DISPLAY_ID = HELPER_PACKAGE_NAME + ".extra.FUSION_LINK_DISPLAY_ID";
    static final String BRIDGE_EXTRA_PROTOCOL_VERSION = HELPER_PACKAGE_NAME + ".extra.FUSION_LINK_PROTOCOL_VERSION";
    static final String BRIDGE_EXTRA_ORIGINAL_BROWSER_PACKAGE = HELPER_PACKAGE_NAME + ".extra.FUSION_LINK_ORIGINAL_BROWSER_PACKAGE";
    static final String BRIDGE_EXTRA_ORIGINAL_BROWSER_COMPONENT = HELPER_PACKAGE_NAME + ".extra.FUSION_LINK_ORIGINAL_BROWSER_COMPONENT";
    /**
     * 16 * 1024 = 16384 characters, counted after trimming.
     */
    static final int MAX_URL_LENGTH = 16 * 1024;

    private FusionLinkProtocol() {
    }

    static boolean isSupportedURL(String url) {
        if (url == null) {
            return false;
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_URL_LENGTH) {
            return false;
        }
        String lower = trimmed.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
