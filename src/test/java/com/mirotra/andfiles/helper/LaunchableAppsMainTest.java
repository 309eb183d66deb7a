package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.os.UserHandle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.mirror.ShellContext;
import com.mirotra.andfiles.helper.agent.AgentJson;
import com.mirotra.andfiles.helper.agent.web.AppListService;

/**
 * Runs LaunchableAppsMain from its main as AppListService spawns it (list / icons for a user) and
 * feeds its stdout to AppListService's own parsers. The app's package manager and a shadowed
 * LauncherApps stand in for the device. main calls System.exit only on failure, so only paths that
 * end normally are run through it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchableAppsMainTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShellContext.instance = new ShellContext(app);
        // The launcher entries of user 0: this app's MAIN/LAUNCHER activity from its manifest, and
        // a system game whose label sorts first.
        ActivityInfo own = app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0).get(0).activityInfo;
        ActivityInfo game = new ActivityInfo();
        game.packageName = "com.example.game";
        game.name = "com.example.game.Main";
        game.nonLocalizedLabel = "aardvark Run";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        game.applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
        LauncherApps launcherApps = app.getSystemService(LauncherApps.class);
        shadowOf(launcherApps).addActivity(UserHandle.of(0), launcherEntry(own));
        shadowOf(launcherApps).addActivity(UserHandle.of(0), launcherEntry(game));
    }

    private LauncherActivityInfo launcherEntry(ActivityInfo info) {
        LauncherActivityInfoInternal internal =
                new LauncherActivityInfoInternal(info, new IncrementalStatesInfo(false, 1f, 0L), UserHandle.of(0));
        return ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, app),
                ClassParameter.from(LauncherActivityInfoInternal.class, internal));
    }

    private static String runMain(String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            LaunchableAppsMain.main(args);
        } finally {
            System.setOut(saved);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void listPrintsTheUsersLauncherAppsSortedByLabelInTheGatewayFormat() throws Exception {
        List<Object> apps = AgentJson.parseArray(runMain("list", "0"));
        String served = ReflectionHelpers.callStaticMethod(AppListService.class, "serializeApps",
                ClassParameter.from(List.class, apps));
        assertEquals("[{\"packageName\":\"com.example.game\",\"displayName\":\"aardvark Run\",\"userId\":0,"
                        + "\"isSystemApp\":true,\"appCategory\":0,\"game\":true},"
                        + "{\"packageName\":\"com.mirotra.andfiles.helper\",\"displayName\":\"DraveTix Helper\","
                        + "\"userId\":0,\"isSystemApp\":false,\"appCategory\":-1,\"game\":false}]",
                served);
    }

    @Test
    public void iconsGivesAPngPerKnownPackageAndSkipsAMissingOne() throws Exception {
        List<Object> icons = AgentJson.parseArray(
                runMain("icons", "0", "com.mirotra.andfiles.helper", "com.example.missing"));
        List<?> records = ReflectionHelpers.callStaticMethod(AppListService.class, "parseIconRecords",
                ClassParameter.from(List.class, icons));
        assertEquals(1, records.size());
        assertTrue(icons.get(0).toString().contains("com.mirotra.andfiles.helper"));
    }
}
