/*
 * Command-line helper that answers launcher queries and launch requests for one Android user. main
 * reads the command word from args[0], normalises user and display ids through
 * parseNonNegativeInt, and dispatches to a listing, icon, shortcut, menu, launch or app-info
 * routine. Most of these routines first turn the user id into a UserHandle with toUserHandle
 * before calling LauncherApps or PackageManager. Query results are written to standard output as
 * UTF-8 JSON or raw PNG bytes with no trailing newline. Icons pass from loadAppIcon to
 * drawableToPng. An exception that reaches main ends in one stderr line and exit status 1.
 */
package com.mirotra.andfiles.helper;

import dravetix.widget.SortComparator;

import com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat;

import app.mirror.CredentialPair;
import app.mirror.FileEntry2;
import app.mirror.MirrorUtils;
import app.mirror.PackageEntry;
import app.mirror.ShellContext;

import app.rtc.TetherStatusFactory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so each command depends only on its arguments and on the ShellContext
 * and LauncherApps that main obtains.
 */
public final class LaunchableAppsMain {

    /**
     * Expects args[0] as the command, followed by positional arguments: list [userId]; icon
     * package [userId]; icons userId package...; shortcuts package [userId]; app-menu package
     * [userId]; start-shortcut package id [userId [displayId]]; start package [userId
     * [displayId]]; app-info manager package [userId [displayId]]; uninstall or clear-data package
     * userId. Omitted user and display ids default to 0.
     */
    public static void main(String[] args) {
        try {
            // Both preparation steps run before ShellContext.obtain, so the context and its system
            // services are created only after the looper and activity thread are set up.
            MirrorUtils.prepareMainLooper();
            MirrorUtils.prepareActivityThread();
            if (args.length < 1) {
                throw new IllegalArgumentException("Missing command");
            }
            ShellContext context = ShellContext.obtain();
            LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
            // Trimmed and lower-cased with Locale.US, so " LIST " selects list and the match does
            // not depend on the device locale, where for example Turkish casing would change the
            // letter I.
            String command = args[0].trim().toLowerCase(Locale.US);
            if ("list".equals(command)) {
                // A missing, negative or non-numeric user id falls back to 0, so "list -5" and
                // "list abc" both list user 0.
                int userId = parseNonNegativeInt(args.length >= 2 ? args[1] : "0");
                requireLauncherApps(launcherApps);
                printLaunchableApps(context, launcherApps, userId);
            } else if ("icon".equals(command)) {
                if (args.length < 2) {
                    throw new IllegalArgumentException("Missing package name");
                }
                String packageName = args[1].trim();
                int userId = parseNonNegativeInt(args.length >= 3 ? args[2] : "0");
                requireLauncherApps(launcherApps);
                byte[] png = loadAppIcon(context, launcherApps, packageName, userId);
                // The PNG bytes go straight to stdout through write, with no newline and no text
                // encoding, so a reader can treat the whole stream as one image file.
                PrintStream binaryOutput = System.out;
                binaryOutput.write(png);
                binaryOutput.flush();
            } else if ("icons".equals(command)) {
                if (args.length < 3) {
                    throw new IllegalArgumentException("Missing package names");
                }
                // Here the user id is mandatory and comes before the package names, which
                // printAppIcons reads from args[2] onward. At least one package argument is
                // required, though blank ones are skipped later.
                int userId = parseNonNegativeInt(args[1]);
                requireLauncherApps(launcherApps);
                printAppIcons(context, launcherApps, userId, args);
            } else if ("shortcuts".equals(command)) {
                if (args.length < 2) {
                    throw new IllegalArgumentException("Missing package name");
                }
                String packageName = args[1].trim();
                int userId = parseNonNegativeInt(args.length >= 3 ? args[2] : "0");
                requireLauncherApps(launcherApps);
                if (packageName == null || packageName.isEmpty()) {
                    throw new IllegalArgumentException("Missing package name");
                }
                // The array is encoded as UTF-8 explicitly, so labels with non-ASCII text come out
                // the same whatever the default charset is.
                String json = getShortcutsJson(launcherApps, packageName, userId).toString();
                PrintStream binaryOutput = System.out;
                binaryOutput.write(json.getBytes("UTF-8"));
                binaryOutput.flush();
            } else if ("app-menu".equals(command)) {
                if (args.length < 2) {
                    throw new IllegalArgumentException("Missing package name");
                }
                String packageName = args[1].trim();
                int userId = parseNonNegativeInt(args.length >= 3 ? args[2] : "0");
                printAppMenu(context, launcherApps, packageName, userId);
            } else if ("start-shortcut".equals(command)) {
                if (args.length < 3) {
                    throw new IllegalArgumentException("Missing package name or shortcut id");
                }
                String packageName = args[1].trim();
                String shortcutId = args[2].trim();
                int userId = parseNonNegativeInt(args.length >= 4 ? args[3] : "0");
                // Display ids are clamped to 0 or more. With 0 the options bundle stays null; only
                // a positive id pins the shortcut to a display through ActivityOptions.
                int displayId = args.length >= 5
                        ? Math.max(0, parseNonNegativeInt(args[4]))
                        : 0;
                requireLauncherApps(launcherApps);
                if (packageName == null || packageName.isEmpty()) {
                    throw new IllegalArgumentException("Missing package name");
                }
                if (shortcutId == null || shortcutId.isEmpty()) {
                    throw new IllegalArgumentException("Missing shortcut id");
                }
                Bundle launchOptions = null;
                if (displayId > 0) {
                    android.app.ActivityOptions options = android.app.ActivityOptions.makeBasic();
                    options.setLaunchDisplayId(displayId);
                    launchOptions = options.toBundle();
                }
                // The null source-bounds argument leaves the launch origin unspecified. The
                // shortcut is started under the target user's handle.
                launcherApps.startShortcut(packageName, shortcutId, null, launchOptions, toUserHandle(userId));
            } else if ("start".equals(command)) {
                if (args.length < 2) {
                    throw new IllegalArgumentException("Missing package name");
                }
                String packageName = args[1].trim();
                int userId = parseNonNegativeInt(args.length >= 3 ? args[2] : "0");
                int displayId = args.length >= 4
                        ? Math.max(0, parseNonNegativeInt(args[3]))
                        : 0;
                requireLauncherApps(launcherApps);
                startMainActivity(context, launcherApps, packageName, userId, displayId);
            } else if ("app-info".equals(command)) {
                if (args.length < 3) {
                    throw new IllegalArgumentException("Missing manager package or target package");
                }
                String managerPackage = args[1].trim();
                String packageName = args[2].trim();
                int userId = parseNonNegativeInt(args.length >= 4 ? args[3] : "0");
                int displayId = args.length >= 5
                        ? Math.max(0, parseNonNegativeInt(args[4]))
                        : 0;
                // This command never touches LauncherApps, so no availability check is made for
                // it.
                showAppInfo(context, managerPackage, packageName, userId, displayId);
            } else if ("uninstall".equals(command) || "clear-data".equals(command)) {
                // Exactly three arguments are required. Extra trailing arguments are rejected
                // here, while the other commands simply ignore them.
                if (args.length != 3) {
                    throw new IllegalArgumentException("Expected package and userId");
                }
                // The boolean is true only for uninstall and selects between the two operations.
                // The JSON success line is printed only if the call returns without throwing.
                TetherStatusFactory.uninstallOrClearData(args[1], parseNonNegativeInt(args[2]), "uninstall".equals(command));
                System.out.println("{\"success\":true}");
            } else {
                throw new IllegalArgumentException("Unknown command: " + command);
            }
        } catch (Throwable error) {
            // Reflective calls such as createContextAsUser in loadAppIcon wrap the real exception.
            // Unwrapping each nested InvocationTargetException layer lets the message name the
            // underlying failure, for example NameNotFoundException instead of
            // InvocationTargetException.
            Throwable cause = error;
            while (cause instanceof java.lang.reflect.InvocationTargetException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            System.err.println(
                    "LaunchableAppsMain failed: "
                            + cause.getClass().getSimpleName()
                            + ": "
                            + cause.getMessage()
            );
            // A non-zero status lets the calling process tell a failure apart from an empty
            // result, since all error detail goes to stderr.
            System.exit(1);
        }
    }

    /**
     * Negative numbers clamp to 0. Text that cannot be parsed, including null and values beyond
     * int range, also gives 0. For example "7" gives 7, while "-2" and "x" both give 0.
     */
    public static int parseNonNegativeInt(String text) {
        try {
            return Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * The IllegalStateException propagates to main and is reported there like any other failure.
     */
    public static void requireLauncherApps(LauncherApps launcherApps) {
        if (launcherApps == null) {
            throw new IllegalStateException("LauncherApps unavailable");
        }
    }

    /**
     * Negative ids map to user 0 before the multiplication.
     */
    public static UserHandle toUserHandle(int userId) {
        // Each user's UIDs start at userId * 100000.
        return UserHandle.getUserHandleForUid(Math.max(0, userId) * 100000);
    }

    /**
     * Launches the first launcher activity that LauncherApps reports for the package and user, so
     * for a package with several launcher activities the returned order decides which one opens.
     * An empty or null list means the package has no launcher entry for that user, and this is
     * reported as an error.
     */
    public static void startMainActivity(
            ShellContext context,
            LauncherApps launcherApps,
            String packageName,
            int userId,
            int displayId
    ) throws Exception {
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("Missing package name");
        }
        List<LauncherActivityInfo> activities = launcherApps.getActivityList(packageName, toUserHandle(userId));
        if (activities == null || activities.isEmpty()) {
            throw new IllegalArgumentException("No launchable activity found for " + packageName);
        }
        ComponentName componentName = activities.get(0).getComponentName();
        // FLAG_ACTIVITY_NEW_TASK is needed because the start does not come from an activity.
        // RESET_TASK_IF_NEEDED brings an existing task back to its root state, as a home-screen
        // tap would.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(componentName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        SystemActivityManagerCompat activityService = SystemActivityManagerCompat.create();
        Bundle options = null;
        // Only a positive display id produces launch options. With 0 the bundle stays null.
        if (displayId > 0) {
            android.app.ActivityOptions launchOptions = android.app.ActivityOptions.makeBasic();
            launchOptions.setLaunchDisplayId(displayId);
            options = launchOptions.toBundle();
        }
        // A negative id starts the activity as user 0, which matches toUserHandle.
        activityService.startActivityAsUser(context, launchIntent, options, Math.max(0, userId));
    }

    /**
     * Opens an app details screen for packageName. It uses either the system settings page or the
     * ACTION_SHOW_APP_INFO activity of managerPackage.
     */
    public static void showAppInfo(
            ShellContext context,
            String managerPackage,
            String packageName,
            int userId,
            int displayId
    ) throws Exception {
        if (managerPackage == null || managerPackage.isEmpty()) {
            throw new IllegalArgumentException("Missing manager package name");
        }
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("Missing target package name");
        }
        Intent infoIntent;
        // "-" selects the system app details screen instead of a manager app.
        if ("-".equals(managerPackage)) {
            infoIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(android.net.Uri.fromParts("package", packageName, null));
        } else {
            // setPackage limits intent resolution to activities inside managerPackage.
            infoIntent = new Intent(Intent.ACTION_SHOW_APP_INFO)
                    .setPackage(managerPackage)
                    .putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
        }
        // EXTRA_USER is added in both branches and tells the opened screen which user's copy of
        // the app to show.
        infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_USER, toUserHandle(userId));
        SystemActivityManagerCompat activityService = SystemActivityManagerCompat.create();
        Bundle options = null;
        if (displayId > 0) {
            android.app.ActivityOptions launchOptions = android.app.ActivityOptions.makeBasic();
            launchOptions.setLaunchDisplayId(displayId);
            options = launchOptions.toBundle();
        }
        // The activity itself is always started as user 0, whatever userId is. Only the extra
        // carries the target user.
        activityService.startActivityAsUser(context, infoIntent, options, 0);
    }

