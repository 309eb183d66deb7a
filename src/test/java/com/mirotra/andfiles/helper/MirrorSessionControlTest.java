package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.IPowerManager;
import android.os.Parcel;
import android.os.ServiceManager;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityTaskManager;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import com.mirotra.andfiles.helper.MirrorServerMainTest.InProcessChild;

/**
 * The session's control jobs, driven through MirrorServerMain's stdin and stdout as its host does
 * (the child runs from its main in this process, as in MirrorServerMainTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MirrorSessionControlTest.RecordingInputManager.class, MirrorSessionControlTest.TaskService.class,
        ClipboardSyncTest.ShadowClipboardService.class})
public class MirrorSessionControlTest {
    private InProcessChild child;
    private DataOutputStream host;
    private DataInputStream wire;

    /** Each test is a new device: the server's ActivityThread and shell context (kept for the process) are made again. */
    @Before
    public void newShellContext() {
        ReflectionHelpers.setStaticField(MirrorRuntimeWorkarounds.class, "activityThreadPrepared", false);
        ReflectionHelpers.setStaticField(MirrorShellContext.class, "instance", null);
    }

    @After
    public void stopChild() throws Exception {
        if (host != null) {
            host.writeByte(11);
            host.flush();
            child.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    private void start(String source) throws Exception {
        String[] args = {"240", "1000000", "0", "mirror-source", "session1", source, "0", "false", "false", "true",
                "mirror", "60", "1000000", "local-pcm"};
        child = new InProcessChild(args);
        InProcessChild current = child;
        // A packet that never comes ends the read (stream closed) instead of hanging the test.
        new java.util.Timer(true).schedule(new java.util.TimerTask() {
            @Override public void run() {
                current.destroy();
            }
        }, 30_000);
        host = new DataOutputStream(child.getOutputStream());
        wire = new DataInputStream(child.getInputStream());
        assertEquals(MirrorServerMain.MAGIC, wire.readInt());
        wire.readInt();
        wire.readLong();
        wire.readUnsignedByte();
    }

    /** The body of the next packet with the tag, skipping the others by their lengths. */
    private byte[] next(int tag) throws IOException {
        while (true) {
            int found = wire.readUnsignedByte();
            byte[] body;
            switch (found) {
                case 4: body = bytes(12); break;
                case 5: wire.readLong(); body = bytes(wire.readInt()); break;
                case 6: body = concat(prefixed(), prefixed(), bytes(4)); break;
                case 7: body = bytes(1); break;
                case 10: body = concat(bytes(1), prefixed()); break;
                case 12: case 15: body = new byte[0]; break;
                case 23: body = prefixed(); break;
                case 13: body = bytes(6); break;
                case 14: body = concat(bytes(22), prefixed(), prefixed()); break;
                case 29: body = bytes(2); break;
                case 31: body = new byte[0]; break;
                default: throw new IOException("unexpected packet " + found);
            }
            if (found == tag) return body;
        }
    }

    private byte[] bytes(int length) throws IOException {
        byte[] body = new byte[length];
        wire.readFully(body);
        return body;
    }

    /** An int length and that many bytes. */
    private byte[] prefixed() throws IOException {
        int length = wire.readInt();
        return concat(new byte[] {(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length},
                bytes(length));
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** Tags that the control loop answers, so a reply shows every packet before it was read. */
    private void heartbeat() throws IOException {
        host.writeByte(10);
        host.flush();
        next(31);
    }

    /** A tap reaches the input manager as a touch down and up on the session's display, a wheel as a scroll; an unknown tag before it leaves the stream in step. */
    @Test
    public void tapIsInjectedOnTheSessionDisplay() throws Exception {
        RecordingInputManager.injected.clear();
        start("device-aux");
        host.writeByte(99);
        host.writeByte(2);
        host.writeInt(100);
        host.writeInt(200);
        host.writeByte(35);
        host.writeInt(400);
        host.writeInt(640);
        host.writeFloat(0f);
        host.writeFloat(-2.5f);
        heartbeat();
        List<InputEvent> events = RecordingInputManager.injected;
        assertEquals(3, events.size());
        MotionEvent down = (MotionEvent) events.get(0);
        assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
        assertEquals(100f, down.getX(), 0f);
        assertEquals(200f, down.getY(), 0f);
        assertEquals(0, down.getDisplayId());
        assertEquals(MotionEvent.ACTION_UP, ((MotionEvent) events.get(1)).getAction());
        // The wheel carries a valid pointer id, which the input dispatcher requires.
        MotionEvent scroll = (MotionEvent) events.get(2);
        assertEquals(MotionEvent.ACTION_SCROLL, scroll.getAction());
        assertEquals(0, scroll.getPointerId(0));
        assertEquals(-2.5f, scroll.getAxisValue(MotionEvent.AXIS_VSCROLL), 0f);
    }

    /** Keep awake reaches the power controller (its wake lock) and a display-power packet comes back. */
    @Test
    public void keepAwakeHoldsAWakeLockAndReportsDisplayPower() throws Exception {
        start("device-aux");
        host.writeByte(17);
        host.writeByte(3);
        host.flush();
        DataInputStream power = new DataInputStream(new java.io.ByteArrayInputStream(next(13)));
        assertEquals(0, power.readInt());
        assertEquals(MirrorPowerController.DisplayPowerState.WAKING.wireValue, power.readByte());
        assertEquals(MirrorPowerController.DISPLAY_POWER_REASON_WAKE_REQUESTED, power.readByte());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** A wake request on display 0, off here, reaches the power service's wakeUp and then reports the display awake. */
    @Test
    @Config(shadows = PowerService.class)
    public void wakeRequestTurnsOnADisplayThatIsOff() throws Exception {
        PowerService.interactive = false;
        start("device-aux");
        host.writeByte(18);
        host.flush();
        assertEquals(MirrorPowerController.DisplayPowerState.WAKING.wireValue, next(13)[4]);
        assertEquals(MirrorPowerController.DisplayPowerState.AWAKE.wireValue, next(13)[4]);
        assertTrue(PowerService.interactive);
    }

    /** The service manager with a power service whose display 0 turns on only through wakeUp. */
    @Implements(ServiceManager.class)
    public static class PowerService extends ClipboardSyncTest.ShadowClipboardService {
        static volatile boolean interactive;

        @Implementation
        protected static IBinder getService(String name) {
            if (!Context.POWER_SERVICE.equals(name)) return ClipboardSyncTest.ShadowClipboardService.getService(name);
            Binder binder = new Binder();
            binder.attachInterface((IInterface) Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
                    new Class<?>[] {IPowerManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("wakeUp")) interactive = true;
                        return method.getReturnType() == boolean.class ? interactive : null;
                    }), IPowerManager.class.getName());
            return binder;
        }
    }

    /** An activity that comes to the front of the session's display is reported as the focused app. */
    @Test
    public void focusedAppIsReportedWhenATaskStarts() throws Exception {
        TaskService.tasks.clear();
        start("device-aux");
        heartbeat();
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertEquals(3, next(14)[4]);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.taskId = 7;
        task.topActivity = new ComponentName("com.mirotra.andfiles.helper", LaunchAppActivity.class.getName());
        TaskService.tasks.add(task);
        taskStackChanged();
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        DataInputStream focused = new DataInputStream(new java.io.ByteArrayInputStream(next(6)));
        byte[] pkg = new byte[focused.readInt()];
        focused.readFully(pkg);
        assertEquals("com.mirotra.andfiles.helper", new String(pkg, StandardCharsets.UTF_8));
    }

    /** Tells the registered task stack listener that the tasks changed, as the system does. */
    static void taskStackChanged() throws Exception {
        IBinder binder = (IBinder) TaskService.listener.getClass().getMethod("asBinder").invoke(TaskService.listener);
        Class<?> stub = Class.forName("android.app.ITaskStackListener$Stub");
        Field code = stub.getDeclaredField("TRANSACTION_onTaskStackChanged");
        code.setAccessible(true);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken((String) stub.getField("DESCRIPTOR").get(null));
        binder.transact(code.getInt(null), data, null, IBinder.FLAG_ONEWAY);
    }

    /** An unlock seen by the session's lock monitor makes the clipboard controller read and send the clipboard again. */
    @Test
    public void unlockMakesTheClipboardReadAgain() throws Exception {
        ClipboardSyncTest.ShadowClipboardService.clipboard = new ClipboardSyncTest.DeviceClipboard();
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsDeviceLocked(true);
        start("device-auxiliary");
        next(10);
        heartbeat();
        shadowOf(keyguard).setIsDeviceLocked(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        next(10);
    }

    /** Device audio goes out only while something else plays; the route packet follows the headphone exception. */
    @Test
    public void audioGateAndRoute() throws Exception {
        start("device-audio");
        assertArrayEquals(new byte[] {0, 0}, next(29));
        next(4);
        host.writeByte(5);
        host.writeByte(1);
        host.writeByte(31);
        host.writeByte(1);
        host.flush();
        assertArrayEquals(new byte[] {0, 1}, next(29));
        Thread.sleep(300);
        host.writeByte(10);
        host.flush();
        assertEquals("no audio frame before playback", 31, wire.readUnsignedByte());
        shadowOf(MirrorShellContext.get().getSystemService(AudioManager.class))
                .setActivePlaybackConfigurationsFor(Collections.singletonList(new AudioAttributes.Builder().build()), true);
        next(5);
    }

    /** Resize (no display here: its payload is read, the stream stays in step) and a launch through the app's trampoline. */
    @Test
    public void resizeAndLaunchThroughTheTrampoline() throws Exception {
        start("device-aux");
        host.writeByte(14);
        host.writeInt(800);
        host.writeInt(600);
        host.writeInt(0);
        byte[] pkg = "com.example.notes".getBytes(StandardCharsets.UTF_8);
        host.writeByte(15);
        host.writeInt(10);
        host.writeInt(pkg.length);
        host.write(pkg);
        heartbeat();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LaunchAppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.notes", started.getStringExtra(LaunchAppActivity.EXTRA_PACKAGE_NAME));
        assertEquals(10, started.getIntExtra(LaunchAppActivity.EXTRA_USER_ID, -1));
        assertEquals(0, started.getIntExtra(LaunchAppActivity.EXTRA_DISPLAY_ID, -1));
    }

    /** The input manager, recording what is injected. */
    @Implements(InputManager.class)
    public static class RecordingInputManager extends ShadowInputManager {
        static final List<InputEvent> injected = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            injected.add(event);
            return true;
        }
    }

    /** The activity task service: the tasks the test puts on display 0, and the task stack listener registered. */
    @Implements(ActivityTaskManager.class)
    public static class TaskService extends ShadowActivityTaskManager {
        static final List<ActivityManager.RunningTaskInfo> tasks = new CopyOnWriteArrayList<>();
        static volatile Object listener;

        @Implementation
        protected static IActivityTaskManager getService() {
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[] {IActivityTaskManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("getTasks")) return new ArrayList<>(tasks);
                        if (method.getName().equals("registerTaskStackListener")) listener = args[0];
                        return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                    });
        }
    }
}
