package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The mirror server's heartbeat file and the cleanup watchdog, each from its main: the folder of
 * the heartbeat files points at a temporary folder, and the shell that both run commands with is a
 * script that records each command and answers those whose output they read (the device's user,
 * input-method settings and ime lists).
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorCleanupWatchdogMainTest {
    private static final String MIRROR_IME = "com.mirotra.andfiles.helper/.MirrorInputMethodService";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private File commands;
    private String savedDir;
    private String savedShell;

    @Before
    public void setUp() throws Exception {
        savedDir = MirrorCleanupWatchdogMain.heartbeatDir;
        savedShell = MirrorCleanupWatchdogMain.shell;
        dir = tmp.newFolder("AndroMeldlock");
        commands = new File(tmp.getRoot(), "commands.txt");
        File shell = new File(tmp.getRoot(), "sh");
        Files.write(shell.toPath(), ("#!/bin/sh\nprintf '%s\\n' \"$2\" >> '" + commands + "'\n"
                + "case \"$2\" in\n"
                + "  'pm list users'*) printf 'Users:\\n\\tUserInfo{0:Owner:c13} running\\n' ;;\n"
                + "  'settings --user 0 get secure enabled_input_methods'*) echo '" + MIRROR_IME + ":com.example/.Keys' ;;\n"
                + "  'settings get secure enabled_input_methods'*) echo 'com.example/.Keys' ;;\n"
                + "  *'get secure default_input_method'*) echo 'com.example/.Keys' ;;\n"
                + "  'ime list -s'*) echo 'com.example/.Keys' ;;\n"
                + "esac\n").getBytes(StandardCharsets.UTF_8));
        shell.setExecutable(true);
        MirrorCleanupWatchdogMain.heartbeatDir = dir.getPath();
        MirrorCleanupWatchdogMain.shell = shell.getPath();
    }

    @After
    public void tearDown() {
        MirrorCleanupWatchdogMain.heartbeatDir = savedDir;
        MirrorCleanupWatchdogMain.shell = savedShell;
    }

    private List<String> commands() throws Exception {
        return commands.exists() ? Files.readAllLines(commands.toPath()) : List.of();
    }

    private static void waitFor(File file, boolean exists) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (file.exists() != exists && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals(file.getName(), exists, file.exists());
    }

    /**
     * An IME-managed session writes its heartbeat and starts the watchdog; the watchdog run on that
     * folder sees the heartbeat expire (a bad heartbeat file written meanwhile is skipped) and
     * releases the session: the orphaned mirror input method is disabled through the shell.
     */
    @Test
    public void anExpiredSessionHeartbeatIsReleasedByTheWatchdog() throws Exception {
        String[] args = {"240", "1000000", "0", "mirror-source", "Fusion:7", "none", "0", "false", "true",
                "false", "mirror", "60", "1000000", "local-pcm"};
        MirrorServerMainTest.InProcessChild child = new MirrorServerMainTest.InProcessChild(args);
        DataInputStream wire = new DataInputStream(child.getInputStream());
        assertEquals(MirrorServerMain.MAGIC, wire.readInt());
        File heartbeat = new File(dir, "anddrive-mirror-watchdog-heartbeat-fusion_7.txt");
        waitFor(heartbeat, true);
        String text = new String(Files.readAllBytes(heartbeat.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("TIMEOUT_MS=90000\n") && text.contains("SESSION_TOKEN=Fusion:7\n")
                && text.contains("SESSION_KIND=1\n") && text.contains("IME_MANAGED=1\nIME_USERS=0\n"));
        // The IME activation's commands run first, and the script may not have written its line yet.
        long deadline = System.currentTimeMillis() + 10_000;
        while (commands().stream().noneMatch(c -> c.startsWith("setsid ")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        String spawn = commands().stream().filter(c -> c.startsWith("setsid ")).findFirst().orElse("");
        assertTrue(spawn.startsWith("setsid /system/bin/app_process / "));
        assertTrue(spawn.contains(" com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain "));

        int[] status = {-2};
        Thread watchdog = new Thread(() -> status[0] = ExitTrap.run(() -> MirrorCleanupWatchdogMain.main(new String[0])));
        watchdog.start();
        waitFor(new File(dir, "anddrive-mirror-watchdog.lock"), true);
        Thread.sleep(500);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        File bad = new File(dir, "anddrive-mirror-watchdog-heartbeat-bad.txt");
        Files.write(bad.toPath(), "UPTIME_MS=x\nSESSION_TOKEN=bad\n".getBytes(StandardCharsets.UTF_8));
        watchdog.join(20_000);
        assertEquals(0, status[0]);
        assertFalse(heartbeat.exists());
        assertTrue(bad.exists());
        List<String> issued = commands();
        assertTrue(issued.toString(), issued.contains("pm list users 2>/dev/null"));
        assertTrue(issued.toString(), issued.contains("ime disable '" + MIRROR_IME + "'"));

        child.getOutputStream().close();
        assertTrue(child.waitFor(10, TimeUnit.SECONDS));
    }

    /**
     * --sweep-orphans drops from the IME state the session whose heartbeat names a dead process and
     * keeps the one whose mirror process still runs.
     */
    @Test
    public void sweepOrphansPrunesTheStaleSessionAndKeepsTheLiveOne() throws Exception {
        Process mirror = new ProcessBuilder("bash", "-c", "exec -a com.mirotra.andfiles.helper:mirror sleep 60").start();
        Process ended = new ProcessBuilder("true").start();
        ended.waitFor();
        try {
            Thread.sleep(200);
            Files.write(new File(dir, "anddrive-mirror-watchdog-heartbeat-live.txt").toPath(),
                    ("SESSION_TOKEN=live\nMIRROR_PID=" + mirror.pid() + "\n").getBytes(StandardCharsets.UTF_8));
            Files.write(new File(dir, "anddrive-mirror-watchdog-heartbeat-stale.txt").toPath(),
                    ("SESSION_TOKEN=stale\nMIRROR_PID=" + ended.pid() + "\n").getBytes(StandardCharsets.UTF_8));
            File state = new File(tmp.getRoot(), "anddrive-mirror-ime-state-user-0.json");
            Files.write(state.toPath(), ("{\"originalInputMethodId\":\"com.example/.Keys\","
                    + "\"activeSessionTokens\":[\"stale\",\"live\"],\"enabledSessionTokens\":[\"stale\",\"live\"]}")
                    .getBytes(StandardCharsets.UTF_8));

            assertEquals(0, ExitTrap.run(() -> MirrorCleanupWatchdogMain.main(
                    new String[] {"--sweep-orphans=1", "--ime-managed=1"})));
            JSONObject kept = new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8));
            assertEquals("[\"live\"] [\"live\"] com.example/.Keys", kept.get("activeSessionTokens") + " "
                    + kept.get("enabledSessionTokens") + " " + kept.get("originalInputMethodId"));
            assertTrue(commands().contains("pm list users 2>/dev/null"));
        } finally {
            mirror.destroy();
        }
    }
}
