package com.mirotra.andfiles.helper;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MirrorMediaStoreScanner {

    private static final Uri MEDIA_AUTHORITY_URI = Uri.parse("content://media");
    private static final String SCAN_FILE_METHOD = "scan_file";
    private static final String TAG = "DraveTixMediaScan";

    private MirrorMediaStoreScanner() {
    }

    static void scanStoredPathsAsync(Context context, List<String> storedPaths) {
        if (storedPaths == null || storedPaths.isEmpty()) {
            return;
        }
        // Unresolvable paths are skipped, so the scanned list may be shorter than the input, or
        // empty, in which case scanAsync does nothing.
        List<File> files = new ArrayList<>(storedPaths.size());
        for (String storedPath : storedPaths) {
            try {
                files.add(MirrorImeClipboardStore.resolveStoredMirrorFile(storedPath));
            } catch (IOException ignored) {
                // Paths that cannot be resolved are skipped; the rest are still scanned.
            }
        }
        scanAsync(context, files);
    }

    static void scanAsync(Context context, File file) {
        if (file == null) {
            return;
        }
        scanAsync(context, Collections.singletonList(file));
    }

    static void scanAsync(Context context, List<File> files) {
        if (context == null || files == null || files.isEmpty()) {
            return;
        }
        // The thread scans a private copy, so a caller changing its list after this returns does
        // not affect the scan.
        final List<File> snapshot = new ArrayList<>(files);
        Thread thread = new Thread(() -> scan(context, snapshot), "dravetix-mediastore-scan");
        // As a daemon, the thread does not keep the process's VM alive just to finish scanning.
        thread.setDaemon(true);
        thread.start();
    }

    private static void scan(Context context, List<File> files) {
        for (File file : files) {
            if (file == null) {
                continue;
            }
            try {
                context.getContentResolver().call(
                        MEDIA_AUTHORITY_URI,
                        SCAN_FILE_METHOD,
                        file.getPath(),
                        null
                );
            } catch (Throwable error) {
                // Throwable is caught so one failing file does not end the loop. The message is
                // passed through LogRedaction with the file's path and name before logging.
                Log.w(TAG, "MediaStore scan failed: "
                        + LogRedaction.redactMessageWithKnownPaths(error.getMessage(), file.getPath(), file.getName()));
            }
        }
    }
}
