/*
 * Decides whether the foreground app lays out a full-width band at the top of its window whose
 * height matches a status-bar height taken from the default display. It does this by running
 * "dumpsys activity" for that package and scanning the printed view hierarchy. probe lets only one
 * caller run at a time and turns any throwable into an unavailable result. probeLocked builds
 * candidate heights from the default display's status_bar_height dimension and its actual top
 * inset, keeps only those clearly taller than the status bar at the target density, and hands them
 * to runDump. runDump streams the output line by line into a HierarchyMatcher while a watchdog
 * thread kills the process after a timeout, then maps the matcher's state to a verdict.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the foreground package's view hierarchy (via dumpsys) for a full-width band at the top
 * whose height matches the default display's status-bar height.
 */
final class MirrorFusionDisplayCompatProbe {

    /**
     * Verdict codes stored in Result.verdict: negative means a root matching the viewport was
     * scanned without a match, positive means a band matched, and unavailable means the check
     * could not finish or found nothing valid to inspect.
     */
    static final int VERDICT_NEGATIVE = 0;
    static final int VERDICT_POSITIVE = 1;
    static final int VERDICT_UNAVAILABLE = 2;

    /**
     * Longest time the dumpsys process may run before the watchdog kills it.
     */
    private static final long EXEC_TIMEOUT_MS = 8000L;
    /**
     * Cap on dump output read, 4 MiB, counted as characters plus one per line rather than as true
     * bytes.
     */
    private static final long MAX_DUMP_BYTES = 4L * 1024L * 1024L;

    /**
     * Allowed difference in pixels when comparing a view's height or top against a candidate
     * height or the injected inset.
     */
    private static final int HEIGHT_TOLERANCE_PX = 3;
    /**
     * A candidate must reach this far beyond the larger of the scaled status bar and the injected
     * inset; e.g. scaled 63 and inset 0 give a minimum of 71.
     */
    private static final int GATE_MARGIN_PX = 8;
    /**
     * Tolerance for the root view's size against the viewport, and also the largest absolute left
     * at which a band may start.
     */
    private static final int ROOT_SIZE_TOLERANCE_PX = 16;
    // Only one probe runs at a time; concurrent callers get VERDICT_UNAVAILABLE.
    private static final AtomicBoolean PROBE_RUNNING = new AtomicBoolean(false);
    /**
     * A view counts as full width at 90% of the viewport width or more; e.g. 972 px for a 1080 px
     * viewport.
     */
    private static final double FULL_WIDTH_RATIO = 0.90;
    /**
     * Matches a bounds token such as 0,0-1080,2400 and captures left, top, right and bottom;
     * negative values are allowed.
     */
    private static final Pattern COORDS_TOKEN = Pattern.compile(
            "^(-?\\d+),(-?\\d+)-(-?\\d+),(-?\\d+)$");

    private MirrorFusionDisplayCompatProbe() {
    }

    /**
     * Immutable outcome of one probe; matchedHeightPx is -1 unless the verdict is positive, and
     * versionCode is -1 when it was not resolved.
     */
    static final class Result {
        final int verdict;
        final int matchedHeightPx;
        final long versionCode;

        Result(int verdict, int matchedHeightPx, long versionCode) {
            this.verdict = verdict;
            this.matchedHeightPx = matchedHeightPx;
            this.versionCode = versionCode;
        }
    }

    /**
     * Returns unavailable at once if another probe holds the flag, clamps a negative injected
     * inset to 0, and logs any Throwable before converting it into an unavailable result. The flag
     * is cleared in finally, so a failure does not lock out later probes.
     */
    static Result probe(Context appContext,
                        String foregroundPackageName,
                        int foregroundWidth,
                        int foregroundHeight,
                        int densityDpi,
                        int injectedTopInsetPx) {
        if (!PROBE_RUNNING.compareAndSet(false, true)) {
            return new Result(VERDICT_UNAVAILABLE, -1, -1L);
        }
        try {
            return probeLocked(appContext, foregroundPackageName, foregroundWidth,
                    foregroundHeight, densityDpi, Math.max(injectedTopInsetPx, 0));
        } catch (Throwable t) {
            MirrorServerMain.log("Display compat probe failed: " + t);
            return new Result(VERDICT_UNAVAILABLE, -1,
                    resolveVersionCode(appContext, foregroundPackageName));
        } finally {
            PROBE_RUNNING.set(false);
        }
    }

