package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.UserHandle;
import android.os.storage.IStorageManager;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.os.storage.VolumeRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import app.mirror.ShellContext;

/**
 * StorageMain runs from its main as the agent's app-process child would, its stdout read back as
 * JSON. The storage service answers with volumes the test makes; Robolectric's StorageStatsManager
 * and package manager hold the sizes and apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageMainTest.ShadowUserPackageManager.class)
public class StorageMainTest {
    /** The package service answers a user's installed apps as it answers the calling user's. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowUserPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected List<ApplicationInfo> getInstalledApplicationsAsUser(int flags, int userId) {
            return getInstalledApplications(flags);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File sdCard;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShellContext.instance = new ShellContext(app);
        sdCard = tmp.newFolder("sd");
        VolumeInfo internal = volume("emulated;0", VolumeInfo.TYPE_EMULATED, "/storage/emulated");
        VolumeInfo portable = volume("public:8,1", VolumeInfo.TYPE_PUBLIC, sdCard.getPath());
        portable.fsUuid = "1234-ABCD";
        portable.fsLabel = "SD card";
        VolumeInfo[] volumes = {portable, internal};
        StorageManager storage = app.getSystemService(StorageManager.class);
        ReflectionHelpers.setField(storage, "mStorageManager", Proxy.newProxyInstance(
                IStorageManager.class.getClassLoader(), new Class<?>[] {IStorageManager.class},
                (proxy, method, args) -> method.getName().equals("getVolumes") ? volumes
                        : method.getName().equals("getVolumeRecords") ? new VolumeRecord[0] : null));
        shadowOf(app.getSystemService(StorageStatsManager.class))
                .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 3000L, 8000L);
        ShadowStatFs.registerStats(sdCard, 100, 40, 25);
    }

    private static VolumeInfo volume(String id, int type, String path) {
        VolumeInfo volume = new VolumeInfo(id, type, null, null);
        volume.state = VolumeInfo.STATE_MOUNTED;
        volume.mountFlags = VolumeInfo.MOUNT_FLAG_VISIBLE_FOR_READ | VolumeInfo.MOUNT_FLAG_VISIBLE_FOR_WRITE;
        volume.mountUserId = 0;
        volume.path = path;
        return volume;
    }

    /** Runs main; returns stdout, or "exit N: " and stderr when main exits. */
    private static String runMain(String... args) {
        PrintStream savedOut = System.out;
        PrintStream savedErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        int status;
        try {
            status = ExitTrap.run(() -> StorageMain.main(args));
        } finally {
            System.setOut(savedOut);
            System.setErr(savedErr);
        }
        return status == -1 ? out.toString(StandardCharsets.UTF_8)
                : "exit " + status + ": " + err.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    public void volumesListsInternalFirstWithItsStatsThenThePortableVolumeByStatfs() throws Exception {
        JSONArray volumes = new JSONArray(runMain("volumes", "0"));
        assertEquals("{\"id\":\"internal\",\"kind\":\"internal\",\"path\":\"\\/storage\\/emulated\\/0\","
                + "\"totalBytes\":8000,\"freeBytes\":3000,\"supportsAppData\":true}", volumes.get(0).toString());
        JSONObject portable = volumes.getJSONObject(1);
        assertEquals("1234-ABCD portable SD card " + sdCard.getPath() + " false",
                portable.getString("id") + " " + portable.getString("kind") + " "
                        + portable.getString("description") + " " + portable.getString("path") + " "
                        + portable.getBoolean("supportsAppData"));
        assertEquals(100L * 4096, portable.getLong("totalBytes"));
        assertEquals(25L * 4096, portable.getLong("freeBytes"));
    }

    @Test
    public void appsGivesTheUsersTotalsAndItsPackagesOnTheVolumeLargestFirst() throws Exception {
        install("com.example.big", StorageManager.UUID_DEFAULT);
        install("com.example.onsd", UUID.randomUUID());
        ShadowStorageStatsManager stats = shadowOf(app.getSystemService(StorageStatsManager.class));
        stats.addStorageStats(StorageManager.UUID_DEFAULT, app.getPackageName(), UserHandle.of(0), stats(10, 50, 5));
        stats.addStorageStats(StorageManager.UUID_DEFAULT, "com.example.big", UserHandle.of(0), stats(900, 0, 0));
        JSONObject apps = new JSONObject(runMain("apps", "internal", "0"));
        assertEquals("[{\"appBytes\":900,\"dataBytes\":0,\"cacheBytes\":0,\"packageName\":\"com.example.big\","
                + "\"userId\":0,\"label\":\"com.example.big\",\"isLaunchable\":false},"
                + "{\"appBytes\":10,\"dataBytes\":45,\"cacheBytes\":5,\"packageName\":\"com.mirotra.andfiles.helper\","
                + "\"userId\":0,\"label\":\"DraveTix Helper\",\"isLaunchable\":false}]",
                apps.getJSONArray("apps").toString());
        assertTrue(apps.has("appBytes"));
    }

    private void install(String packageName, UUID storageUuid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.storageUuid = storageUuid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static StorageStats stats(long app, long data, long cache) {
        StorageStats stats = new StorageStats();
        stats.codeBytes = app;
        stats.dataBytes = data;
        stats.cacheBytes = cache;
        return stats;
    }

    @Test
    public void scanPrintsTheTreeWithSizesAfterAProgressLine() throws Exception {
        File root = tmp.newFolder("root");
        Files.write(new File(root, "a.bin").toPath(), new byte[7]);
        new File(root, "docs").mkdir();
        Files.write(new File(root, "docs/b.txt").toPath(), new byte[30]);
        String[] lines = runMain("scan", root.getPath()).trim().split("\n");
        assertEquals("[{\"p\":37,\"f\":2}, {\"t\":[\"root\",37,[[\"docs\",30,[[\"b.txt\",30]]],[\"a.bin\",7]]]}]",
                Arrays.toString(lines));
    }

    @Test
    public void anUnknownCommandOrAMissingArgumentExitsWithStatusOne() {
        assertEquals("exit 1: StorageMain failed: IllegalArgumentException: Unknown command: sizes",
                runMain("sizes", "0"));
        assertEquals("exit 1: StorageMain failed: IllegalArgumentException: Wrong argument count for apps",
                runMain("apps", "0"));
    }
}
