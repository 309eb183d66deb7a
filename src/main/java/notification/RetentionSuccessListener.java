/*
 * Stores the requested proxy retention setting in the messaging preferences once a Google Play
 * services task succeeds; the task's result is ignored.
 */
package notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;

import app.utils.ByteUtils;

public final class RetentionSuccessListener implements OnSuccessListener {
    public final boolean retention;

    public final Context context;

    public RetentionSuccessListener(Context context, boolean arg) {
        this.context = context;
        this.retention = arg;
    }

    @Override
    public final void onSuccess(Object ignored) {
        Context context = this.context;
        boolean arg = this.retention;
        SharedPreferences messagingPrefs = ByteUtils.getMessagingPrefs(context);
        SharedPreferences.Editor edit = messagingPrefs.edit();
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // reporting no failure.
        edit.putBoolean("proxy_retention", arg);
        edit.apply();
    }
}
