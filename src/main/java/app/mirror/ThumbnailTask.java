/*
 * Serves three unrelated callbacks from the same two fields. writeToParcel writes a gesture state
 * plus an int. decodeThumbnail downsamples the image at a Uri by a power of two. run enables or
 * disables the mirror input method for a server pid, as the cleanup state from registerSession
 * requires. Each method casts payload to its own type, so an instance only works through the
 * interface matching what it was built with.
 */
package app.mirror;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;

import com.mirotra.andfiles.helper.MirrorServerMain;

import java.io.IOException;

import org.json.JSONException;

import app.identity.DeviceIdentity;
import app.image.Decoder;

// One class serves three callbacks; what payload and maxSize hold depends
// on the interface method that is called.
public final class ThumbnailTask implements ParcelWritable, Decoder, ThrowingTask {
    public final Object payload;   // GestureState | Uri | MirrorServerMain
    public final int maxSize;      // parcel value | max edge | pid

    public ThumbnailTask(Object payload, int maxSize) {
        this.payload = payload;
        this.maxSize = maxSize;
    }

    @Override public void writeToParcel(Parcel out) {
        // Writes id, start, end, sequence and text from the gesture state, then maxSize as the
        // last int.
        GestureState target = (GestureState) payload;
        out.writeString(target.id);
        out.writeInt(target.start);
        out.writeInt(target.end);
        out.writeLong(target.sequence);
        out.writeString(target.text);
        out.writeInt(maxSize);
    }

    @Override public Object decodeThumbnail(DeviceIdentity helper)
            throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass decodes only the dimensions into bounds, so no pixels are loaded.
        bounds.inJustDecodeBounds = true;
        final Uri uri = (Uri) payload;
        NotificationInfoBuilder.loadBitmapFromUri(helper, uri, bounds);
        BitmapFactory.Options scaled = new BitmapFactory.Options();
        int source = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (source / (sample * 2) >= maxSize) sample *= 2;
        scaled.inSampleSize = sample;
        return NotificationInfoBuilder.loadBitmapFromUri(helper, uri, scaled);
    }

    @Override public Object run() throws IOException, JSONException {
        MirrorServerMain server = (MirrorServerMain) payload;
        String sessionHash = server.helperSession.hash;
        int pid = maxSize;
        ImeStateFiles.CleanupState cleanup = ImeStateFiles.registerSession(pid, sessionHash);
        boolean ensure = cleanup.ensureEnabled;
        boolean cleanupDisable = cleanup.disable;
        boolean ready = true;
        // The state reset with (true, false) happens only if ensureInputMethod reports ready.
        if (ensure) {
            ready = MirrorServerMain.ensureInputMethod(pid, cleanup.inputMethodId);
            if (ready) ImeStateFiles.withStateLock(pid, null, new ImeStateFiles.StateResetter(true, false));
        }
        if (cleanupDisable) {
            // If enabling was required and failed, the disable step is skipped as well.
            if (ready) {
                MirrorUtils.disableMirrorInputMethod(pid, new UrlForwarder(server));
                ImeStateFiles.withStateLock(pid, null, new ImeStateFiles.StateResetter(false, true));
            }
        }
        // Returns null on every path; the work is done through side effects.
        return null;
    }
}
