/*
 * Invisible activity that gathers content URIs shared to it and hands them to a background job.
 * handleIntent collects the URIs, posts timeoutTask on the main handler, and submits a Status2
 * built from this activity, the URI list, the display id and a fresh session token. dismiss
 * removes the timeout, cancels an unfinished job and finishes without animation. It runs on
 * timeout, on any touch, or when no URI is found.
 */
package com.mirotra.andfiles.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.task.NamedThreadFactory;
import java.util.concurrent.Future;

import jobs.Status2;

public final class AndroidFileSaveActivity extends Activity
{
    /**
     * One thread serves every instance of this activity, so jobs from successive shares run one at
     * a time in submission order.
     */
    public static final ExecutorService executor;
    public final Handler mainHandler;
    public final Runnable timeoutTask;
    public Future pendingTask;
    /**
     * Set once a non-empty URI list has been submitted; after that, later intents to the same
     * instance are ignored.
     */
    public boolean handled;
    
    public AndroidFileSaveActivity() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        // DispatchTask kind 14 (not in this build) dismisses.
        this.timeoutTask = this::dismiss;
    }
    
    /**
     * cancel(true) interrupts a job that is already running and leaves a finished one alone. The
     * isFinishing test keeps a second dismiss, such as a touch after the timeout, from finishing
     * twice.
     */
    public final void dismiss() {
        this.mainHandler.removeCallbacks(this.timeoutTask);
        final Future pendingTask = this.pendingTask;
        if (pendingTask != null && !pendingTask.isDone()) {
            pendingTask.cancel(true);
        }
        if (!this.isFinishing()) {
            this.finish();
            this.overridePendingTransition(0, 0);
        }
    }
    
    public final void handleIntent(final Intent intent) {
        if (this.handled) {
            return;
        }
        final List list;
        if (intent != null) {
            final ArrayList<Uri> list2 = new ArrayList<>();
            final ClipData clipData = intent.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); ++i) {
                    final ClipData.Item itemAt = clipData.getItemAt(i);
                    if (itemAt != null && itemAt.getUri() != null) {
                        list2.add(itemAt.getUri());
                    }
                }
            }
            // Each read of the stream extra is guarded on its own, so a failure in one form still
            // lets the list form and getData be collected.
            try {
                final Parcelable parcelableExtra = intent.getParcelableExtra("android.intent.extra.STREAM");
                if (parcelableExtra instanceof Uri) {
                    list2.add((Uri)parcelableExtra);
                }
            }
            catch (Throwable t) {}
            try {
                final ArrayList parcelableArrayListExtra = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                if (parcelableArrayListExtra != null) {
                    for (final Object next : parcelableArrayListExtra) {
                        if (!(next instanceof Uri)) {
                            continue;
                        }
                        list2.add((Uri)next);
                    }
                }
            }
            catch (Throwable t) {}
            if (intent.getData() != null) {
                list2.add(intent.getData());
            }
            // keep distinct content:// uris, at most 64
            final LinkedHashSet<Uri> set = new LinkedHashSet<>();
            // The set keeps first-seen order and drops repeats, so a URI found in both ClipData
            // and the stream extra appears once. Lowercasing in Locale.US lets CONTENT pass too,
            // and the size check after each add stops at 64.
            for (final Uri uri : list2) {
                if (uri != null && uri.getScheme() != null && "content".equals(uri.getScheme().toLowerCase(Locale.US))) {
                    set.add(uri);
                }
                if (set.size() >= 64) {
                    break;
                }
            }
            list = new ArrayList<>(set);
        }
        else {
            list = new ArrayList<>();
        }
        // handled is set only after this test, so an intent with no usable URI never marks the
        // instance as handled.
        if (list.isEmpty()) {
            this.dismiss();
            return;
        }
        this.handled = true;
        int max;
        final Display display = this.getDisplay();
        if (display != null) {
            max = Math.max(0, display.getDisplayId());
        }
        else {
            max = 0;
        }
        // For pid 1234 and nanoTime 255, the raw token is b1234-ff before MirrorSessionIdentity
        // sanitizes it; the nanoTime part varies between calls in one process.
        final String sanitizeToken = MirrorSessionIdentity.sanitizeSessionToken("b" + android.os.Process.myPid() + "-" + Long.toHexString(System.nanoTime()));
        final Handler mainHandler = this.mainHandler;
        final Runnable timeoutTask = this.timeoutTask;
        final long n = list.size();
        final long n2 = 10000;
        final long n3 = n * n2;
        final long n4 = 60000L;

        // The timeout allows 10 seconds per URI, capped at one minute: 3 URIs give 30000 ms, and 7
        // give 70000, capped to 60000.
        final long min = Math.min(n3, n4);
        mainHandler.postDelayed(timeoutTask, min);
        final Status2 status = new Status2(this, list, max, sanitizeToken, 1);
        this.pendingTask = AndroidFileSaveActivity.executor.submit(status);
    }
    
    /**
     * Only a URI whose scheme is exactly content is queried. The cursor is closed by
     * try-with-resources, and any query failure leaves the name null and the size at -1.
     */
    public final FileInfo queryFileInfo(final Uri uri) {
        final boolean equals = "content".equals(uri.getScheme());
        String string = null;
        long long1 = -1L;
        if (equals) {
            try (Cursor query = this.getContentResolver().query(uri, new String[] { "_display_name", "_size" }, (String)null, (String[])null, (String)null)) {
                if (query != null && query.moveToFirst()) {
                    final int columnIndex = query.getColumnIndex("_display_name");
                    if (columnIndex >= 0) {
                        string = query.getString(columnIndex);
                    }
                    final int columnIndex2 = query.getColumnIndex("_size");
                    if (columnIndex2 >= 0 && !query.isNull(columnIndex2)) {
                        long1 = query.getLong(columnIndex2);
                    }
                }
            }
            catch (Throwable t) {}
        }
        // A blank or missing display name falls back to the last path segment, then to the fixed
        // text Android file.
        if (string == null || string.trim().isEmpty()) {
            final String lastPathSegment = uri.getLastPathSegment();
            string = lastPathSegment == null || lastPathSegment.trim().isEmpty() ? "Android file" : lastPathSegment;
        }
        final String type = this.getContentResolver().getType(uri);
        return new FileInfo(long1, AndroidFileSaveProtocol.sanitizeDisplayName(string), AndroidFileSaveProtocol.sanitizeMimeType(type));
    }
    
    @Override
    public final boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        // Any touch ends the activity and is consumed here.
        this.dismiss();
        return true;
    }
    
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Skipping the transition and using a fully transparent background keep the activity from
        // being seen before it finishes.
        this.overridePendingTransition(0, 0);
        final Window window = this.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        this.handleIntent(this.getIntent());
    }
    
    @Override
    public final void onDestroy() {
        // Removing the timeout here keeps a pending dismiss from running after the activity is
        // destroyed.
        this.mainHandler.removeCallbacks(this.timeoutTask);
        super.onDestroy();
    }
    
    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.handleIntent(intent);
    }
    
    static {
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(8));
    }

    /** Size (-1 when unknown), display name and MIME type of a shared file. */
    public static final class FileInfo {
        public final long size;
        public final String name;
        public final String mimeType;

        FileInfo(long size, String name, String mimeType) {
            this.size = size;
            this.name = name;
            this.mimeType = mimeType;
        }
    }
}
