package task;

import com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain;

import java.io.File;

import app.mirror.ImeStateFiles;
import app.mirror.ThrowingTask;

/**
 * Restores user 0's input method from the legacy state file (the original input method id) and
 * disables the mirror input method; the file is deleted only when no session holds the IME state
 * and both steps succeeded.
 */
public final class RestoreMirrorImePolicy implements ThrowingTask {
    public final File stateFile;
    public final int kind;

    public RestoreMirrorImePolicy(File stateFile, int kind) {
        this.stateFile = stateFile;
        this.kind = kind;
    }

    @Override
    public Object run() throws java.io.IOException, org.json.JSONException {
        if (!ImeStateFiles.hasActiveState(0)
                && MirrorCleanupWatchdogMain.restoreInputMethod(0, MirrorCleanupWatchdogMain.readFileText(stateFile))
                && MirrorCleanupWatchdogMain.disableMirrorInputMethod(0)) {
            if (stateFile.exists()) {
                stateFile.delete();
            }
        }
        return null;
    }
}
