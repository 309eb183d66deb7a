package com.google.android.gms.internal.firebase_auth_api;

import com.mirotra.andfiles.helper.MirrorSessionIdentity;

/** Session-token text helpers (the decompiler filed them in this package). */
public final class D_2 {
    private D_2() {
    }

    /** The token as heartbeat and lock file names carry it: lower-case letters, digits, '_'. */
    public static String e(String token) {
        return MirrorSessionIdentity.sanitizeSessionToken(token);
    }
}
