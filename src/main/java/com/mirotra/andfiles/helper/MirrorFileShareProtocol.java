/*
 * Shared constants for the file share bridge. They cover the intent action, the target package,
 * and the extras that carry the binder, protocol version, session token, display id and user id.
 * They also hold the transaction codes that ClientShareHandler answers.
 */
package com.mirotra.andfiles.helper;

final class MirrorFileShareProtocol {
    static final String BRIDGE_ACTION = "com.mirotra.andfiles.helper.action.BIND_MIRROR_FILE_SHARE_BRIDGE";
    static final String BRIDGE_TARGET_PACKAGE = "com.mirotra.andfiles.helper";
    static final String BRIDGE_EXTRA_BINDER = "com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_BRIDGE";
    static final String BRIDGE_EXTRA_PROTOCOL_VERSION =
            "com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_PROTOCOL_VERSION";
    static final String BRIDGE_EXTRA_SESSION_TOKEN =
            "com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_SESSION_TOKEN";
    static final String BRIDGE_EXTRA_DISPLAY_ID =
            "com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_DISPLAY_ID";
    static final String BRIDGE_EXTRA_USER_ID =
            "com.mirotra.andfiles.helper.extra.MIRROR_FILE_SHARE_USER_ID";
    static final int BRIDGE_PROTOCOL_VERSION = 1;

    /**
     * Code 1 hands the client binder to the server, code 2 sends one file, and code 3 commits; the
     * server-facing store replies to 2 and 3 with an int.
     */
    static final int BRIDGE_ACK_CLIENT = 1;
    static final int BRIDGE_SHARE_FILE = 2;
    static final int BRIDGE_SHARE_COMMIT = 3;

    private MirrorFileShareProtocol() {
    }
}