    /**
     * Builds one JSON object holding a shortcuts array and a managementTargets array. Each part is
     * queried in its own try block, so a failure leaves that array empty and adds an entry to
     * errors. The errors key appears only when something failed, for example
     * {"shortcuts":[],"managementTargets":[...],"errors":[{"query":"shortcuts",...}]}.
     */
    public static void printAppMenu(ShellContext context, LauncherApps launcherApps, String packageName, int userId)
            throws IOException, JSONException {
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("Missing package name");
        }
        JSONObject menu = new JSONObject();
        JSONArray errors = new JSONArray();

        // No requireLauncherApps check is made for this command. A null LauncherApps makes the
        // shortcut query throw, and that is caught here and reported under shortcuts.
        try {
            menu.put("shortcuts", getShortcutsJson(launcherApps, packageName, userId));
        } catch (Throwable error) {
            menu.put("shortcuts", new JSONArray());
            errors.put(errorToJson("shortcuts", error));
        }
        try {
            menu.put("managementTargets", getManagementTargets(context, packageName));
        } catch (Throwable error) {
            menu.put("managementTargets", new JSONArray());
            errors.put(errorToJson("managementTargets", error));
        }
        if (errors.length() > 0) {
            menu.put("errors", errors);
        }

        PrintStream binaryOutput = System.out;
        binaryOutput.write(menu.toString().getBytes("UTF-8"));
        binaryOutput.flush();
    }

    /**
     * Lists the apps, other than currentPackage, that have an exported activity for
     * ACTION_SHOW_APP_INFO. Each one becomes a packageName/displayName pair, and the pairs are
     * ordered by SortComparator(2). Entries that throw while being read are dropped, so the array
     * may be empty.
     */
    public static JSONArray getManagementTargets(ShellContext context, String currentPackage) throws JSONException {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SHOW_APP_INFO);
        // MATCH_ALL turns off any filtering of the results, so every handler of the action is
        // considered before the checks below.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_ALL
        );
        ArrayList<CredentialPair> targets = new ArrayList<>();
        HashSet<String> packages = new HashSet<>();
        // A null current package becomes an empty string. That value can never equal a package
        // name below, because empty package names are skipped first.
        String ownPackage = currentPackage == null ? "" : currentPackage.toString().trim();
        if (activities != null) {
            for (ResolveInfo resolveInfo : activities) {
                if (resolveInfo == null) {
                    continue;
                }
                try {
                    if (resolveInfo.activityInfo == null
                            || resolveInfo.activityInfo.packageName == null
                            || resolveInfo.activityInfo.packageName.isEmpty()) {
                        continue;
                    }
                    String packageName = resolveInfo.activityInfo.packageName;
                    // packages.add is the last test, so a package is marked as seen only after one
                    // of its activities passes every other check. A non-exported activity
                    // therefore does not stop a later exported activity of the same package from
                    // being listed. The fixed names excluded are the shell and this helper.
                    if (packageName.equals("com.android.shell")
                            || packageName.equals("com.mirotra.andfiles.helper")
                            || packageName.equals(ownPackage)
                            || !resolveInfo.activityInfo.exported
                            || !packages.add(packageName)) {
                        continue;
                    }
                    targets.add(new CredentialPair(
                            packageName,
                            loadAppLabel(packageManager, resolveInfo, packageName)
                    ));
                } catch (Throwable ignored) {
                    // A package whose metadata can't be read is skipped.
                }
            }
        }
        targets.sort(new SortComparator(2));

        JSONArray json = new JSONArray();
        for (CredentialPair target : targets) {
            JSONObject item = new JSONObject();
            item.put("packageName", target.name);
            item.put("displayName", target.label);
            json.put(item);
        }
        return json;
    }

    /**
     * Resolves the label from the target app's own resources. It tries the matched filter's
     * labelRes, then the activity's, then the application's, and returns the first non-blank
     * trimmed string. Otherwise it uses ResolveInfo.loadLabel and finally the package name. For
     * example, a loadLabel result of "  " trims to "", and the last line then returns packageName.
     */
    public static String loadAppLabel(PackageManager packageManager, ResolveInfo resolveInfo, String packageName) {
        String label;
        try {
            // Resources are fetched first, so a package that cannot be found jumps straight to the
            // package-name fallback through NameNotFoundException.
            Resources resources = packageManager.getResourcesForApplication(packageName);
            int labelRes = resolveInfo.labelRes;
            if (labelRes == 0 && resolveInfo.activityInfo != null) {
                labelRes = resolveInfo.activityInfo.labelRes;
            }
            if (labelRes == 0
                    && resolveInfo.activityInfo != null
                    && resolveInfo.activityInfo.applicationInfo != null) {
                labelRes = resolveInfo.activityInfo.applicationInfo.labelRes;
            }
            if (labelRes != 0) {
                String text = resources.getString(labelRes);
                if (text != null && !text.trim().isEmpty()) {
                    return text.trim();
                }
            }
            CharSequence loaded = resolveInfo.loadLabel(packageManager);
            if (loaded != null && loaded.length() > 0) {
                label = loaded.toString().trim();
            } else {
                label = packageName;
            }
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException | NullPointerException ignored) {
            label = packageName;
        }
        return !label.isEmpty() ? label : packageName;
    }

    /**
     * Emits a JSON array with one object per package whose icon loads. args[0] and args[1] are the
     * command and the user id, so package names start at index 2. Blank names are skipped, and a
     * failing package only logs a line to stderr, so the array can be shorter than the input or
     * even empty.
     */
    public static void printAppIcons(ShellContext context, LauncherApps launcherApps, int userId, String[] args)
            throws IOException {
        JSONArray result = new JSONArray();
        for (int index = 2; index < args.length; index++) {
            String packageName = args[index] == null ? "" : args[index].trim();
            if (packageName.isEmpty()) {
                continue;
            }
            try {
                byte[] png = loadAppIcon(context, launcherApps, packageName, userId);
                JSONObject item = new JSONObject();
                item.put("packageName", packageName);
                item.put("userId", userId);
                // NO_WRAP keeps each Base64 string on one line, with no inserted line breaks.
                item.put("pngBase64", Base64.encodeToString(png, Base64.NO_WRAP));
                result.put(item);
            } catch (Exception ignored) {
                System.err.println(
                        "LaunchableAppsMain icon skipped: "
                                + packageName
                                + ": "
                                + ignored.getClass().getSimpleName()
                                + ": "
                                + ignored.getMessage()
                );
            }
        }
        PrintStream binaryOutput = System.out;
        binaryOutput.write(result.toString().getBytes("UTF-8"));
        binaryOutput.flush();
    }

    /**
     * Loads the icon of the package's first launcher activity, or the application icon when the
     * package has none, and renders it to PNG. Lookups go through the PackageManager of a context
     * created for the given user, so installed state and resources are those of that user.
     */
    public static byte[] loadAppIcon(ShellContext context, LauncherApps launcherApps, String packageName, int userId)
            throws PackageManager.NameNotFoundException,
            IllegalAccessException,
            NoSuchMethodException,
            java.lang.reflect.InvocationTargetException {
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("Missing package name");
        }
        UserHandle userHandle = toUserHandle(userId);
        // createContextAsUser is called through reflection, so its failures arrive wrapped in
        // InvocationTargetException, which main unwraps. The flags argument 0 requests no extra
        // context options.
        Context userContext = (Context) android.content.Context.class
                .getMethod("createContextAsUser", UserHandle.class, int.class)
                .invoke(context, userHandle, 0);
        PackageManager packageManager = userContext.getPackageManager();
        // Drawables are fetched at the user context's screen density, so the chosen resource
        // variant matches the display.
        int density = userContext.getResources().getDisplayMetrics().densityDpi;
        Drawable drawable;
        List<LauncherActivityInfo> activities = launcherApps.getActivityList(packageName, userHandle);
        if (activities != null && !activities.isEmpty()) {
            LauncherActivityInfo activityInfo = activities.get(0);
            ActivityInfo activity;
            try {
                activity = packageManager.getActivityInfo(
                        activityInfo.getComponentName(),
                        0
                );
            } catch (PackageManager.NameNotFoundException notFound) {
                // An archived app keeps its launcher entry but has no installed activity to read.
                // On API level 35 and later its icon therefore comes from LauncherActivityInfo.
                // Any other missing activity rethrows NameNotFoundException.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                        && activityInfo.getApplicationInfo().isArchived) {
                    return drawableToPng(activityInfo.getIcon(density));
                }
                throw notFound;
            }
            // getIconResource returns the activity's own icon, or the application's icon when the
            // activity has none. A value of 0 means neither is set, so the platform default icon
            // is used.
            int iconResource = activity.getIconResource();
            if (iconResource == 0) {
                drawable = packageManager.getDefaultActivityIcon();
            } else {
                android.content.res.Resources resources =
                        packageManager.getResourcesForApplication(activity.applicationInfo);
                // A null theme loads the drawable without resolving theme attributes.
                drawable = resources.getDrawableForDensity(iconResource, density, null);
            }
        } else {
            // Without a launcher activity the application entry is used instead.
            // getApplicationInfo throws NameNotFoundException for a package that is not installed
            // for this user.
            android.content.pm.ApplicationInfo app =
                    packageManager.getApplicationInfo(packageName, 0);
            int iconResource = app.icon;
            if (iconResource == 0) {
                drawable = packageManager.getDefaultActivityIcon();
            } else {
                android.content.res.Resources resources =
                        packageManager.getResourcesForApplication(app);
                drawable = resources.getDrawableForDensity(iconResource, density, null);
            }
        }
        return drawableToPng(drawable);
    }

    /**
     * Renders a drawable to PNG bytes. An adaptive icon is composed into a circular icon with a
     * soft shadow on a square canvas of at least 256 px. A bitmap drawable is encoded at its own
     * size. Any other drawable is stretched over a canvas of at least 256 px per side.
     */
    public static byte[] drawableToPng(Drawable drawable) {
        android.graphics.Bitmap bitmap;
        if (drawable instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) drawable;
            // For example, an intrinsic size of 108 gives a size of 256, while an intrinsic size
            // of 432 keeps 432.
            int size = Math.max(256, Math.max(
                    adaptive.getIntrinsicWidth(),
                    adaptive.getIntrinsicHeight()
            ));
            bitmap = android.graphics.Bitmap.createBitmap(
                    size,
                    size,
                    android.graphics.Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);

            // With size 256, the shadow radius is 8.96 and the margin is 9. circleSize is then 256
            // - 18 = 238 and the circle radius is 119, which leaves a 9 px band on every side of
            // the icon for the shadow.
            float shadowRadius = size * 0.035f;
            int shadowMargin = (int) Math.ceil(shadowRadius);
            int circleSize = Math.max(1, size - shadowMargin * 2);
            Path circle = new Path();
            float circleRadius = circleSize / 2f;
            circle.addCircle(circleRadius, circleRadius, circleRadius, Path.Direction.CW);

            android.graphics.Bitmap layer = android.graphics.Bitmap.createBitmap(
                    circleSize,
                    circleSize,
                    android.graphics.Bitmap.Config.ARGB_8888
            );
            Canvas layerCanvas = new Canvas(layer);
            // The black fill shows wherever both layers are transparent, so the finished circle is
            // never see-through.
            layerCanvas.drawColor(Color.BLACK);
            // getExtraInsetFraction is 0.25, so for circleSize 238 the inset is round(59.5) = 60.
            // The layers are drawn over -60..298, and only their central part lands on the 238 px
            // bitmap.
            int drawInset = Math.round(
                    circleSize * AdaptiveIconDrawable.getExtraInsetFraction()
            );
            Rect drawBounds = new Rect(
                    -drawInset,
                    -drawInset,
                    circleSize + drawInset,
                    circleSize + drawInset
            );
            Drawable background = adaptive.getBackground();
            if (background != null) {
                // The layer's own bounds are saved and restored afterwards, so drawing here leaves
                // the AdaptiveIconDrawable's layers as they were.
                Rect previous = background.copyBounds();
                background.setBounds(drawBounds);
                background.draw(layerCanvas);
                background.setBounds(previous);
            }
            Drawable foreground = adaptive.getForeground();
            if (foreground != null) {
                Rect previous = foreground.copyBounds();
                foreground.setBounds(drawBounds);
                foreground.draw(layerCanvas);
                foreground.setBounds(previous);
            }

            // This copy of the circle is moved by the margin, so the shadow lies exactly where the
            // icon is drawn below.
            Path shadowShape = new Path(circle);
            shadowShape.offset(shadowMargin, shadowMargin);
            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            shadowPaint.setColor(Color.BLACK);
            shadowPaint.setMaskFilter(new BlurMaskFilter(
                    shadowRadius,
                    BlurMaskFilter.Blur.NORMAL
            ));
            // The shadow is drawn in two faint blurred passes. The first uses alpha 25 at the icon
            // position. The second uses alpha 7 and is shifted down by size*5/240, about 5.3 px
            // for size 256, which makes the shadow heavier below the icon.
            shadowPaint.setAlpha(25);
            canvas.drawPath(shadowShape, shadowPaint);
            // The save and restoreToCount pair undoes the downward translation before the icon is
            // drawn.
            int shadowSave = canvas.save();
            shadowPaint.setAlpha(7);
            canvas.translate(0f, size * (5f / 240f));
            canvas.drawPath(shadowShape, shadowPaint);
            canvas.restoreToCount(shadowSave);

            Paint layerPaint = new Paint(
                    Paint.ANTI_ALIAS_FLAG
                            | Paint.FILTER_BITMAP_FLAG
                            | Paint.DITHER_FLAG
            );
            // Clip the icon layers to a circle, inset to leave room for the shadow.
            layerPaint.setShader(new BitmapShader(
                    layer,
                    android.graphics.Shader.TileMode.CLAMP,
                    android.graphics.Shader.TileMode.CLAMP
            ));
            // Translating the canvas moves both the circle path and the shader origin, so layer
            // pixel (0,0) lines up with the circle's top-left corner at (margin, margin).
            // restoreToCount then undoes the shift.
            int clipSave = canvas.save();
            canvas.translate(shadowMargin, shadowMargin);
            canvas.drawPath(circle, layerPaint);
            canvas.restoreToCount(clipSave);
        } else if (drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap() != null) {
            // The bitmap is used as it is, so its own size applies rather than the 256 minimum.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables without an intrinsic size, such as a plain colour, report -1, so the 256
            // minimum supplies a size for them too. A 48x96 drawable, for example, becomes
            // 256x256.
            int width = Math.max(256, drawable.getIntrinsicWidth());
            int height = Math.max(256, drawable.getIntrinsicHeight());
            bitmap = android.graphics.Bitmap.createBitmap(
                    width,
                    height,
                    android.graphics.Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /**
     * Queries the pinned, dynamic, manifest and cached shortcuts of one package for the user. It
     * keeps the enabled ones that have a non-empty id and returns them ordered by
     * SortComparator(3). A shortcut that throws while being read is left out instead of failing
     * the whole list.
     */
    public static JSONArray getShortcutsJson(LauncherApps launcherApps, String packageName, int userId)
            throws JSONException {
        LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
        query.setPackage(packageName);
        query.setQueryFlags(
                LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
                        | LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                        | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                        | LauncherApps.ShortcutQuery.FLAG_MATCH_CACHED
        );
        List<ShortcutInfo> shortcuts = launcherApps.getShortcuts(query, toUserHandle(userId));
        ArrayList<PackageEntry> items = new ArrayList<>();
        if (shortcuts != null) {
            for (ShortcutInfo shortcut : shortcuts) {
                if (shortcut == null) {
                    continue;
                }
                try {
                    if (shortcut.getId() == null || shortcut.getId().isEmpty() || !shortcut.isEnabled()) {
                        continue;
                    }
                    String longLabel = shortcut.getLongLabel() == null
                            ? "" : shortcut.getLongLabel().toString().trim();
                    String shortLabel = shortcut.getShortLabel() == null
                            ? "" : shortcut.getShortLabel().toString().trim();
                    // The short label wins, then the long label, then the id. For example, short
                    // "" and long "New chat" gives "New chat", and two empty labels give the id.
                    // The JSON key shortLabel later carries this chosen label, while longLabel
                    // keeps the trimmed long label, which may be empty.
                    String label = shortLabel.isEmpty() ? longLabel : shortLabel;
                    if (label.isEmpty()) {
                        label = shortcut.getId();
                    }
                    items.add(new PackageEntry(
                            userId,
                            shortcut.getRank(),
                            packageName,
                            shortcut.getId(),
                            label,
                            longLabel
                    ));
                } catch (Throwable ignored) {
                    // A shortcut that can't be read is skipped.
                }
            }
        }
        items.sort(new SortComparator(3));
        JSONArray json = new JSONArray();
        for (PackageEntry item : items) {
            JSONObject shortcut = new JSONObject();
            shortcut.put("packageName", item.packageName);
            shortcut.put("id", item.name);
            shortcut.put("shortLabel", item.label);
            shortcut.put("longLabel", item.longLabel);
            shortcut.put("userId", item.userId);
            shortcut.put("rank", item.rank);
            json.put(shortcut);
        }
        return json;
    }

    /**
     * Writes a JSON array with one entry for each package that has a launcher activity for the
     * user. Each entry holds the package name, display name, user id, system flag and
     * ApplicationInfo.category. Entries are collected in a HashMap, whose iteration order is
     * arbitrary, so sorting with SortComparator(4) fixes the output order.
     */
    public static void printLaunchableApps(ShellContext context, LauncherApps launcherApps, int userId)
            throws IOException, JSONException {
        PackageManager packageManager = context.getPackageManager();
        List<LauncherActivityInfo> activities = launcherApps.getActivityList(
                null,
                toUserHandle(userId)
        );
        HashMap<String, FileEntry2> entriesByPackage = new HashMap<>();
        // getActivityList with a null package returns the launcher activities of every package for
        // that user. Several can belong to one package, and the containsKey check keeps only the
        // first one seen for each package.
        for (LauncherActivityInfo activity : activities) {
            ApplicationInfo applicationInfo = activity.getApplicationInfo();
            if (applicationInfo == null
                    || applicationInfo.packageName == null
                    || applicationInfo.packageName.isEmpty()
                    || entriesByPackage.containsKey(applicationInfo.packageName)) {
                continue;
            }
            // Updated system apps count too, so a preinstalled app that has been updated still
            // reports isSystemApp as true.
            boolean isSystemApp =
                    (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                            || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                            != 0;
            // The label falls back from the activity label to the application label, then to the
            // package name, then to the component's package name. It ends as "" only if all of
            // these are missing.
            CharSequence label = activity.getActivityInfo().loadLabel(packageManager);
            String displayName;
            if (label != null && label.length() > 0) {
                displayName = label.toString();
            } else if (activity.getApplicationInfo() != null) {
                label = activity.getApplicationInfo().loadLabel(packageManager);
                if (label != null && label.length() > 0) {
                    displayName = label.toString();
                } else {
                    displayName = activity.getApplicationInfo().packageName;
                    if (displayName == null) {
                        ComponentName componentName = activity.getComponentName();
                        displayName = componentName == null
                                ? ""
                                : componentName.getPackageName();
                    }
                }
            } else {
                ComponentName componentName = activity.getComponentName();
                displayName = componentName == null ? "" : componentName.getPackageName();
            }
            entriesByPackage.put(
                    applicationInfo.packageName,
                    new FileEntry2(
                            userId,
                            applicationInfo.category,
                            applicationInfo.packageName,
                            displayName,
                            isSystemApp
                    )
            );
        }

        ArrayList<FileEntry2> entries = new ArrayList<>(entriesByPackage.values());
        entries.sort(new SortComparator(4));
        JSONArray json = new JSONArray();
        for (FileEntry2 entry : entries) {
            JSONObject item = new JSONObject();
            item.put("packageName", entry.name);
            item.put("displayName", entry.label);
            item.put("userId", entry.userId);
            item.put("isSystemApp", entry.isSystemApp);
            // ApplicationInfo.category is CATEGORY_UNDEFINED (-1) when the app declares no
            // category.
            item.put("appCategory", entry.appCategory);
            json.put(item);
        }
        PrintStream binaryOutput = System.out;
        binaryOutput.write(json.toString().getBytes("UTF-8"));
        binaryOutput.flush();
    }

    /**
     * Describes one failed part of app-menu as query, type and message. A null message becomes an
     * empty string, because JSONObject.put with a null value would drop the key.
     */
    public static JSONObject errorToJson(String section, Throwable error) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("query", section);
        item.put("type", error.getClass().getSimpleName());
        item.put("message", error.getMessage() == null ? "" : error.getMessage());
        return item;
    }
}
