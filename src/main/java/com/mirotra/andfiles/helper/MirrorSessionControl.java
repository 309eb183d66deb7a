package com.mirotra.andfiles.helper;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat;

/**
 * A session's jobs beside the streams, handed their control tags by MirrorServerMain's control
 * loop: input injection, power and wake, the focused app / secure window / device lock monitors,
 * the audio gate and route, resize and launch. Reports go out through the server's packet writer.
 *
 * <p>Control payloads (ints big-endian): 1 touch (u8 id, x, y; a new id goes down, a known one
 * moves, a negative x lifts it), 2 tap (x, y), 3 key (u8 action, key code, meta state), 6 gesture
 * (x1, y1, x2, y2, duration ms), 20 pointer (u8 id, u8 action 0 down / 1 up / 2 move, x, y), 33
 * timed pointer (u8 id, u8 action, u32 ms, x, y), 34 timed touch (u8 id, u32 ms, x, y), 35 motion
 * (x, y, float horizontal and vertical scroll), 14 resize (width, height, density or 0 to keep it),
 * 15 launch (user id, int length and the UTF-8 package; an empty package is the session's own),
 * 17 keep awake (u8: 1 keep awake, 2 wake the display), 18 wake, 21 display power (u8 on), 31
 * headphone exception (u8).
 *
 * <p>Reports: 6 focused app, 7 restricted content (a secure window covers the display), 13
 * display power (display id, u8 state, u8 reason), 14 display task state, 29 audio route (u8
 * headphone-type output present, u8 headphone exception on).
 */
