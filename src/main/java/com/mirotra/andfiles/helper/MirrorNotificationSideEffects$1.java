package com.mirotra.andfiles.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.mirror.CompletionCallback;

class MirrorNotificationSideEffects$1 extends ResultReceiver {
    public final CompletionCallback callback;

    public MirrorNotificationSideEffects$1(Handler handler, CompletionCallback callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        if(resultCode != 1) {
            return;
        }

        if(this.callback == null) {
            return;
        }

        this.callback.run();
    }
}
