/*
 * Runs as a command-line tool: main prepares a looper and an activity thread, then dispatches on
 * the first argument to one of three reports and prints the result as one JSON value. listVolumes
 * calls hidden VolumeInfo and StorageManager methods by reflection to collect the readable public
 * and emulated volumes, sorts them, then measures each. queryAppStats joins a user's
 * StorageStatsManager totals with per-package figures and a launchable flag, using statsToJson for
 * both. Reflection wrappers are unwrapped to their cause before the failure is reported.
 */
package com.mirotra.andfiles.helper;

import dravetix.widget.SortComparator;

import storage.VolumeInfo;

import net.HttpClient;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.mirror.FileTreeScanner;
import app.mirror.MirrorUtils;
import app.mirror.ShellContext;

/**
 * Command-line entry point that prints storage volume and per-app usage
 * information as JSON on stdout.
 *
 * <p>Arguments:</p>
 * <pre>
 * volumes &lt;userId&gt;
 * apps &lt;volumeId|internal&gt; &lt;userId&gt;
 * scan &lt;root&gt;
 * </pre>
 *
 * <p>Fatal errors write the exception class name and message to stderr and
 * exit with status 1.</p>
 */
public final class StorageMain {

    public static void main(String[] arguments) {
        try {
            // Looper and activity thread are set up first, before any context or system service is
            // obtained below.
            MirrorUtils.prepareMainLooper();
            MirrorUtils.prepareActivityThread();
            // An empty array is rejected here, so the switch and checkArgCount can read
            // arguments[0].
            if (arguments.length == 0) throw new IllegalArgumentException("Missing command");
            final ShellContext context = ShellContext.obtain();
            switch (arguments[0]) {
                case "volumes":
                    // Counts must match exactly (volumes 2, apps 3, scan 2), so extra arguments
                    // are rejected as well.
                    checkArgCount(arguments, 2);
                    // A non-numeric id makes parseInt throw NumberFormatException, which ends in
                    // the catch below.
                    final int volumeUserId = Integer.parseInt(arguments[1]);
                    if (volumeUserId < 0) {
                        throw new IllegalArgumentException("Negative userId");
                    }
                    System.out.println(listVolumes(context, volumeUserId));
                    return;
                case "apps":
                    checkArgCount(arguments, 3);
                    final int appUserId = Integer.parseInt(arguments[2]);
                    if (appUserId < 0) {
                        throw new IllegalArgumentException("Negative userId");
                    }
                    // arguments[1] is the volume id as printed by listVolumes, either internal or
                    // a filesystem UUID.
                    System.out.println(queryAppStats(context, arguments[1], appUserId));
                    return;
                case "scan":
                    checkArgCount(arguments, 2);
                    final FileTreeScanner scanner =
                            new FileTreeScanner(arguments[1]);
                    // The tree is built from the scanner's own root with isRoot true; progress is
                    // reported after scanning and the tree is printed under key t.
                    final JSONArray tree =
                            scanner.scanTree(scanner.root, /*isRoot=*/ true);
                    scanner.reportProgress();
                    System.out.println(new JSONObject().put("t", tree));
                    System.out.flush();
                    return;
                default:
                    throw new IllegalArgumentException("Unknown command: " + arguments[0]);
            }
        } catch (Throwable error) {
            // Reflective calls wrap failures in InvocationTargetException; the loop peels nested
            // layers so the message names the real exception, stopping at a wrapper with no cause.
            while (error instanceof InvocationTargetException
                    && error.getCause() != null) {
                error = error.getCause();
            }
            System.err.println("StorageMain failed: " + error.getClass().getSimpleName()
                    + ": " + error.getMessage());
            System.exit(1);
        }
    }

    public static void checkArgCount(String[] arguments, int count) {
        if (arguments.length != count) {
            throw new IllegalArgumentException("Wrong argument count for " + arguments[0]);
        }
    }