final class MirrorSessionControl implements MirrorPowerController.Listener, MirrorFocusedAppTracker.Listener,
        MirrorSecureWindowStateMonitor.Listener, MirrorDeviceLockStateMonitor.Listener,
        MirrorAudioPlaybackGate.Listener, MirrorAudioRouteMonitor.Listener {
    static final String APP_PACKAGE = "com.mirotra.andfiles.helper";

    private final String[] args;
    private final BiConsumer<Integer, byte[]> packets;
    private final Supplier<MirrorDisplayHandle> display;
    /** Runs when the device is unlocked (the clipboard reads again what a lock hid). */
    private final Runnable onUnlocked;
    private final Context context = MirrorShellContext.get();
    private final MirrorInputInjector input;
    private MirrorPowerController power;
    private MirrorFocusedAppTracker focus;
    private MirrorSecureWindowStateMonitor secure;
    private MirrorDeviceLockStateMonitor lock;
    private MirrorAudioPlaybackGate gate;
    private MirrorAudioRouteMonitor route;
    private volatile boolean deviceLocked;
    private volatile boolean playbackActive = true;
    private volatile boolean externalOutput;
    private volatile boolean headphoneException;
    /** The own-content display's density: the session's (argument 16) until a resize changes it. */
    private int density;

    MirrorSessionControl(String[] args, BiConsumer<Integer, byte[]> packets, Supplier<MirrorDisplayHandle> display,
            Runnable onUnlocked) {
        this.args = args;
        this.packets = packets;
        this.display = display;
        this.onUnlocked = onUnlocked;
        this.input = new MirrorInputInjector(context, this::displayId);
    }

    /** The own-content display once made, else the source display. */
    int displayId() {
        MirrorDisplayHandle handle = display.get();
        if (handle != null && handle.virtualDisplay() != null) return handle.virtualDisplay().getDisplay().getDisplayId();
        return Integer.parseInt(args[2]);
    }

    /**
     * Starts the monitors of the session's kind: device audio runs the playback gate and the route
     * monitor (its reader takes audio packets only); any other source tracks the focused app, a
     * video session the secure windows too; every session watches the device lock, and an unlock
     * runs onUnlocked.
     */
    void start() {
        if ("device-audio".equals(args[5])) {
            try {
                gate = new MirrorAudioPlaybackGate(context, this);
                playbackActive = gate.start();
            } catch (RuntimeException e) {
                log("Audio playback gate is unavailable: " + e);
            }
            try {
                route = new MirrorAudioRouteMonitor(context, this);
                externalOutput = route.start();
            } catch (Exception e) {
                log("Audio route monitoring is unavailable: " + e);
            }
            sendRoute();
        } else {
            try {
                focus = new MirrorFocusedAppTracker(context, displayId(), this);
                focus.start();
            } catch (Throwable e) {
                log("Focused app tracking is unavailable: " + e);
            }
        }
        if ("video".equals(args[5])) {
            secure = new MirrorSecureWindowStateMonitor(displayId(), this);
            try {
                secure.start();
            } catch (Throwable e) {
                log("Secure window monitoring is unavailable: " + e);
            }
        }
        lock = new MirrorDeviceLockStateMonitor(context, this);
        try {
            lock.start();
        } catch (RuntimeException e) {
            log("Device lock monitoring is unavailable: " + e);
        }
    }

    /** The session's display was made: the monitors and the power controller follow it. */
    void displayReady() {
        int id = displayId();
        if (focus != null) focus.updateSourceDisplayId(id);
        if (secure != null) secure.updateTargetDisplayId(id);
        synchronized (this) {
            if (power != null) power.updateTargetDisplay(id);
        }
    }

    /** Whether captured device audio goes out: something else plays, and no headphones take it unless excepted. */
    boolean audioAllowed() {
        return playbackActive && (!externalOutput || headphoneException);
    }

    /** Reads and acts on one control packet of the tags above; an action's failure is logged. */
    void handle(int tag, DataInputStream in) throws IOException {
        try {
            switch (tag) {
                case 1:
                    input.touch(in.readUnsignedByte(), in.readInt(), in.readInt(), SystemClock.uptimeMillis());
                    break;
                case 2:
                    input.tap(in.readInt(), in.readInt());
                    break;
                case 3:
                    input.key(in.readUnsignedByte(), in.readInt(), in.readInt());
                    break;
                case 6:
                    input.swipe(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                    break;
                case 20:
                    input.pointer(in.readUnsignedByte(), in.readUnsignedByte(), in.readInt(), in.readInt(),
                            SystemClock.uptimeMillis());
                    break;
                case 33: {
                    int id = in.readUnsignedByte();
                    int action = in.readUnsignedByte();
                    long time = Integer.toUnsignedLong(in.readInt());
                    int x = in.readInt();
                    int y = in.readInt();
                    input.pointer(id, action, x, y, input.hostTime(time));
                    break;
                }
                case 34: {
                    int id = in.readUnsignedByte();
                    long time = Integer.toUnsignedLong(in.readInt());
                    int x = in.readInt();
                    int y = in.readInt();
                    input.touch(id, x, y, input.hostTime(time));
                    break;
                }
                case 35:
                    input.scroll(in.readInt(), in.readInt(), in.readFloat(), in.readFloat());
                    break;
                case 14:
                    resize(in.readInt(), in.readInt(), in.readInt());
                    break;
                case 15: {
                    int userId = in.readInt();
                    int length = in.readInt();
                    if (length < 0 || length > 4096) throw new IOException("bad package length " + length);
                    byte[] pkg = new byte[length];
                    in.readFully(pkg);
                    launch(new String(pkg, StandardCharsets.UTF_8), userId);
                    break;
                }
                case 17: {
                    int flags = in.readUnsignedByte();
                    power().applyKeepAwake((flags & 1) != 0, (flags & 2) != 0, displayId());
                    break;
                }
                case 18:
                    power().wakeDisplayNow(displayId());
                    break;
                case 21: {
                    boolean on = in.readUnsignedByte() != 0;
                    power().applyKeepAwake(on, on, displayId());
                    break;
                }
                case 31:
                    headphoneException = in.readUnsignedByte() != 0;
                    log("Audio headphone exception control enabled=" + headphoneException);
                    sendRoute();
                    break;
                default:
                    throw new IllegalArgumentException("not a session control tag: " + tag);
            }
        } catch (RuntimeException e) {
            log("control packet " + tag + " failed: " + e);
        }
    }

    private synchronized MirrorPowerController power() {
        if (power == null) power = MirrorPowerController.create(context, args[4], this);
        return power;
    }

    private void resize(int width, int height, int densityDpi) {
        MirrorDisplayHandle handle = display.get();
        if (handle == null || handle.virtualDisplay() == null
                || SessionDisplayMode.parse(args[3]) != SessionDisplayMode.OWN_CONTENT) {
            log("resize " + width + "x" + height + ": no own-content display in this session");
            return;
        }
        if (densityDpi > 0) density = densityDpi;
        else if (density == 0) density = Integer.parseInt(args[16]);
        handle.resizeVirtualDisplay(width & ~1, height & ~1, density);
    }

    /** Launches pkg for the user on the session's display through the app's LaunchAppActivity. */
    private void launch(String pkg, int userId) {
        if (pkg.isEmpty() && args.length > 17) pkg = args[17];
        if (userId < 0) userId = Integer.parseInt(args[6]);
        int displayId = displayId();
        Intent intent = new Intent().setComponent(new ComponentName(APP_PACKAGE, LaunchAppActivity.class.getName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(LaunchAppActivity.EXTRA_PACKAGE_NAME, pkg)
                .putExtra(LaunchAppActivity.EXTRA_USER_ID, userId)
                .putExtra(LaunchAppActivity.EXTRA_DISPLAY_ID, displayId);
        ActivityOptions options = ActivityOptions.makeBasic();
        options.setLaunchDisplayId(displayId);
        try {
            SystemActivityManagerCompat.create().startActivityAsUser(context, intent, options.toBundle(), 0);
        } catch (Exception e) {
            log("launch of " + pkg + " failed: " + e);
        }
    }

    void stop() {
        if (focus != null) focus.stop();
        if (secure != null) secure.stop();
        if (lock != null) lock.stop();
        if (gate != null) gate.stop();
        if (route != null) route.stop();
        synchronized (this) {
            if (power != null) power.releaseAll();
        }
    }

    private void sendRoute() {
        packets.accept(29, new byte[] {(byte) (externalOutput ? 1 : 0), (byte) (headphoneException ? 1 : 0)});
    }

    @Override
    public void onDisplayPowerStateChanged(int displayId, MirrorPowerController.DisplayPowerState state, byte reason) {
        packets.accept(13, ByteBuffer.allocate(6).putInt(displayId).put(state.wireValue).put(reason).array());
    }

    @Override
    public void onFocusedAppChanged(String packageName, String appName, int userId) {
        byte[] pkg = utf8(packageName);
        byte[] name = utf8(appName);
        packets.accept(6, ByteBuffer.allocate(12 + pkg.length + name.length).putInt(pkg.length).put(pkg)
                .putInt(name.length).put(name).putInt(Math.max(0, userId)).array());
    }

    @Override
    public void onDisplayTaskStateChanged(MirrorFocusedAppTracker.DisplayTaskSnapshot s) {
        byte[] pkg = utf8(s.packageName);
        byte[] name = utf8(s.appName);
        packets.accept(14, ByteBuffer.allocate(30 + pkg.length + name.length).putInt(s.displayId)
                .put((byte) s.state).put((byte) s.reason).putInt(s.taskCount).putInt(s.taskId).putInt(s.userId)
                .putInt(s.activityType).putInt(pkg.length).put(pkg).putInt(name.length).put(name).array());
    }

    @Override
    public void onTrackingError(String message) {
        log(message);
    }

    @Override
    public void onSecureWindowStateChanged(boolean secureVisible) {
        packets.accept(7, new byte[] {(byte) (secureVisible ? 1 : 0)});
    }

    @Override
    public void onDeviceLockStateChanged(boolean locked) {
        boolean unlocked = deviceLocked && !locked;
        deviceLocked = locked;
        log("device locked=" + locked);
        if (unlocked) onUnlocked.run();
    }

    @Override
    public void onActivePlaybackChanged(boolean active) {
        playbackActive = active;
    }

    @Override
    public void onExternalOutputPresentChanged(boolean present) {
        externalOutput = present;
        sendRoute();
    }

    private static byte[] utf8(String value) {
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    private static void log(String message) {
        MirrorServerMain.log(message);
    }
}
