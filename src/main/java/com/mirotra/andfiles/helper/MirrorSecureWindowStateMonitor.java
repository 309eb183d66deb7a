/*
 * Tells a Listener whether windows flagged FLAG_SECURE cover at least 70 percent of one target
 * display, using the window lists a WindowInfosListener delivers. The initial snapshot from
 * register, each later callback and each display switch all pass through enqueueWindowInfosLocked.
 * It keeps only the newest arrays and posts at most one pending pass to a private handler thread,
 * where processLatestWindowInfos measures coverage and publishState forwards changes. The lock
 * guards the lifecycle flags, handler, snapshot, target id and last report. Scratch rectangles,
 * sweep buffers and field caches are touched only by passes on that thread. Once stopped, start
 * does nothing.
 */
package com.mirotra.andfiles.helper;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.Size;
import android.view.InputWindowHandle;
import android.window.WindowInfosListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class MirrorSecureWindowStateMonitor {

    interface Listener {
        void onSecureWindowStateChanged(boolean secureVisible);
    }

    /**
     * Same bit as WindowManager.LayoutParams.FLAG_SECURE, tested against each window's layout
     * flags.
     */
    private static final int FLAG_SECURE = 0x2000;
    /**
     * Coverage is covered area divided by display area. For example, a 1080x2400 display
     * (2,592,000 pixels) needs at least 1,814,400 secure pixels to report true.
     */
    private static final double MIN_SECURE_COVERAGE = 0.70D;

    private final HandlerThread handlerThread = new HandlerThread("anddrive-mirror-secure-window");
    private final Object lock = new Object();
    private final Listener listener;
    /**
     * Reused by every pass to avoid allocation. displayBoundsFor returns this very object, so its
     * value holds only until the next call.
     */
    private final Rect scratchDisplayBounds = new Rect();
    private final Rect scratchWindowBounds = new Rect();
    private final Rect scratchClippedBounds = new Rect();
    /**
     * Grows to the largest number of secure windows seen in one pass. Only the first
     * secureWindowCount entries belong to the current pass.
     */
    private final ArrayList<Rect> secureWindowBounds = new ArrayList<>();
    private final Map<Class<?>, WindowHandleFields> windowHandleFieldsByClass = new HashMap<>();
    /** Cached field accessors for every distinct DisplayInfo class. */
    private final Map<Class<?>, DisplayInfoFields> displayInfoFieldsByClass = new HashMap<>();
    private final WindowInfosListener windowInfosListener = new WindowInfosListener() {
        @Override
        public void onWindowInfosChanged(InputWindowHandle[] windowInfos, DisplayInfo[] displayInfos) {
            // Callbacks only hand the arrays over; all measuring happens later on the handler
            // thread.
            enqueueWindowInfos(windowInfos, displayInfos);
        }
    };
    private final Runnable processLatestWindowInfosRunnable = this::processLatestWindowInfos;
    private boolean registered;
    private boolean threadStarted;
    private boolean stopped;

    private Handler handler;
    private InputWindowHandle[] lastWindowHandles;
    private WindowInfosListener.DisplayInfo[] lastDisplayInfos;
    /**
     * True from posting a pass until that pass starts. It collapses a burst of updates into one
     * pass that reads the newest snapshot.
     */
    private boolean processLatestWindowInfosPending;
    /**
     * Null means nothing has been reported since start or since the target display changed, so the
     * next result is delivered whatever its value.
     */
    private Boolean lastReportedVisible;
    private int targetDisplayId;
    /**
     * Grown by ensureSweepCapacity and never shrunk. Both hold two ints per secure window.
     */
    private int[] sweepEdges = new int[0];
    private int[] sweepIntervals = new int[0];

    MirrorSecureWindowStateMonitor(int targetDisplayId, Listener listener) {
        // Negative ids are clamped to 0, so the -1 fallback read for a missing displayId field
        // never matches the target.
        this.targetDisplayId = Math.max(0, targetDisplayId);
        this.listener = listener;
    }

    void start() {
        synchronized (lock) {
            if (handler != null) {
                return;
            }
            if (stopped) {
                return;
            }
            // A HandlerThread can be started only once. The handler and stopped checks above keep
            // this to the first start.
            handlerThread.start();
            threadStarted = true;
            handler = new Handler(handlerThread.getLooper());
        }
        Pair<InputWindowHandle[], WindowInfosListener.DisplayInfo[]> initialWindowSnapshot =
                windowInfosListener.register();
        boolean stoppedDuringRegister = true;
        synchronized (lock) {
            if (!stopped) {
                registered = true;
                stoppedDuringRegister = false;
            }
        }
        // stop() ran while registering, so undo the registration it could not see.
        if (stoppedDuringRegister) {
            try {
                windowInfosListener.unregister();
            } catch (Throwable ignored) {
            }
            return;
        }
        // The initial snapshot goes through the same queue as later callbacks. If it is null, the
        // first report waits for a callback.
        if (initialWindowSnapshot != null) {
            enqueueWindowInfos(initialWindowSnapshot.first, initialWindowSnapshot.second);
        }
    }

    void stop() {
        boolean shouldUnregister;
        synchronized (lock) {
            stopped = true;
            // Only a registration that start has already recorded is undone here. A start still
            // inside register undoes its own registration once it sees stopped.
            shouldUnregister = registered;
            registered = false;
        }
        if (shouldUnregister) {
            try {
                windowInfosListener.unregister();
            } catch (Throwable ignored) {
            }
        }
        synchronized (lock) {
            if (handler != null) {
                // Drops a pass that is still queued. A pass already running still finishes and may
                // still notify the listener.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            lastWindowHandles = null;
            lastDisplayInfos = null;
            processLatestWindowInfosPending = false;
        }
        // Skipped when start never ran, since the thread was never started.
        if (threadStarted) {
            handlerThread.quitSafely();
        }
    }

    void updateTargetDisplayId(int targetDisplayId) {
        // Clamped the same way as in the constructor, so negative ids compare equal to 0.
        int normalized = Math.max(0, targetDisplayId);
        synchronized (lock) {
            if (this.targetDisplayId == normalized) {
                return;
            }
            this.targetDisplayId = normalized;
            lastReportedVisible = null;
            if (handler != null) {
                // Re-measures the last snapshot for the new display without waiting for a
                // callback. A null snapshot simply yields false.
                enqueueWindowInfosLocked(lastWindowHandles, lastDisplayInfos, handler);
            }
        }
    }

    private void enqueueWindowInfos(InputWindowHandle[] windowHandles, WindowInfosListener.DisplayInfo[] displayInfos) {
        Handler targetHandler;
        synchronized (lock) {
            targetHandler = handler;
            // Null before start and after stop, so callbacks arriving then are dropped.
            if (targetHandler == null) {
                return;
            }
            enqueueWindowInfosLocked(windowHandles, displayInfos, targetHandler);
        }
    }

    private void enqueueWindowInfosLocked(
            InputWindowHandle[] windowHandles,
            WindowInfosListener.DisplayInfo[] displayInfos,
            Handler targetHandler
    ) {
        // Newer arrays replace older ones even when a pass is already pending. That pass reads
        // whichever arrays are newest when it runs.
        lastWindowHandles = windowHandles;
        lastDisplayInfos = displayInfos;
        if (processLatestWindowInfosPending) {
            return;
        }
        processLatestWindowInfosPending = true;
        targetHandler.post(processLatestWindowInfosRunnable);
    }

    private void processLatestWindowInfos() {
        final InputWindowHandle[] windowHandles;
        final WindowInfosListener.DisplayInfo[] displayInfos;
        synchronized (lock) {
            // The flag is cleared under the same lock as the read. An update that arrives during
            // measurement therefore posts a new pass instead of being lost.
            processLatestWindowInfosPending = false;
            windowHandles = lastWindowHandles;
            displayInfos = lastDisplayInfos;
        }
        try {
            publishState(resolveSecureWindowVisible(windowHandles, displayInfos));
        } catch (Throwable error) {
            MirrorServerMain.log("Secure window monitoring failed: " + error.getMessage());
            // Any failure is reported as not secure, and publishState still drops it if that
            // matches the last report.
            publishState(false);
        }
    }

    private boolean resolveSecureWindowVisible(
            InputWindowHandle[] windowHandles,
            WindowInfosListener.DisplayInfo[] displayInfos
    ) {
        if (windowHandles == null || windowHandles.length == 0) {
            return false;
        }
        final int targetDisplayId;
        synchronized (lock) {
            targetDisplayId = this.targetDisplayId;
        }
        // Without a logical size for the target display, the pass reports false.
        final Rect targetDisplayBounds = displayBoundsFor(displayInfos, targetDisplayId);
        if (targetDisplayBounds == null || targetDisplayBounds.isEmpty()) {
            return false;
        }
        // Keeps the divisor at least 1.
        final int displayArea = Math.max(
                1,
                targetDisplayBounds.width() * targetDisplayBounds.height()
        );
        double largestCoverage = 0D;
        int secureWindowCount = 0;
        // A window counts only if it is on the target display, has FLAG_SECURE, has alpha above
        // 0.01, has known non-empty bounds and overlaps the display. Missing fields give a
        // displayId of -1 (skipped), flags of 0 (skipped) and an alpha of 1 (counted).
        for (InputWindowHandle windowHandle : windowHandles) {
            if (windowHandle == null) {
                continue;
            }
            final WindowHandleFields fields = windowHandleFieldsFor(windowHandle.getClass());
            if (fields.readDisplayId(windowHandle) != targetDisplayId) {
                continue;
            }
            if ((fields.readLayoutParamsFlags(windowHandle) & FLAG_SECURE) == 0) {
                continue;
            }
            if (fields.readAlpha(windowHandle) <= 0.01F) {
                continue;
            }
            if (!fields.readBounds(windowHandle, scratchWindowBounds)) {
                continue;
            }
            if (scratchWindowBounds.isEmpty()) {
                continue;
            }
            // The window is clipped to the display so off-screen parts do not count. intersect
            // changes the rectangle in place and returns false when nothing overlaps.
            scratchClippedBounds.set(scratchWindowBounds);
            if (!scratchClippedBounds.intersect(targetDisplayBounds)) {
                continue;
            }

            final double coverage = (double) (
                    scratchClippedBounds.width() * scratchClippedBounds.height()
            ) / displayArea;
            largestCoverage = Math.max(largestCoverage, coverage);
            reusableSecureWindowBounds(secureWindowCount).set(scratchClippedBounds);
            secureWindowCount++;
        }

        final double effectiveCoverage;
        // Several windows are combined by their union, not their sum, so overlaps are counted
        // once. For example, on a 1000-wide display, windows spanning x 0..600 and 400..1000 at
        // full height each cover 0.6, but their union covers 1.0 and reports secure.
        if (secureWindowCount > 1) {
            final double unionCoverage = (double) secureWindowUnionArea(secureWindowCount) / displayArea;
            effectiveCoverage = Math.max(largestCoverage, unionCoverage);
        } else {
            effectiveCoverage = largestCoverage;
        }
        return effectiveCoverage >= MIN_SECURE_COVERAGE;
    }

    /**
     * Called with consecutive indexes from 0, so the index is never past the list end. A new Rect
     * is appended only when the list is too short.
     */
    private Rect reusableSecureWindowBounds(int index) {
        if (index < secureWindowBounds.size()) {
            return secureWindowBounds.get(index);
        }
        final Rect bounds = new Rect();
        secureWindowBounds.add(bounds);
        return bounds;
    }

    /**
     * Computes the union area by sweeping over y. Sorted tops and bottoms split the plane into
     * bands; in each band the x intervals of the rectangles spanning it are merged and multiplied
     * by the band height. For example, (0,0,600,100) and (400,50,1000,150) give bands 0-50:
     * 600x50, 50-100: 1000x50, and 100-150: 600x50, for 110,000 in total.
     */
    private int secureWindowUnionArea(int secureWindowCount) {
        final int edgeCount = secureWindowCount * 2;
        ensureSweepCapacity(edgeCount);
        for (int i = 0; i < secureWindowCount; i++) {
            final Rect bounds = secureWindowBounds.get(i);
            sweepEdges[i * 2] = bounds.top;
            sweepEdges[i * 2 + 1] = bounds.bottom;
        }
        Arrays.sort(sweepEdges, 0, edgeCount);

        int total = 0;
        for (int edge = 1; edge < edgeCount; edge++) {
            final int top = sweepEdges[edge - 1];
            final int bottom = sweepEdges[edge];
            final int height = bottom - top;
            // Equal neighbouring edges make zero-height bands, which add nothing.
            if (height <= 0) {
                continue;
            }
            int intervalCount = 0;
            for (int i = 0; i < secureWindowCount; i++) {
                final Rect bounds = secureWindowBounds.get(i);
                // Rectangles that only touch the band's top or bottom edge do not span it.
                if (bounds.top >= bottom || bounds.bottom <= top) {
                    continue;
                }
                sweepIntervals[intervalCount++] = bounds.left;
                sweepIntervals[intervalCount++] = bounds.right;
            }
            if (intervalCount == 0) {
                continue;
            }
            sortIntervalPairs(intervalCount);
            int coveredWidth = 0;
            int mergedStart = sweepIntervals[0];
            int mergedEnd = sweepIntervals[1];
            for (int i = 2; i < intervalCount; i += 2) {
                final int start = sweepIntervals[i];
                final int end = sweepIntervals[i + 1];
                // Overlapping or touching intervals are merged into one run; the covered width is
                // the same either way.
                if (start <= mergedEnd) {
                    mergedEnd = Math.max(mergedEnd, end);
                    continue;
                }
                coveredWidth += mergedEnd - mergedStart;
                mergedStart = start;
                mergedEnd = end;
            }
            // Adds the last open run, which the loop never closes.
            coveredWidth += mergedEnd - mergedStart;
            total += coveredWidth * height;
        }
        return total;
    }

    /** Sorts left/right pairs by their left edge, keeping each pair together. */
    private void sortIntervalPairs(int intervalCount) {
        // An insertion sort stepping by two, so each right edge moves with its left edge. The
        // strict comparison keeps equal left edges in their original order.
        for (int i = 2; i < intervalCount; i += 2) {
            final int start = sweepIntervals[i];
            final int end = sweepIntervals[i + 1];
            int j = i - 2;
            while (j >= 0 && sweepIntervals[j] > start) {
                sweepIntervals[j + 2] = sweepIntervals[j];
                sweepIntervals[j + 3] = sweepIntervals[j + 1];
                j -= 2;
            }
            sweepIntervals[j + 2] = start;
            sweepIntervals[j + 3] = end;
        }
    }

    private void ensureSweepCapacity(int edgeCount) {
        if (sweepEdges.length < edgeCount) {
            sweepEdges = new int[edgeCount];
        }
        if (sweepIntervals.length < edgeCount) {
            sweepIntervals = new int[edgeCount];
        }
    }

    private Rect displayBoundsFor(WindowInfosListener.DisplayInfo[] displayInfos, int targetDisplayId) {
        if (displayInfos == null) {
            return null;
        }
        // The first entry for the target id that has a Size logical size wins. Its bounds start at
        // 0,0, and window frames are compared against them as they are.
        for (WindowInfosListener.DisplayInfo displayInfo : displayInfos) {
            if (displayInfo == null) {
                continue;
            }
            final DisplayInfoFields fields = displayInfoFieldsFor(displayInfo.getClass());
            if (fields.readDisplayId(displayInfo) != targetDisplayId) {
                continue;
            }
            final Object logicalSize = fields.readLogicalSize(displayInfo);
            if (logicalSize instanceof Size) {
                final Size size = (Size) logicalSize;
                scratchDisplayBounds.set(0, 0, size.getWidth(), size.getHeight());
                return scratchDisplayBounds;
            }
        }
        return null;
    }

    /**
     * Reflection lookups happen once per concrete class. The HashMap is unsynchronized, so it is
     * safe only because it is used solely on the handler thread.
     */
    private WindowHandleFields windowHandleFieldsFor(Class<?> clazz) {
        WindowHandleFields fields = windowHandleFieldsByClass.get(clazz);
        if (fields != null) {
            return fields;
        }
        fields = new WindowHandleFields(clazz);
        windowHandleFieldsByClass.put(clazz, fields);
        return fields;
    }

    private DisplayInfoFields displayInfoFieldsFor(Class<?> clazz) {
        DisplayInfoFields fields = displayInfoFieldsByClass.get(clazz);
        if (fields != null) {
            return fields;
        }
        fields = new DisplayInfoFields(clazz);
        displayInfoFieldsByClass.put(clazz, fields);
        return fields;
    }

    private void publishState(boolean secureVisible) {
        // Only changes are delivered; the first result after start or a display switch always goes
        // through, from the latest queued pass when one is pending.
        synchronized (lock) {
            if (lastReportedVisible == null) {
                if (processLatestWindowInfosPending) {
                    return;
                }
            } else if (lastReportedVisible == secureVisible) {
                return;
            }
            lastReportedVisible = secureVisible;
        }
        // The listener is called outside the lock, on the handler thread.
        listener.onSecureWindowStateChanged(secureVisible);
    }

    private static Field optionalField(Class<?> clazz, String name) {
        try {
            // getField finds only public fields, inherited ones included. A missing field yields
            // null, which the read helpers turn into their fallbacks.
            return clazz.getField(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int readIntField(Field field, Object target, int fallback) {
        if (field == null) {
            return fallback;
        }
        try {
            return field.getInt(target);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static float readFloatField(Field field, Object target, float fallback) {
        if (field == null) {
            return fallback;
        }
        try {
            return field.getFloat(target);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static Object readObjectField(Field field, Object target) {
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Cached public-field accessors for one concrete DisplayInfo class. */
    private static final class DisplayInfoFields {
        private final Field displayId;
        private final Field logicalSize;

        DisplayInfoFields(Class<?> clazz) {
            // A missing mDisplayId makes readDisplayId return -1, which never equals the clamped
            // target, so such entries are skipped.
            this.displayId = optionalField(clazz, "mDisplayId");
            this.logicalSize = optionalField(clazz, "mLogicalSize");
        }

        int readDisplayId(Object target) {
            return readIntField(displayId, target, -1);
        }

        Object readLogicalSize(Object target) {
            return readObjectField(logicalSize, target);
        }
    }

    /** Cached public-field accessors for one concrete InputWindowHandle class. */
    private static final class WindowHandleFields {
        private final Field displayId;
        private final Field layoutParamsFlags;
        private final Field alpha;
        private final Field frame;
        private final Field frameLeft;
        private final Field frameTop;
        private final Field frameRight;
        private final Field frameBottom;

        WindowHandleFields(Class<?> clazz) {
            this.displayId = optionalField(clazz, "displayId");
            this.layoutParamsFlags = optionalField(clazz, "layoutParamsFlags");
            this.alpha = optionalField(clazz, "alpha");
            this.frame = optionalField(clazz, "frame");
            this.frameLeft = optionalField(clazz, "frameLeft");
            this.frameTop = optionalField(clazz, "frameTop");
            this.frameRight = optionalField(clazz, "frameRight");
            this.frameBottom = optionalField(clazz, "frameBottom");
        }

        int readDisplayId(Object target) {
            return readIntField(displayId, target, -1);
        }

        int readLayoutParamsFlags(Object target) {
            return readIntField(layoutParamsFlags, target, 0);
        }

        float readAlpha(Object target) {
            return readFloatField(alpha, target, 1.0F);
        }

        boolean readBounds(Object target, Rect out) {
            // A Rect frame field is preferred. Otherwise four int fields are read, with
            // Integer.MIN_VALUE marking a field that could not be read; if any one is missing, the
            // bounds are unknown and the window is skipped.
            final Object rawFrame = readObjectField(frame, target);
            if (rawFrame instanceof Rect) {
                out.set((Rect) rawFrame);
                return true;
            }
            final int left = readIntField(frameLeft, target, Integer.MIN_VALUE);
            final int top = readIntField(frameTop, target, Integer.MIN_VALUE);
            final int right = readIntField(frameRight, target, Integer.MIN_VALUE);
            final int bottom = readIntField(frameBottom, target, Integer.MIN_VALUE);
            if (
                    left == Integer.MIN_VALUE
                            || top == Integer.MIN_VALUE
                            || right == Integer.MIN_VALUE
                            || bottom == Integer.MIN_VALUE
            ) {
                return false;
            }
            out.set(left, top, right, bottom);
            return true;
        }
    }
}