    /**
     * Lists the readable public and emulated volumes visible to the given
     * user, with their capacity and free space.
     */
    public static JSONArray listVolumes(ShellContext context,
            int userId) throws IOException, ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException,
            InvocationTargetException, JSONException {
        final StorageStatsManager statsManager =
                HttpClient.getStorageStatsManager(context);
        final JSONArray result = new JSONArray();
        final StorageManager storageManager =
                context.getSystemService(StorageManager.class);
        // The platform VolumeInfo class is reached only by name; the imported VolumeInfo is a
        // separate holder for the results.
        final Class<?> volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
        final List<?> volumes = (List<?>) StorageManager.class
                .getMethod("getVolumes").invoke(storageManager);
        final ArrayList<VolumeInfo> displayed = new ArrayList<>();

        for (Object volume : volumes) {
            final int type = (Integer) volumeInfoClass.getMethod("getType").invoke(volume);
            // Any other type returned by getType is skipped.
            if (type != VOLUME_TYPE_PUBLIC && type != VOLUME_TYPE_EMULATED) continue;
            if (!(Boolean) volumeInfoClass.getMethod("isMountedReadable")
                    .invoke(volume)) continue;
            // Skip volumes the requested user can neither read nor write.
            if (!(Boolean) volumeInfoClass.getMethod("isVisibleForRead", int.class)
                    .invoke(volume, userId) && !(Boolean)
                    volumeInfoClass.getMethod("isVisibleForWrite", int.class)
                    .invoke(volume, userId)) continue;

            final File path = (File) volumeInfoClass
                    .getMethod("getPathForUser", int.class).invoke(volume, userId);
            final String id = (String) volumeInfoClass.getMethod("getId").invoke(volume);
            // The internal volume is the emulated one whose id is emulated or starts with
            // emulated; while any other emulated volume is treated as adopted.
            final boolean internal = type == VOLUME_TYPE_EMULATED
                    && (id.equals("emulated") || id.startsWith("emulated;"));
            // Other emulated volumes are resolved to their private backing volume.
            final Object backingVolume = type == VOLUME_TYPE_EMULATED && !internal
                    ? StorageManager.class
                    .getMethod("findPrivateForEmulated", volumeInfoClass)
                    .invoke(storageManager, volume) : volume;
            // A null from findPrivateForEmulated aborts the whole listing rather than skipping
            // that volume.
            if (backingVolume == null) {
                throw new IllegalStateException("Missing private backing volume");
            }
            // An adopted volume is identified by the filesystem UUID of its private backing
            // volume; a public volume uses its own.
            final String storageUuid =
                    (String) volumeInfoClass.getMethod("getFsUuid").invoke(backingVolume);
            // The internal volume gets no description; others get the StorageManager's best
            // description of the backing volume.
            final String description = internal ? null : (String) StorageManager.class
                    .getMethod("getBestVolumeDescription", volumeInfoClass)
                    .invoke(storageManager, backingVolume);
            // Example: for user 10 the internal volume gives id internal, kind internal and path
            // /storage/emulated/10; a public volume gives its UUID, kind portable and the path
            // from getPathForUser.
            displayed.add(new VolumeInfo(internal ? "internal" : storageUuid,
                    internal ? "internal" : type == VOLUME_TYPE_PUBLIC ? "portable" : "adopted",
                    description,
                    internal ? INTERNAL_STORAGE_PATH + userId : path.getAbsolutePath()));
        }

        // Sorting happens before measurement, so the JSON array follows the comparator's order.
        displayed.sort(new SortComparator(1));
        for (VolumeInfo volume : displayed) {
            final long totalSize;
            final long freeSize;
            // The internal volume is measured through StorageStatsManager using the UUID derived
            // from internal.
            if ("internal".equals(volume.id)) {
                totalSize = statsManager.getTotalBytes(HttpClient.toStorageUuid(volume.id));
                freeSize = statsManager.getFreeBytes(HttpClient.toStorageUuid(volume.id));
            } else {
                // Other volumes are measured through statfs on their path.
                final StatFs stats = new StatFs(volume.path);
                totalSize = stats.getTotalBytes();
                freeSize = stats.getAvailableBytes();
            }
            // supportsAppData is false only for portable volumes; internal and adopted volumes
            // report true.
            result.put(new JSONObject().put("id", volume.id)
                    .put("kind", volume.kind).put("description", volume.description)
                    .put("path", volume.path).put("totalBytes", totalSize)
                    .put("freeBytes", freeSize)
                    .put("supportsAppData", !"portable".equals(volume.kind)));
        }
        return result;
    }

