/*
 * Transparent activity that reads the primary clip through MirrorClipboardBridge and hands the
 * result to the bridge binder carried in its intent. readClipboardAndSend runs from onCreate and
 * onNewIntent, and the handled flag means only the first intent with a usable binder is acted on.
 * When the read result has a stored image path, just that path is sent; otherwise the payload kind
 * byte and bytes are sent, each through a synchronous transaction with its own code. Each exit
 * goes through finishActivity, which cancels the five-second timeoutTask armed at creation.
 */
package com.mirotra.andfiles.helper;

import app.mirror.AcceptLoop;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;

public final class ReadClipboardActivity extends Activity {
    public static final int NO_RESULT;
    public final Runnable timeoutTask;
    public boolean handled;
    public final Handler handler = new Handler(Looper.getMainLooper());

    static {
        NO_RESULT = 0;
    }

    {
        this.timeoutTask = new AcceptLoop(this, 2);
    }

    public ReadClipboardActivity() {
        super();
    }

    /**
     * Cancels timeoutTask first so it cannot fire after the activity has gone, and the isFinishing
     * check keeps a second call from a touch or the send path harmless.
     */
    public final void finishActivity() {
        this.handler.removeCallbacks(this.timeoutTask);
        if(!this.isFinishing()) {
            this.finish();
            this.overridePendingTransition(0, 0);
        }
    }

    public final void readClipboardAndSend(Intent intent) {
        if(this.handled) {
            return;
        }

        if(intent == null) {
            return;
        }

        try {
            intent.setExtrasClassLoader(MirrorImeBridgeBinderParcel.class.getClassLoader());
        }
        catch(Throwable ignored) {
        }

        MirrorImeBridgeBinderParcel binderParcel =
                intent.getParcelableExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_BRIDGE");
        // A missing extra or a null binder ends the activity without setting handled.
        if(binderParcel == null) {
            this.finishActivity();
            return;
        }

        IBinder binder = binderParcel.binder;
        if(binder == null) {
            this.finishActivity();
            return;
        }

        if(this.handled) {
            return;
        }

        // Set before the read, so a failure anywhere below still blocks a second attempt.
        this.handled = true;
        MirrorClipboardBridge.ActivityClipboardResult payloadResult;
        try {
            payloadResult = MirrorClipboardBridge.readPrimaryClipForActivity(this);
        }
        catch(Throwable readError) {
            // A read error is logged with its message redacted and replaced by the empty payload,
            // so the bridge still gets a reply.
            String message = readError.getMessage();
            Log.w("AndDriveReadClipboard", "Failed to read clipboard in activity: " + LogRedaction.redactMessage(message));
            payloadResult = MirrorClipboardBridge.ActivityClipboardResult.fromPayload(MirrorClipboardBridge.emptyPayload());
        }

        MirrorImeProtocol.ClipboardPayload payload = payloadResult.payload;
        byte kind = payload.kind;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String imagePath = payloadResult.storedImagePath;
        try {
            // A staged image takes priority: only its path is written, and payload's kind and
            // bytes are not sent.
            if(imagePath != null) {
                Log.i("AndDriveReadClipboard", "Sending staged Android clipboard image back to mirror server: " + LogRedaction.redactPath(imagePath));
                data.writeString(imagePath);
                // Flags 0 make this a blocking call that waits for the reply, and it runs on the
                // main thread.
                binder.transact(IBinder.FIRST_CALL_TRANSACTION + 9, data, reply, 0);
            } else {
                Log.i("AndDriveReadClipboard", "Sending Android clipboard payload back to mirror server, kind=" + ((int)kind));
                data.writeByte(kind);
                data.writeByteArray(payload.data);
                binder.transact(IBinder.FIRST_CALL_TRANSACTION + 8, data, reply, 0);
            }
        }
        catch(RemoteException sendError) {
            Log.w("AndDriveReadClipboard", "Failed to send clipboard snapshot to mirror server: " + sendError.getMessage());
        }
        catch(Throwable sendError) {
            Log.w("AndDriveReadClipboard", "Unexpected clipboard snapshot send failure: " + sendError.getMessage());
        }
        finally {
            reply.recycle();
            data.recycle();
            this.finishActivity();
        }
    }

    /**
     * Any touch ends the activity, and the event is reported as not consumed.
     */
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        this.finishActivity();
        return false;
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(0, 0);
        Log.i("AndDriveReadClipboard", "ReadClipboardActivity created");
        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        // Armed before the read so the activity has an end point even if handling stalls.
        this.handler.postDelayed(this.timeoutTask, 5000);
        this.readClipboardAndSend(this.getIntent());
    }

    public final void onDestroy() {
        this.handler.removeCallbacks(this.timeoutTask);
        super.onDestroy();
    }

    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.readClipboardAndSend(intent);
    }
}
