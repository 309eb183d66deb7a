/*
 * Binds one SystemClipboardCompat and one Context and forwards each call to MirrorClipboardBridge
 * or the wrapper, so callers need not pass them each time. Reads, image checks and listener
 * registration return the bridge's or wrapper's results unchanged.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;

import com.mirotra.andfiles.clipboard.SystemClipboardCompat;

final class MirrorClipboardDirectAccess {

    private final SystemClipboardCompat systemClipboard;
    private final Context resolverContext;

    MirrorClipboardDirectAccess(SystemClipboardCompat systemClipboard, Context resolverContext) {
        this.systemClipboard = systemClipboard;
        this.resolverContext = resolverContext;
    }

    MirrorImeProtocol.ClipboardPayload readPrimaryClip(boolean includeImage) {
        return MirrorClipboardBridge.readPrimaryClip(systemClipboard, resolverContext, includeImage);
    }

    /**
     * Any failure, including size and kind rejections, becomes false after the message is logged
     * with the token and its image file name redacted.
     */
    boolean writePrimaryClip(MirrorImeProtocol.ClipboardPayload payload, String token) {
        try {
            MirrorClipboardBridge.writePrimaryClip(systemClipboard, resolverContext, payload, token);
            return true;
        } catch (Throwable e) {
            MirrorServerMain.log("CLIPBOARD_DIAG direct write failed: " +
                    LogRedaction.redactMessageWithKnownPaths(e.getMessage(), token,
                            MirrorImeClipboardStore.clipboardImageFileNameFor(token)));
            return false;
        }
    }

    boolean primaryClipDescriptionIndicatesImage() {
        return MirrorClipboardBridge.primaryClipDescriptionIndicatesImage(systemClipboard);
    }

    String primaryClipImageDescriptionToken() {
        return MirrorClipboardBridge.primaryClipImageDescriptionToken(systemClipboard);
    }

    SystemClipboardCompat.ListenerRegistration addPrimaryClipChangedListener(Runnable listener) throws Exception {
        return systemClipboard.addPrimaryClipChangedListener(listener);
    }
}
