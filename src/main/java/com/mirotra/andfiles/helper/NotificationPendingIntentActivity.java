package com.mirotra.andfiles.helper;

import app.task.RelayTask;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Window;

import app.mirror.AcceptLoop;

public final class NotificationPendingIntentActivity extends Activity {
    public static final int STABILITY;
    public final AcceptLoop timeoutTask;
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
        if(intent == null) {
            return;
        }
        PendingIntent pending = intent.getParcelableExtra("anddrive_notification_pending_intent");
        if(pending == null) {
            this.handler.removeCallbacks(this.timeoutTask);
            if(!this.isFinishing()) {
                this.finish();
                this.overridePendingTransition(0, 0);
            }
            return;
        }

        this.handled = true;
        try {
            resultReceiver = intent.getParcelableExtra("anddrive_notification_result_receiver");
        }
        catch(Throwable ignored) {
            resultReceiver = null;
        }

        this.handler.postDelayed(new RelayTask(this, pending, intent, resultReceiver, 6), 120);
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(0, 0);
        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        this.handler.postDelayed(this.timeoutTask, 1000);
        this.handleIntent(this.getIntent());
    }

    public final void onDestroy() {
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.handleIntent(intent);
    }
}
