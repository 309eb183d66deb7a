/*
 * Writes framed binary messages to the server's output stream. Each frame starts with a type byte:
 * 10 for a clipboard snapshot, 12 for a clipboard-pending signal, 14 for display task state. Every
 * frame is written and flushed while holding the server's stateLock, so frames from different
 * threads cannot interleave. Write failures are logged and swallowed, so callers never see an
 * exception.
 */
package app.mirror;

import app.Log2;
import com.mirotra.andfiles.helper.MirrorServerMain;

public final class MirrorMessageSender {
    public final MirrorServerMain server;


    public MirrorMessageSender(MirrorServerMain mirrorServerMain) {
        this.server = mirrorServerMain;
    }


    public void sendClipboardSnapshot(app.clipboard.ClipPayload clipPayload) {
        MirrorServerMain mirrorServerMain = this.server;
        try {
            synchronized (mirrorServerMain.stateLock) {
                mirrorServerMain.output.writeByte(10);
                java.io.DataOutputStream dataOutputStream = mirrorServerMain.output;
                dataOutputStream.writeByte(clipPayload.kind);
                byte[] clipboardData = clipPayload.data;
                // The frame is the type byte, then the kind byte, a big-endian int length, and the
                // payload. A 3-byte payload gives 1 + 1 + 4 + 3 = 9 bytes. An empty payload still
                // sends its zero length.
                dataOutputStream.writeInt(clipboardData.length);
                if (clipboardData.length > 0) {
                    dataOutputStream.write(clipboardData);
                }
                mirrorServerMain.output.flush();
            }
            // The log line sits inside the try after the flush, so it is written only if the whole
            // frame went out.
            mirrorServerMain.log("inputMethodClipboardSnapshot sent kind=" + ((int) clipPayload.kind) + " user=" + mirrorServerMain.clipboardRouter.userId);
        } catch (java.lang.Throwable th) {
            Log2.r("Failed to send input method clipboard snapshot: ", th);
        }
    }


    public void sendClipboardPending() {
        MirrorServerMain mirrorServerMain = this.server;
        try {
            synchronized (mirrorServerMain.stateLock) {
                mirrorServerMain.output.writeByte(12);
                mirrorServerMain.output.flush();
            }
            mirrorServerMain.log("android image clipboard pending sent user=" + mirrorServerMain.clipboardRouter.userId);
        } catch (java.lang.Throwable th) {
            Log2.r("Failed to send Android image clipboard pending signal: ", th);
        }
    }


    public void sendDisplayTaskState(ShareParams shareParams) {
        MirrorServerMain mirrorServerMain = this.server;
        try {
            // The strings are encoded as UTF-8 before taking the lock. A null string becomes a
            // zero-length field instead of an error.
            byte[] bArr = shareParams.token != null ? shareParams.token.getBytes(java.nio.charset.StandardCharsets.UTF_8) : new byte[0];
            byte[] bArr2 = shareParams.label != null ? shareParams.label.getBytes(java.nio.charset.StandardCharsets.UTF_8) : new byte[0];
            synchronized (mirrorServerMain.stateLock) {
                mirrorServerMain.output.writeByte(14);
                mirrorServerMain.output.writeInt(shareParams.userId);
                // writeByte keeps only the low 8 bits, so the display id and protocol version are
                // truncated to one byte each.
                mirrorServerMain.output.writeByte(shareParams.displayId);
                mirrorServerMain.output.writeByte(shareParams.protocolVersion);
                mirrorServerMain.output.writeInt(shareParams.maxFiles);
                mirrorServerMain.output.writeInt(shareParams.flags);
                mirrorServerMain.output.writeInt(shareParams.maxBytes);
                mirrorServerMain.output.writeInt(shareParams.mode);
                mirrorServerMain.output.writeInt(bArr.length);
                if (bArr.length > 0) {
                    mirrorServerMain.output.write(bArr);
                }
                mirrorServerMain.output.writeInt(bArr2.length);
                if (bArr2.length > 0) {
                    mirrorServerMain.output.write(bArr2);
                }
                mirrorServerMain.output.flush();
            }
        } catch (java.lang.Throwable th) {
            Log2.r("Failed to send display task state: ", th);
        }
        // This runs outside the try, so the inset is applied even if sending the frame failed.
        mirrorServerMain.applyFusionDecorInset();
    }
}