    private static Result probeLocked(Context appContext,
                                      String foregroundPackageName,
                                      int foregroundWidth,
                                      int foregroundHeight,
                                      int densityDpi,
                                      int injectedTopInsetPx)
            throws Exception {
        // Resolved before input checks so that rejected inputs still report the version code.
        long versionCode = resolveVersionCode(appContext, foregroundPackageName);
        // An empty package name, or a non-positive size or density, yields unavailable.
        if (foregroundPackageName == null || foregroundPackageName.isEmpty()
                || foregroundWidth <= 0 || foregroundHeight <= 0 || densityDpi <= 0) {
            return new Result(VERDICT_UNAVAILABLE, -1, versionCode);
        }

        DisplayManager displayManager = appContext.getSystemService(DisplayManager.class);
        Display defaultDisplay = displayManager == null ? null : displayManager.getDisplay(
                Display.DEFAULT_DISPLAY);
        if (defaultDisplay == null) {
            return new Result(VERDICT_UNAVAILABLE, -1, versionCode);
        }

        // Resources are read through a context bound to the default display, so dimensions are in
        // that display's pixels.
        Context displayContext = appContext.createDisplayContext(defaultDisplay);
        Resources resources = displayContext.getResources();
        // Looks up the framework dimen by name; an id of 0 means it is absent, which yields
        // unavailable.
        int statusBarResId = resources.getIdentifier(
                "status_bar_height", "dimen", "android");
        if (statusBarResId <= 0) {
            return new Result(VERDICT_UNAVAILABLE, -1, versionCode);
        }

        // Candidates: the resource dimension and the default display's actual status-bar inset.
        int defaultStatusBarPx = resources.getDimensionPixelSize(statusBarResId);
        // Is -1 when no inset could be found, so that candidate always fails the minimum-height
        // gate below.
        int defaultDisplayInsetPx = resolveDefaultDisplayStatusBarInsetPx(
                displayContext, defaultDisplay);
        int[] candidateHeights = new int[]{defaultStatusBarPx, defaultDisplayInsetPx};
        // Copies the configuration with the caller's density so the same dimen resolves as it
        // would at that density; e.g. a 24dp height at 420 dpi gives 63 px.
        Configuration scaledConfig = new Configuration(resources.getConfiguration());
        scaledConfig.densityDpi = densityDpi;
        int scaledStatusBarPx = displayContext.createConfigurationContext(scaledConfig)
                .getResources()
                .getDimensionPixelSize(statusBarResId);

        // Only candidates clearly taller than the status bar at the target density and the
        // injected inset are kept.
        int minimumValidHeightPx = Math.max(scaledStatusBarPx, injectedTopInsetPx)
                + GATE_MARGIN_PX;
        // The insertion-ordered set drops a duplicate when both candidates are equal, while
        // keeping the dimension-based candidate first.
        LinkedHashSet<Integer> validHeights = new LinkedHashSet<>();
        for (int candidateHeight : candidateHeights) {
            if (candidateHeight >= minimumValidHeightPx) {
                validHeights.add(candidateHeight);
                // A band may also include the injected inset, so candidate plus inset is added as
                // well; e.g. candidate 80 with inset 20 adds both 80 and 100.
                if (injectedTopInsetPx > 0) {
                    validHeights.add(candidateHeight + injectedTopInsetPx);
                }
            }
        }
        // If no candidate clears the gate there is nothing to match, so unavailable is returned
        // without running dumpsys.
        if (validHeights.isEmpty()) {
            return new Result(VERDICT_UNAVAILABLE, -1, versionCode);
        }
        int[] validHeightsArray = new int[validHeights.size()];
        int validHeightIndex = 0;
        for (int validHeight : validHeights) {
            validHeightsArray[validHeightIndex++] = validHeight;
        }

        return runDump(foregroundPackageName, foregroundWidth, foregroundHeight,
                injectedTopInsetPx, validHeightsArray, versionCode);
    }

    /**
     * Takes the larger of the maximum-window status-bar top inset and the cutout's safe top inset.
     * Each is read in its own try, so a failure in one still allows the other. Returns -1 when
     * both are zero or unavailable.
     */
    private static int resolveDefaultDisplayStatusBarInsetPx(Context displayContext,
                                                             Display defaultDisplay) {
        int resolvedInsetPx = 0;
        try {
            WindowManager windowManager = displayContext.getSystemService(WindowManager.class);
            if (windowManager != null) {
                resolvedInsetPx = Math.max(resolvedInsetPx, windowManager.getMaximumWindowMetrics()
                        .getWindowInsets()
                        .getInsets(WindowInsets.Type.statusBars())
                        .top);
            }
        } catch (Throwable ignored) {
            // Fall back to the cutout inset.
        }
        try {
            DisplayCutout cutout = defaultDisplay.getCutout();
            if (cutout != null) {
                resolvedInsetPx = Math.max(resolvedInsetPx, cutout.getSafeInsetTop());
            }
        } catch (Throwable ignored) {
            // Keep whatever inset was resolved so far.
        }
        return resolvedInsetPx > 0 ? resolvedInsetPx : -1;
    }

