/*
 * Reads the oldest queued string from a preference-backed queue without removing it and parses it
 * into an FsCallback.
 */
package notification;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

import storage.PreferenceWriter;

public final class PendingTaskQueue {
    public static WeakReference instance2;
    public PreferenceWriter store;

    /**
     * Returns null when the queue is empty or the head does not split into exactly two parts; the
     * queue is locked while peeking so writers can't change it mid-read.
     */
    public final synchronized FsCallback peekEntry() {
        String element;
        PreferenceWriter w = this.store;
        synchronized ((ArrayDeque) w.queue) { element = (String) ((ArrayDeque) w.queue).peek(); }
        Pattern pattern = FsCallback.PATTERN;
        FsCallback entry = null;
        // entries are stored as two parts joined by '!'
        if (!TextUtils.isEmpty(element)) {
            // The -1 limit keeps trailing empty parts: "a!" gives two parts and so an entry with
            // an empty second part, while "a!b!c" gives three and yields null.
            String[] parts = element.split("!", -1);
            if (parts.length == 2) {
                entry = new FsCallback(parts[0], parts[1]);
            }
        }
        return entry;
    }
}
