package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.window.IWindowContainerToken;
import android.window.WindowContainerToken;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Session targets and own-content extras of MirrorServerMain, each run from its main. */
@RunWith(RobolectricTestRunner.class)
public class MirrorTargetsTest {
    /** The inset controller's log once it tried a task (no window organizer in Robolectric). */
    private static final String APPLIED = "(?s).*Fusion decor inset: (reserved|failed to reserve).*";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A camera-target session announces the camera kind and a kind-2 heartbeat (removed at its stop),
     * and its control loop reads the call-audio packets in step.
     */
    @Test
    public void cameraTargetHandshakeAndHeartbeat() throws Exception {
        String saved = MirrorCleanupWatchdogMain.heartbeatDir;
        MirrorCleanupWatchdogMain.heartbeatDir = tmp.getRoot().getPath();
        try {
            String[] args = {"240", "1000000", "0", "mirror-source", "cam1", "none", "0", "false", "false",
                    "false", "camera", "30", "1000000", "local-pcm"};
            MirrorServerMainTest.InProcessChild child = new MirrorServerMainTest.InProcessChild(args);
            DataInputStream wire = new DataInputStream(child.getInputStream());
            assertEquals(MirrorServerMain.MAGIC, wire.readInt());
            assertEquals(MirrorServerMain.VERSION, wire.readInt());
            wire.readLong();
            assertEquals(1, wire.readUnsignedByte());
            File heartbeat = new File(tmp.getRoot(), "anddrive-mirror-watchdog-heartbeat-cam1.txt");
            long deadline = System.currentTimeMillis() + 5000;
            while (!heartbeat.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20);
            assertTrue(new String(Files.readAllBytes(heartbeat.toPath()), StandardCharsets.UTF_8)
                    .contains("SESSION_KIND=2\nIME_MANAGED=0\n"));
            // Call-audio command and state carry one byte each (here the stop tag's value); the
            // heartbeat after them is answered.
            DataOutputStream control = new DataOutputStream(child.getOutputStream());
            control.write(new byte[] {37, 11, 38, 11, 10});
            control.flush();
            assertEquals(31, wire.readUnsignedByte());
            control.writeByte(11);
            control.flush();
            assertTrue(child.waitFor(10, TimeUnit.SECONDS));
            assertFalse(heartbeat.exists());
        } finally {
            MirrorCleanupWatchdogMain.heartbeatDir = saved;
        }
    }

    /**
     * An own-content window session hands the host's decor inset (tag 28) to its display's inset
     * controller, which waits for a task on the display, keeps the request pending, and applies it
     * once a task appears there; the control stream is read on in step.
     */
    @Test
    @Config(shadows = MirrorSessionControlTest.TaskService.class)
    public void ownContentSessionTakesADecorInset() throws Exception {
        MirrorSessionControlTest.TaskService.tasks.clear();
        PrintStream savedErr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            String[] args = {"240", "1000000", "0", "own-content", "win1", "video", "0", "false", "false",
                    "false", "mirror", "60", "1000000", "local-pcm", "640", "480", "160", ""};
            MirrorServerMainTest.InProcessChild child = new MirrorServerMainTest.InProcessChild(args);
            DataInputStream wire = new DataInputStream(child.getInputStream());
            assertEquals(MirrorServerMain.MAGIC, wire.readInt());
            long deadline = System.currentTimeMillis() + 10_000;
            while (!log.toString().contains("Fusion media bridge") && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            DataOutputStream control = new DataOutputStream(child.getOutputStream());
            Thread drain = new Thread(() -> {
                try {
                    wire.readAllBytes();
                } catch (Exception ignored) {
                }
            });
            drain.start();
            control.writeByte(28);
            control.writeInt(48);
            control.flush();
            deadline = System.currentTimeMillis() + 5000;
            // Robolectric's clock moves only when told: the controller retries every 250 ms while the
            // display shows no task.
            while (!log.toString().contains("after retries") && System.currentTimeMillis() < deadline) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(250));
                Thread.sleep(20);
            }
            Matcher display = Pattern.compile("no foreground task on display (\\d+)").matcher(log.toString());
            assertTrue(log.toString(), display.find());
            // A task comes to the display: the pending inset is tried on it (no window organizer here).
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.taskId = 9;
            task.displayId = Integer.parseInt(display.group(1));
            task.token = new WindowContainerToken((IWindowContainerToken) null);
            task.topActivity = new ComponentName("com.example.notes", "com.example.notes.Main");
            MirrorSessionControlTest.TaskService.tasks.add(task);
            MirrorSessionControlTest.taskStackChanged();
            deadline = System.currentTimeMillis() + 5000;
            while (!log.toString().matches(APPLIED) && System.currentTimeMillis() < deadline) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            control.writeByte(11);
            control.flush();
            assertTrue(child.waitFor(10, TimeUnit.SECONDS));
            String text = log.toString();
            assertTrue(text, text.contains("Fusion decor inset: no foreground task on display"));
            assertTrue(text, text.matches(APPLIED));
            assertFalse(text, text.contains("Ignoring unknown control packet"));
        } finally {
            System.setErr(savedErr);
        }
    }
}