    private static Result runDump(String foregroundPackageName,
                                   int foregroundWidth,
                                   int foregroundHeight,
                                   int injectedTopInsetPx,
                                   int[] validHeightsArray,
                                   long versionCode)
            throws Exception {
        // Merging stderr into stdout means any error text is read through the same stream, where
        // it fails to parse as view lines.
        Process process = new ProcessBuilder(
                "dumpsys", "activity", foregroundPackageName)
                .redirectErrorStream(true)
                .start();
        AtomicBoolean timedOut = new AtomicBoolean(false);
        // Waits for the process to exit; on timeout it records the fact and kills the process,
        // which ends the blocked read loop below. As a daemon that is interrupted once reading
        // stops, it does not keep the probe alive.
        Thread watchdog = new Thread(() -> {
            try {
                if (!process.waitFor(EXEC_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    timedOut.set(true);
                    process.destroyForcibly();
                }
            } catch (InterruptedException ignored) {
            }
        }, "anddrive-mirror-compat-probe-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        HierarchyMatcher matcher = new HierarchyMatcher(foregroundPackageName,
                foregroundWidth, foregroundHeight, injectedTopInsetPx, validHeightsArray);
        boolean truncated = false;
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                long consumedBytes = 0L;
                while ((line = reader.readLine()) != null) {
                    // Counts characters plus the stripped newline, so multi-byte characters are
                    // undercounted relative to true bytes.
                    consumedBytes += line.length() + 1L;
                    // Past the cap, reading stops and is marked truncated, so an over-long dump
                    // still gives a negative verdict if a valid root was seen.
                    if (consumedBytes > MAX_DUMP_BYTES) {
                        truncated = true;
                        process.destroyForcibly();
                        break;
                    }
                    matcher.consumeLine(line);
                    // Stops reading as soon as a match is found, since the rest of the dump cannot
                    // change the verdict.
                    if (matcher.foundPositive()) {
                        process.destroyForcibly();
                        break;
                    }
                }
            } finally {
                // Runs after an early break or an exception too, so the watchdog and the process
                // are always stopped.
                watchdog.interrupt();
                process.destroyForcibly();
            }
        } catch (Throwable t) {
            // Read errors after a timeout kill or after a match are not fatal.
            if (!timedOut.get() && !matcher.foundPositive()) {
                throw t;
            }
        }

