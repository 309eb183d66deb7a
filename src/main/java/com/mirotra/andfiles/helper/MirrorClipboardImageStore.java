/*
 * Stages kind 2 payload bytes as a file through MirrorImeClipboardStore for the input-method
 * fallback and returns its absolute path.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;

import java.io.IOException;

final class MirrorClipboardImageStore {
    MirrorClipboardImageStore(Context context, String debugLabel) {
    }

    String storeForImeFallback(MirrorImeProtocol.ClipboardPayload payload, String operationToken)
            throws IOException {
        // Non-image or empty payloads give null; a null or blank token becomes clipboard.
        if (payload == null || payload.kind != 2 || payload.data.length == 0) {
            return null;
        }
        String token = operationToken == null || operationToken.trim().isEmpty()
                ? "clipboard" : operationToken;
        return MirrorImeClipboardStore.storeClipboardImage(payload.data, token).getAbsolutePath();
    }

    void cleanup() {
    }
}