    /**
     * Returns the user's storage stats on the chosen volume plus the stats of
     * every package of that user stored on it.
     */
    public static JSONObject queryAppStats(ShellContext context,
            String volumeId, int userId) throws PackageManager.NameNotFoundException,
            IOException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException, JSONException {
        // Accepts the ids printed by listVolumes: internal or a filesystem UUID string.
        final UUID storageUuid = HttpClient.toStorageUuid(volumeId);
        final UserHandle user = (UserHandle) UserHandle.class
                .getMethod("of", int.class).invoke(null, userId);
        final StorageStatsManager statsManager =
                HttpClient.getStorageStatsManager(context);
        final JSONObject total = statsToJson(statsManager
                .queryStatsForUser(storageUuid, user));
        final UserManager userManager = context.getSystemService(UserManager.class);
        // Apps count as launchable only while the user is unlocked and not in quiet mode, such as
        // a paused work profile.
        final boolean userRunning = userManager.isUserUnlocked(user)
                && !userManager.isQuietModeEnabled(user);

        final HashSet<String> launchablePackages = new HashSet<>();
        // A null package name lists launcher activities of all packages for the user; their
        // package names form the launchable set.
        final List<LauncherActivityInfo> activities = context
                .getSystemService(LauncherApps.class).getActivityList(null, user);
        for (LauncherActivityInfo activity : activities) {
            launchablePackages.add(activity.getApplicationInfo().packageName);
        }

        final ArrayList<JSONObject> apps = new ArrayList<>();
        // The hidden getInstalledApplicationsAsUser is called with flags 0 for the requested user.
        final List<ApplicationInfo> packages = (List<ApplicationInfo>) PackageManager.class
                .getMethod("getInstalledApplicationsAsUser", int.class, int.class)
                .invoke(context.getPackageManager(), 0, userId);
        for (ApplicationInfo application : packages) {
            // Packages stored on another volume are skipped; one with a null storageUuid is
            // skipped too, since equals with null is false.
            if (!storageUuid.equals(application.storageUuid)) continue;
            apps.add(statsToJson(statsManager.queryStatsForPackage(
                    storageUuid, application.packageName, user))
                    .put("packageName", application.packageName)
                    .put("userId", userId)
                    .put("label", application.loadLabel(context
                            .getPackageManager()).toString())
                    .put("isLaunchable", userRunning
                            && launchablePackages.contains(application.packageName)));
        }
        apps.sort(new SortComparator(6));
        // Per-package entries go under apps in the user's total object; with no matching packages
        // the array is empty.
        return total.put("apps", new JSONArray(apps));
    }

    /**
     * Example: data 500 bytes with cache 120 gives dataBytes 380 and cacheBytes 120, so the three
     * fields add up without counting the cache twice.
     */
    public static JSONObject statsToJson(StorageStats stats) throws JSONException {
        return new JSONObject()
                .put("appBytes", stats.getAppBytes())
                // StorageStats counts cache inside data; keep them
                // mutually exclusive.
                .put("dataBytes", stats.getDataBytes() - stats.getCacheBytes())
                .put("cacheBytes", stats.getCacheBytes());
    }

    /**
     * Compared with the values returned by the reflective VolumeInfo.getType call in listVolumes.
     */
    private static final int VOLUME_TYPE_PUBLIC = 0;
    private static final int VOLUME_TYPE_EMULATED = 2;
    /**
     * The internal volume's path is this prefix plus the user id, e.g. /storage/emulated/0.
     */
    private static final String INTERNAL_STORAGE_PATH = "/storage/emulated/";

}