        // A match wins even if the process timed out. A timeout without truncation may leave the
        // dump incomplete, so it gives unavailable. A dump with no root matching the viewport also
        // gives unavailable, and anything else is negative.
        if (matcher.foundPositive()) {
            int matchedHeightPx = matcher.matchedHeightPx();
            return new Result(VERDICT_POSITIVE, matchedHeightPx, versionCode);
        }
        if (timedOut.get() && !truncated) {
            return new Result(VERDICT_UNAVAILABLE, -1, versionCode);
        }
        if (!matcher.sawValidSection()) {
            return new Result(VERDICT_UNAVAILABLE, -1, versionCode);
        }
        return new Result(VERDICT_NEGATIVE, -1, versionCode);
    }

    /**
     * Returns -1 for an empty name, a missing package or any lookup failure.
     */
    private static long resolveVersionCode(Context appContext, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return -1L;
        }
        try {
            return appContext.getPackageManager()
                    .getPackageInfo(packageName, 0)
                    .getLongVersionCode();
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /** Matches "dumpsys activity" output line by line. */
    private static final class HierarchyMatcher {
        private final String targetPackageName;
        private final int viewportWidth;
        private final int viewportHeight;
        private final int injectedTopInsetPx;
        /**
         * Heights already filtered by probeLocked; the first one that matches wins.
         */
        private final int[] candidateHeights;
        /**
         * Ancestors of the current view, each with its indent and absolute origin; the top entry
         * is the parent of the next deeper-indented line.
         */
        private final ArrayDeque<Node> stack = new ArrayDeque<>();
        private int matchedHeightPx = -1;
        private boolean inTargetActivitySection;
        private boolean parsingHierarchy;
        /**
         * Set when the current hierarchy's root does not match the viewport; its remaining view
         * lines are ignored until a header or non-view line resets it.
         */
        private boolean skippingHierarchy;
        private boolean foundPositive;
        /**
         * True once any root in a target section matched the viewport size, which separates a real
         * negative from an unusable dump.
         */
        private boolean sawValidSection;

        HierarchyMatcher(String targetPackageName,
                         int viewportWidth,
                         int viewportHeight,
                         int injectedTopInsetPx,
                         int[] candidateHeights) {
            this.targetPackageName = targetPackageName;
            this.viewportWidth = viewportWidth;
            this.viewportHeight = viewportHeight;
            this.injectedTopInsetPx = injectedTopInsetPx;
            this.candidateHeights = candidateHeights;
        }

        boolean foundPositive() {
            return foundPositive;
        }

        int matchedHeightPx() {
            return matchedHeightPx;
        }

        boolean sawValidSection() {
            return sawValidSection;
        }

        /**
         * Handles one line at a time. An ACTIVITY header enters or leaves a target section, a
         * "View Hierarchy:" line inside one starts a hierarchy, and each following view line is
         * placed by its indentation and evaluated. After a match, further lines are ignored.
         */
        void consumeLine(String line) {
            if (foundPositive) {
                return;
            }
            String trimmed = line.trim();
            // A new activity header resets all hierarchy state, so a hierarchy never carries
            // across sections.
            if (trimmed.startsWith("ACTIVITY ")) {
                inTargetActivitySection = sectionMatchesTargetPackage(trimmed);
                parsingHierarchy = false;
                skippingHierarchy = false;
                stack.clear();
                return;
            }
            if (!inTargetActivitySection) {
                return;
            }
            // Also accepts header lines with text before "View Hierarchy:".
            if (trimmed.equals("View Hierarchy:") || trimmed.endsWith("View Hierarchy:")) {
                parsingHierarchy = true;
                skippingHierarchy = false;
                stack.clear();
                return;
            }
            if (!parsingHierarchy) {
                return;
            }

            ParsedView view = parseViewLine(line);
            if (view == null) {
                // A line that is not a view ends the current hierarchy.
                parsingHierarchy = false;
                skippingHierarchy = false;
                stack.clear();
                return;
            }
            if (skippingHierarchy) {
                return;
            }
            // Pops siblings and their descendants, since an entry at the same or deeper indent
            // cannot be this view's parent; e.g. indents 2, 4 and 6 on the stack with a new view
            // at 4 leave only the entry at 2.
            while (!stack.isEmpty() && stack.peek().indent >= view.indent) {
                stack.pop();
            }
            Node parent = stack.peek();
            if (parent == null) {
                // The root must match the viewport size; otherwise the rest of this hierarchy
                // is skipped.
                int rootWidth = view.right - view.left;
                int rootHeight = view.bottom - view.top;
                if (Math.abs(rootWidth - viewportWidth) > ROOT_SIZE_TOLERANCE_PX
                        || Math.abs(rootHeight - viewportHeight) > ROOT_SIZE_TOLERANCE_PX) {
                    skippingHierarchy = true;
                    return;
                }
                sawValidSection = true;
                // The root is taken as origin 0,0 and as top-anchored, whatever its own printed
                // offset.
                stack.push(new Node(view.indent, 0, 0, true));
                if (view.visible) {
                    // The root is evaluated without an anchored parent path, so only a direct
                    // height match can apply to it.
                    evaluate(view, 0, 0, false);
                }
                return;
            }

            // Stored coordinates are parent-relative, while the full-screen gate is absolute.
            int absoluteLeft = parent.absLeft + view.left;
            int absoluteTop = parent.absTop + view.top;
            // A path stays top-anchored only while this view and each of its ancestors start no
            // lower than the injected inset plus tolerance.
            boolean pathTopNearZero = parent.pathTopNearZero
                    && absoluteTop <= injectedTopInsetPx + HEIGHT_TOLERANCE_PX;
            stack.push(new Node(view.indent, absoluteLeft, absoluteTop, pathTopNearZero));
            if (view.visible) {
                // Passes the parent's anchoring flag, not this view's, so a view that starts at a
                // candidate height below an anchored band can still match.
                evaluate(view, absoluteTop, absoluteLeft, parent.pathTopNearZero);
            }
        }

        /**
         * Rejects views narrower than 90% of the viewport or starting more than the root tolerance
         * from the left, then tries each candidate in order. E.g. with inset 0 and candidate 80, a
         * 1080-wide view at top 0 with height 82 matches directly, and a full-width view at top 81
         * under an anchored parent matches by offset.
         */
        private void evaluate(ParsedView view,
                              int absoluteTop,
                              int absoluteLeft,
                              boolean parentPathTopNearZero) {
            int width = view.right - view.left;
            int height = view.bottom - view.top;
            boolean isFullWidth = width >= viewportWidth * FULL_WIDTH_RATIO;
            if (!isFullWidth || absoluteLeft > ROOT_SIZE_TOLERANCE_PX) {
                return;
            }

            for (int candidateHeight : candidateHeights) {
                boolean directHeightMatch = absoluteTop >= -HEIGHT_TOLERANCE_PX
                        && absoluteTop <= injectedTopInsetPx + HEIGHT_TOLERANCE_PX
                        && Math.abs(height - candidateHeight) <= HEIGHT_TOLERANCE_PX;
                // A view under a top-anchored path that starts right at a candidate height also
                // counts as a match.
                boolean offsetContainerHeightMatch = parentPathTopNearZero
                        && Math.abs(absoluteTop - candidateHeight) <= HEIGHT_TOLERANCE_PX;
                if (!directHeightMatch && !offsetContainerHeightMatch) {
                    continue;
                }
                foundPositive = true;
                matchedHeightPx = candidateHeight;
                return;
            }
        }

        /**
         * Takes the token after "ACTIVITY ", cuts it at the first space and compares the part
         * before '/' with the target package; a token with no package text before a slash is
         * rejected.
         */
        private boolean sectionMatchesTargetPackage(String activityHeaderLine) {
            String component = activityHeaderLine.substring("ACTIVITY ".length()).trim();
            int endOfComponent = component.indexOf(' ');
            if (endOfComponent > 0) {
                component = component.substring(0, endOfComponent);
            }
            int slash = component.indexOf('/');
            if (slash <= 0) {
                return false;
            }
            String sectionPackageName = component.substring(0, slash);
            return sectionPackageName.equals(targetPackageName);
        }

        /**
         * Accepts a line with non-space text before the first '{', a later '}', and at least three
         * whitespace-separated fields between them, the second starting with V, I, G or '.'. A
         * later field must have the bounds form. The indent is the count of leading spaces, and
         * only 'V' counts as visible. Any other shape returns null, which ends the hierarchy.
         */
        private static ParsedView parseViewLine(String line) {
            int openBrace = line.indexOf('{');
            if (openBrace <= 0) {
                return null;
            }
            int closeBrace = line.indexOf('}', openBrace);
            if (closeBrace < 0) {
                return null;
            }
            int indent = 0;
            while (indent < line.length() && line.charAt(indent) == ' ') {
                indent++;
            }
            if (indent >= openBrace) {
                return null;
            }

            String[] fields = line.substring(openBrace + 1, closeBrace).split("\\s+");
            if (fields.length < 3) {
                return null;
            }
            char visibility = fields[1].isEmpty() ? '?' : fields[1].charAt(0);
            if (visibility != 'V' && visibility != 'I' && visibility != 'G'
                    && visibility != '.') {
                return null;
            }
            // Only the first field shaped like bounds is used; later ones are never read.
            for (int i = 2; i < fields.length; i++) {
                Matcher coords = COORDS_TOKEN.matcher(fields[i]);
                if (!coords.matches()) {
                    continue;
                }
                try {
                    int left = Integer.parseInt(coords.group(1));
                    int top = Integer.parseInt(coords.group(2));
                    int right = Integer.parseInt(coords.group(3));
                    int bottom = Integer.parseInt(coords.group(4));
                    // Inverted bounds reject the whole line rather than being reordered.
                    if (right < left || bottom < top) {
                        return null;
                    }
                    return new ParsedView(indent, visibility == 'V',
                            left, top, right, bottom);
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
            return null;
        }

        /**
         * Bounds as printed in the dump, relative to the parent view.
         */
        private static final class ParsedView {
            final int indent;
            final boolean visible;
            final int left, top, right, bottom;

            ParsedView(int indent,
                       boolean visible,
                       int left,
                       int top,
                       int right,
                       int bottom) {
                this.indent = indent;
                this.visible = visible;
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }
        }

        /**
         * Stack entry with a view's indent, its absolute origin, and whether every view on its
         * path from the root started near the top.
         */
        private static final class Node {
            final int indent;
            final int absLeft;
            final int absTop;
            final boolean pathTopNearZero;

            Node(int indent, int absLeft, int absTop, boolean pathTopNearZero) {
                this.indent = indent;
                this.absLeft = absLeft;
                this.absTop = absTop;
                this.pathTopNearZero = pathTopNearZero;
            }
        }
    }
}
