/*
 * Reserves the inset on a private HandlerThread. apply posts an attempt that scans
 * ActivityTaskManager tasks through reflection for one on the given display. If it finds one, it
 * adds a status-bar inset source of the requested height across the display's physical width,
 * using a WindowContainerTransaction applied by a WindowOrganizer. If no task is found, the
 * attempt is re-posted every 250 ms, up to 24 tries. appliedTaskToken and appliedType are read and
 * written only on the handler thread, and each successful attempt removes the previously recorded
 * source first, so at most one reservation is tracked.
 */
package com.mirotra.andfiles.helper;

import android.graphics.Rect;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.Display;
import android.view.WindowInsets;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Reserves a top status-bar inset on a display's foreground task using the
 * task inset source API.
 */
final class MirrorFusionDecorInsetController {
    /**
     * attempt calls this on the handler thread with true once the source is added, or false if it
     * throws. apply calls it directly with false for a null display or a non-positive height. If
     * all 24 tries find no task, it is not called.
     */
    interface ResultListener {
        void onResult(boolean applied);
    }

    private static final int RETRY_DELAY_MS = 250;
    private static final int MAX_ATTEMPTS = 24;
    private static final int MIN_SUPPORTED_SDK = 34;

    /**
     * A single Binder owns every source added or removed, so a later removal matches the source
     * added earlier.
     */
    private final IBinder insetsOwner = new Binder();
    private HandlerThread thread;
    private Handler handler;
    private Object appliedTaskToken;
    /**
     * -1 marks that no inset type is currently applied.
     */
    private int appliedType = -1;

    private MirrorFusionDecorInsetController() {
    }

    static MirrorFusionDecorInsetController createIfSupported() {
        return new MirrorFusionDecorInsetController();
    }

