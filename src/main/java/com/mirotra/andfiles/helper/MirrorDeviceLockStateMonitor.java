/*
 * Reports whether the device is locked to a listener, re-checking the keyguard whenever the screen
 * turns on or off and treating user-present as unlocked. start() starts a private handler thread,
 * registers the receiver so broadcasts arrive on that thread, and posts an initial check, so every
 * publish runs on that one thread. publishState drops repeats, so the listener hears only changes.
 * stop() unregisters the receiver, clears pending work and quits the thread.
 */
package com.mirotra.andfiles.helper;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

final class MirrorDeviceLockStateMonitor {

    interface Listener {
        void onDeviceLockStateChanged(boolean locked);
    }

    private final Context context;
    private final Listener listener;
    private final HandlerThread handlerThread = new HandlerThread("anddrive-mirror-device-lock");
    private Handler handler;
    private boolean threadStarted;
    private boolean receiverRegistered;
    /**
     * Null until the first publish, so the first state, locked or not, is always delivered.
     */
    private Boolean lastReportedLocked;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (intent == null) {
                publishCurrentState();
                return;
            }
            // User-present means the keyguard was just dismissed, so it is reported as unlocked
            // without querying the keyguard service; screen on, screen off and a null intent fall
            // through to a fresh query.
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                publishState(false);
                return;
            }
            publishCurrentState();
        }
    };

    MirrorDeviceLockStateMonitor(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    void start() {
        // A non-null handler marks the monitor as running, so a second start() does nothing.
        if (handler != null) {
            return;
        }
        handlerThread.start();
        threadStarted = true;
        handler = new Handler(handlerThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Passing the handler makes onReceive run on the handler thread rather than the main
        // thread.
        context.registerReceiver(receiver, filter, null, handler);
        receiverRegistered = true;
        // Posted after registering so the listener gets a baseline even if no broadcast ever
        // arrives.
        handler.post(this::publishCurrentState);
    }

    void stop() {
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Throwable ignored) {
            }
            receiverRegistered = false;
        }
        if (handler != null) {
            // Drops the initial check queued by start() if it has not run yet.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (threadStarted) {
            handlerThread.quitSafely();
        }
    }

    private void publishCurrentState() {
        publishState(isDeviceLocked());
    }

    private void publishState(boolean locked) {
        if (lastReportedLocked != null && lastReportedLocked == locked) {
            return;
        }
        lastReportedLocked = locked;
        listener.onDeviceLockStateChanged(locked);
    }

    private boolean isDeviceLocked() {
        try {
            KeyguardManager keyguardManager =
                    (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager != null
                    && (keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked());
        } catch (Throwable e) {
            MirrorServerMain.log("CLIPBOARD_DIAG failed to check device lock state: " + e.getMessage());
            // Any failure is reported as unlocked.
            return false;
        }
    }
}
