package com.mirotra.andfiles.helper;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The helper's browser while a mirror session holds the BROWSER role (FusionBrowserLeaseStore): a
 * link viewed on a display with a fusion-link bridge goes to the host (FusionLinkBridgeStore); when
 * no host takes it, it opens in the user's own browser on the same display. Transparent, finishes
 * at once.
 */
public final class FusionLinkBrowserActivity extends Activity {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final long TIMEOUT_MS = 10_000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = this::dismiss;
    private Future<?> pendingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !FusionLinkProtocol.isSupportedURL(uri.toString())) {
            dismiss();
            return;
        }
        Display display = getDisplay();
        int displayId = display != null ? Math.max(0, display.getDisplayId()) : 0;
        int userId = android.os.Process.myUid() / 100000;
        mainHandler.postDelayed(timeoutTask, TIMEOUT_MS);
        pendingTask = executor.submit(() -> {
            boolean sent = FusionLinkBridgeStore.openURLOnMac(displayId, uri.toString());
            mainHandler.post(() -> {
                if (!sent) openOnPhone(displayId, userId, uri);
                dismiss();
            });
        });
    }

    /** The first browser intent that starts, on the display the link was viewed on. */
    private void openOnPhone(int displayId, int userId, Uri uri) {
        Bundle options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle();
        for (Intent intent : FusionLinkBridgeStore.fallbackBrowserIntents(this, displayId, userId, uri)) {
            try {
                startActivity(intent, options);
                return;
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void dismiss() {
        mainHandler.removeCallbacks(timeoutTask);
        Future<?> task = pendingTask;
        if (task != null && !task.isDone()) task.cancel(true);
        if (!isFinishing()) {
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
