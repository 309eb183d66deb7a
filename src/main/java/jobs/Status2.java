package jobs;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.mirotra.andfiles.helper.AndroidFileSaveActivity;
import com.mirotra.andfiles.helper.AndroidFileSaveBridgeStore;

import java.util.List;

/**
 * The save job of AndroidFileSaveActivity: hands each shared file to the mirror session's
 * file-save bridge (AndroidFileSaveBridgeStore, protocol 2: with the batch token and source kind),
 * then dismisses the activity.
 */
public final class Status2 implements Runnable {
    private final AndroidFileSaveActivity activity;
    private final List<Uri> uris;
    private final int displayId;
    private final String batchToken;
    private final int sourceKind;

    public Status2(AndroidFileSaveActivity activity, List<Uri> uris, int displayId, String batchToken, int sourceKind) {
        this.activity = activity;
        this.uris = uris;
        this.displayId = displayId;
        this.batchToken = batchToken;
        this.sourceKind = sourceKind;
    }

    @Override
    public void run() {
        for (Uri uri : uris) {
            if (Thread.currentThread().isInterrupted()) break;
            AndroidFileSaveActivity.FileInfo info = activity.queryFileInfo(uri);
            boolean saved = false;
            try (ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(uri, "r")) {
                saved = AndroidFileSaveBridgeStore.saveFile(displayId, info.name, info.mimeType, info.size, batchToken,
                        sourceKind, descriptor);
            } catch (Exception e) {
                Log.w("AndDriveFileSave", "Failed to open shared file: " + e.getMessage());
            }
            if (!saved) Log.w("AndDriveFileSave", "No mirror session took a shared file");
        }
        activity.mainHandler.post(activity::dismiss);
    }
}
