/*
 * Receives results, delivered through the given Handler, and runs the stored callback only when
 * the result code is 1; any other code or a null callback does nothing.
 */
package com.mirotra.andfiles.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.mirror.CompletionCallback;

class NotificationSendFailureReceiver extends ResultReceiver {
    public final CompletionCallback callback;

    public NotificationSendFailureReceiver(Handler handler, CompletionCallback callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        // The result data is never read, so only the code decides.
        if(resultCode != 1) {
            return;
        }

        if(this.callback == null) {
            return;
        }

        this.callback.run();
    }
}