    void apply(Display display, int topInsetPx, ResultListener listener) {
        if (display == null || topInsetPx <= 0) {
            clear();
            if (listener != null) {
                listener.onResult(false);
            }
            return;
        }
        ensureThread();
        int displayId = display.getDisplayId();
        int width = displayWidth(display);
        // Dropping queued messages cancels any earlier retry chain, so only the latest request
        // keeps retrying.
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> attempt(displayId, width, topInsetPx, 0, listener));
    }

    void clear() {
        if (handler == null) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        // Posting keeps the removal ordered after any attempt already queued or running on the
        // same thread.
        handler.post(this::removeOnThread);
    }

    /** Clears the reservation, then ends the handler thread once that has run. */
    void release() {
        clear();
        if (thread != null) {
            // quitSafely still runs messages that are already due, so the removal just posted by
            // clear executes before the looper stops.
            thread.quitSafely();
        }
    }

    private void ensureThread() {
        if (handler != null) {
            return;
        }
        thread = new HandlerThread("FusionDecorInset");
        thread.start();
        // A non-null handler means the thread exists, so repeated apply calls reuse one thread.
        handler = new Handler(thread.getLooper());
    }

    private void attempt(int displayId, int width, int topInsetPx, int attempt, ResultListener listener) {
        try {
            Object taskToken = resolveTopTaskToken(displayId);
            if (taskToken == null) {
                // Attempts count from 0, so there are at most 24 tries with 23 delays, about 5.75
                // s in total.
                if (attempt + 1 < MAX_ATTEMPTS) {
                    handler.postDelayed(() -> attempt(displayId, width, topInsetPx, attempt + 1, listener), RETRY_DELAY_MS);
                } else {
                    MirrorServerMain.log("Fusion decor inset: no foreground task on display " + displayId
                            + " after retries; keeping request pending for a later task change");
                }
                return;
            }
            // Removing the previous source first keeps at most one source recorded for the shared
            // owner.
            removeOnThread();
            int type = WindowInsets.Type.statusBars();
            // For example, a width of 1080 and a topInsetPx of 96 give Rect(0, 0, 1080, 96), a
            // strip along the top edge.
            applyInsetSource(taskToken, type, new Rect(0, 0, width, topInsetPx));
            // The token and type are recorded only after the transaction call returned without
            // throwing.
            appliedTaskToken = taskToken;
            appliedType = type;
            MirrorServerMain.log("Fusion decor inset: reserved top=" + topInsetPx + "px on display " + displayId
                    + " via task inset source");
            if (listener != null) {
                listener.onResult(true);
            }
        } catch (Throwable t) {
            MirrorServerMain.log("Fusion decor inset: failed to reserve inset on display " + displayId + ": " + t);
            if (listener != null) {
                listener.onResult(false);
            }
        }
    }

    private void removeOnThread() {
        if (appliedTaskToken == null) {
            return;
        }
        try {
            removeInsetSource(appliedTaskToken, appliedType);
        } catch (Throwable t) {
            MirrorServerMain.log("Fusion decor inset: failed to remove inset source: " + t);
        } finally {
            appliedTaskToken = null;
            appliedType = -1;
        }
    }

    private static int displayWidth(Display display) {
        try {
            android.view.Display.Mode mode = display.getMode();
            return mode.getPhysicalWidth();
        } catch (Throwable t) {
            // If the mode can't be read, this very wide value keeps the rect spanning the whole
            // top edge.
            return 100000;
        }
    }

    private Object resolveTopTaskToken(int displayId) throws Exception {
        Class<?> atmClass = Class.forName("android.app.ActivityTaskManager");
        Object activityTaskManager = atmClass.getMethod("getInstance").invoke(null);
        // At most 50 tasks are requested. The first one in list order with a matching displayId
        // and a non-null token is used.
        Object tasks = atmClass.getMethod("getTasks", int.class).invoke(activityTaskManager, 50);
        if (!(tasks instanceof List<?>)) {
            return null;
        }
        Field displayIdField = null;
        Field tokenField = null;
        for (Object task : (List<?>) tasks) {
            if (task == null) {
                continue;
            }
            if (displayIdField == null) {
                // The fields are looked up once, on the first non-null task's class, and reused
                // for the remaining elements.
                displayIdField = task.getClass().getField("displayId");
                tokenField = task.getClass().getField("token");
            }
            if (displayIdField.getInt(task) != displayId) {
                continue;
            }
            Object token = tokenField.get(task);
            if (token != null) {
                return token;
            }
        }
        return null;
    }

    private void applyInsetSource(Object taskToken, int type, Rect block) throws Exception {
        Class<?> transactionClass = Class.forName("android.window.WindowContainerTransaction");
        Class<?> tokenClass = Class.forName("android.window.WindowContainerToken");
        Object transaction = transactionClass.getConstructor().newInstance();
        try {
            // Three addInsetsSource signatures are tried from longest to shortest. Each gets the
            // task token, the shared owner, 0, the type and the rect, and the longer forms pass
            // null and 0 for their extra parameters.
            transactionClass.getMethod("addInsetsSource", tokenClass, IBinder.class,
                            int.class, int.class, Rect.class, Rect[].class, int.class)
                    .invoke(transaction, taskToken, insetsOwner, 0, type, block, null, 0);
        } catch (NoSuchMethodException e) {
            try {
                transactionClass.getMethod("addInsetsSource", tokenClass, IBinder.class,
                                int.class, int.class, Rect.class, Rect[].class)
                        .invoke(transaction, taskToken, insetsOwner, 0, type, block, null);
            } catch (NoSuchMethodException ignored) {
                transactionClass.getMethod("addInsetsSource", tokenClass, IBinder.class,
                                int.class, int.class, Rect.class)
                        .invoke(transaction, taskToken, insetsOwner, 0, type, block);
            }
        }
        applyTransaction(transaction, transactionClass);
    }

    private void removeInsetSource(Object taskToken, int type) throws Exception {
        Class<?> transactionClass = Class.forName("android.window.WindowContainerTransaction");
        Class<?> tokenClass = Class.forName("android.window.WindowContainerToken");
        Object transaction = transactionClass.getConstructor().newInstance();
        transactionClass.getMethod("removeInsetsSource", tokenClass, IBinder.class, int.class, int.class)
                .invoke(transaction, taskToken, insetsOwner, 0, type);
        applyTransaction(transaction, transactionClass);
    }

    private void applyTransaction(Object transaction, Class<?> transactionClass) throws Exception {
        Class<?> organizerClass = Class.forName("android.window.WindowOrganizer");
        Object organizer = organizerClass.getConstructor().newInstance();
        // A new WindowOrganizer is built for each transaction, and the transaction is passed to
        // its applyTransaction method.
        organizerClass.getMethod("applyTransaction", transactionClass).invoke(organizer, transaction);
    }
}
