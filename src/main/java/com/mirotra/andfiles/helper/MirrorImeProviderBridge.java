/*
 * Handles mirror IME staging files for a content provider: each file lives in a
 * "mirror-ime-bridge" folder under the app cache dir and is named by a token. For opening, the
 * token comes from the URI's last path segment, and one provider call method deletes a file by the
 * token in its extras. Tokens must match [A-Za-z0-9._-]+, so any token containing '/' is rejected.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Pattern;

final class MirrorImeProviderBridge {

    static final String STAGING_PATH = "mirror-ime-stage";

    private static final String METHOD_DELETE_STAGING = "mirrorImeDeleteStaging";
    private static final String EXTRA_TOKEN = "token";
    private static final Pattern VALID_TOKEN = Pattern.compile("[A-Za-z0-9._-]+");

    private MirrorImeProviderBridge() {
    }

    static boolean handlesMethod(String method) {
        return METHOD_DELETE_STAGING.equals(method);
    }

    /**
     * The delete method always answers status "ok", even when the token is invalid or no file
     * exists. Any other method name gets an "error" entry instead.
     */
    static Bundle handleCall(Context context, String method, Bundle extras) {
        if (METHOD_DELETE_STAGING.equals(method)) {
            deleteStageFile(context, extras != null ? extras.getString(EXTRA_TOKEN) : null);
            return okBundle();
        }
        Bundle bundle = new Bundle();
        bundle.putString("error", "Unknown mirror IME method: " + method);
        return bundle;
    }

    /**
     * A mode containing 'w' (such as "w", "rw" or "wt") creates the folder if needed and opens the
     * file create, write-only and truncate, so "rw" cannot read. Any other mode, including null,
     * opens read-only and requires the file to exist.
     */
    static ParcelFileDescriptor openStagingFile(Context context, Uri uri, String mode) throws FileNotFoundException {
        String token = uri.getLastPathSegment();
        if (!isValidToken(token)) {
            throw new FileNotFoundException("Invalid staging token");
        }
        File file = new File(stageDirectory(context), token);
        if (mode != null && mode.contains("w")) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is not checked; if the folder cannot be made, the open call
                // below throws FileNotFoundException.
                parent.mkdirs();
            }
            return ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_WRITE_ONLY
                            | ParcelFileDescriptor.MODE_TRUNCATE);
        }
        if (!file.exists()) {
            throw new FileNotFoundException("Staging file not found");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static Bundle okBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("status", "ok");
        return bundle;
    }

    private static boolean isValidToken(String token) {
        return token != null && VALID_TOKEN.matcher(token).matches();
    }

    private static File stageDirectory(Context context) {
        return new File(context.getCacheDir(), "mirror-ime-bridge");
    }

    /**
     * An invalid token or a missing file returns silently, and the result of delete() is not
     * checked.
     */
    private static void deleteStageFile(Context context, String token) {
        if (!isValidToken(token)) {
            return;
        }
        File file = new File(stageDirectory(context), token);
        if (file.exists()) {
            file.delete();
        }
    }
}
