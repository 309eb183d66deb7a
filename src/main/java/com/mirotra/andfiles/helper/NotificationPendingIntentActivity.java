/*
 * Transparent, animation-free activity that takes a PendingIntent from its launching intent and
 * fires it on a requested display. handleIntent runs from both onCreate and onNewIntent, and the
 * handled flag lets only the first intent carrying a PendingIntent be sent, after a 120 ms delay
 * on the main-thread handler. An unhandled intent without one makes the activity finish at once.
 * timeoutTask is posted one second after creation and again after each send attempt, and onDestroy
 * clears whatever is still queued.
 */
package com.mirotra.andfiles.helper;

import app.mirror.AcceptLoop;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Window;

public final class NotificationPendingIntentActivity extends Activity {
    public static final int STABILITY;
    public final Runnable timeoutTask;
    /**
     * Set before the delayed send is posted, so a new intent arriving during the 120 ms wait is
     * ignored.
     */
    public boolean handled;
    public final Handler handler = new Handler(Looper.getMainLooper());

    static {
        STABILITY = 0;
    }

    {
        this.timeoutTask = new AcceptLoop(this, 1);
    }

    public NotificationPendingIntentActivity() {
        super();
    }

    public final void handleIntent(Intent intent) {
        ResultReceiver resultReceiver;
        if(this.handled) {
            return;
        }
        // A null intent returns without finishing, leaving the already posted timeoutTask in
        // place.
        if(intent == null) {
            return;
        }
        PendingIntent pending = intent.getParcelableExtra("anddrive_notification_pending_intent");
        if(pending == null) {
            // Cancelled because the activity finishes right here instead.
            this.handler.removeCallbacks(this.timeoutTask);
            if(!this.isFinishing()) {
                this.finish();
                this.overridePendingTransition(0, 0);
            }
            return;
        }

        this.handled = true;
        // A receiver that fails to unparcel is not fatal; the send still goes ahead, only with no
        // way to report failure.
        try {
            resultReceiver = intent.getParcelableExtra("anddrive_notification_result_receiver");
        }
        catch(Throwable ignored) {
            resultReceiver = null;
        }

        // RelayTask kind 6 (not in this build) sends it.
        final ResultReceiver receiver = resultReceiver;
        this.handler.postDelayed(() -> sendPendingIntent(pending, intent, receiver), 120);
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(0, 0);
        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        // Posted before handleIntent so it is armed even when handleIntent returns early on a null
        // intent.
        this.handler.postDelayed(this.timeoutTask, 1000);
        this.handleIntent(this.getIntent());
    }

    public final void onDestroy() {
        // A null token removes every callback and message, including a delayed send that has not
        // run yet.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.handleIntent(intent);
    }

    /**
     * Sends the PendingIntent on the display the mirror server gave, allowing it to start an
     * activity from the background; a failure is reported to the result receiver as 1. The
     * activity finishes a second later.
     */
    private void sendPendingIntent(PendingIntent pending, Intent intent, ResultReceiver resultReceiver) {
        Intent fillIn = null;
        try {
            fillIn = intent.getParcelableExtra("anddrive_notification_fill_in_intent");
        } catch (Throwable ignored) {
        }
        // The display id defaults to 0, and negative values are clamped to 0.
        int display = Math.max(0, intent.getIntExtra("anddrive_notification_display_id", 0));
        try {
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchDisplayId(display);
            // Only on API 34 and later is the background start mode set; older releases skip the
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            }
            pending.send(this, 0, fillIn, null, null, null, options.toBundle());
            Log.i("AndDriveNotificationPI", "Sent notification PendingIntent display=" + display
                    + " hasFillInIntent=" + (fillIn != null));
        } catch (Throwable error) {
            Log.w("AndDriveNotificationPI", "Failed to send notification PendingIntent display=" + display
                    + " hasFillInIntent=" + (fillIn != null) + " error=" + error.getClass().getSimpleName());
            // Only failures reach the receiver; a successful send reports nothing.
            if (resultReceiver != null) resultReceiver.send(1, null);
        } finally {
            handler.postDelayed(timeoutTask, 1000L);
        }
    }

}
