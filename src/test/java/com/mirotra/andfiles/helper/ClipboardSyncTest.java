package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.IClipboard;
import android.content.Intent;
import android.content.IOnPrimaryClipChangedListener;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Clipboard sync: a session's MirrorServerMain watches the device clipboard through the clipboard
 * service binder (SystemClipboardCompat) and sends changes to the host; the host's set-clipboard
 * control lands on the device clipboard; its read request runs ReadClipboardActivity in the app. The
 * device's clipboard service is a small one here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClipboardSyncTest.ShadowClipboardService.class, ShadowShellActivityManager.class})
public class ClipboardSyncTest {
    @Test
    public void clipboardChangesTravelBetweenDeviceAndHost() throws Exception {
        DeviceClipboard device = new DeviceClipboard();
        ShadowClipboardService.clipboard = device;
        String[] args = {"240", "1000000", "0", "mirror-source", "clip1", "device-auxiliary", "0", "false", "false",
                "false", "mirror", "60", "1000000", "local-pcm"};
        MirrorServerMainTest.InProcessChild child = new MirrorServerMainTest.InProcessChild(args);
        // A missing packet ends the read (stream closed) instead of hanging the test.
        new java.util.Timer(true).schedule(new java.util.TimerTask() {
            @Override public void run() {
                child.destroy();
            }
        }, 60_000);
        DataInputStream wire = new DataInputStream(child.getInputStream());
        wire.readFully(new byte[17]);
        assertEquals("", readSnapshot(wire));

        device.setPrimaryClip(ClipData.newPlainText("note", "from the phone"), "other.app", null, 0, 0);
        assertEquals("from the phone", readSnapshot(wire));

        DataOutputStream control = new DataOutputStream(child.getOutputStream());
        byte[] text = "from the host".getBytes(StandardCharsets.UTF_8);
        control.writeByte(8);
        control.writeByte(1);
        control.writeInt(text.length);
        control.write(text);
        control.writeInt(0);
        control.writeByte(0);
        control.flush();
        assertEquals("from the host", readSnapshot(wire));
        assertEquals("from the host", device.clip.getItemAt(0).getText().toString());

        // The host asks for what the app in front sees: ReadClipboardActivity reads it and answers the server.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("note", "on screen"));
        control.writeByte(12);
        control.writeInt(0);
        control.flush();
        Intent started = null;
        for (long deadline = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(ReadClipboardActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(ReadClipboardActivity.class, started).setup();
        String snapshot;
        // The write's own change notice may repeat the host's text first.
        while ((snapshot = readSnapshot(wire)).equals("from the host")) { }
        assertEquals("on screen", snapshot);

        // An image paste that no IME client takes is staged and shared through ShareActivity.
        byte[] image = {1, 2, 3};
        byte[] name = "shot.png".getBytes(StandardCharsets.UTF_8);
        control.writeByte(8);
        control.writeByte(2);
        control.writeInt(image.length);
        control.write(image);
        control.writeInt(name.length);
        control.write(name);
        control.writeByte(1);
        control.flush();
        started = null;
        for (long deadline = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(java.util.Arrays.asList("shot.png"),
                started.getStringArrayListExtra("anddrive_share_local_file_names"));

        control.writeByte(11);
        control.flush();
        assertTrue(child.waitFor(10, TimeUnit.SECONDS));
    }

    /** Skips other packets up to the next clipboard snapshot (10) and returns its text. */
    private static String readSnapshot(DataInputStream wire) throws Exception {
        int tag;
        while ((tag = wire.readUnsignedByte()) != 10) {
            // 23 is the session's notification snapshot (int length, JSON).
            if (tag == 23) wire.readFully(new byte[wire.readInt()]);
            else assertTrue("unexpected packet " + tag, tag == 12 || tag == 15);
        }
        wire.readUnsignedByte();
        byte[] data = new byte[wire.readInt()];
        wire.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /** The service manager with this test's clipboard service. */
    @Implements(ServiceManager.class)
    public static class ShadowClipboardService extends ShadowServiceManager {
        static IBinder clipboard;

        @Implementation
        protected static IBinder getService(String name) {
            return "clipboard".equals(name) && clipboard != null ? clipboard : ShadowServiceManager.getService(name);
        }
    }

    /** The device clipboard service (API 34+ order): one clip, its listeners called on each set. */
    static final class DeviceClipboard extends IClipboard.Stub {
        volatile ClipData clip;
        final List<IOnPrimaryClipChangedListener> listeners = new CopyOnWriteArrayList<>();

        @Override public void setPrimaryClip(ClipData data, String pkg, String tag, int user, int device)
                throws RemoteException {
            clip = data;
            for (IOnPrimaryClipChangedListener listener : listeners) listener.dispatchPrimaryClipChanged();
        }
        @Override public void setPrimaryClipAsPackage(ClipData data, String pkg, String tag, int user, int device,
                String source) throws RemoteException {
            setPrimaryClip(data, pkg, tag, user, device);
        }
        @Override public void clearPrimaryClip(String pkg, String tag, int user, int device) { clip = null; }
        @Override public ClipData getPrimaryClip(String pkg, String tag, int user, int device) { return clip; }
        @Override public ClipDescription getPrimaryClipDescription(String pkg, String tag, int user, int device) {
            return clip != null ? clip.getDescription() : null;
        }
        @Override public boolean hasPrimaryClip(String pkg, String tag, int user, int device) { return clip != null; }
        @Override public void addPrimaryClipChangedListener(IOnPrimaryClipChangedListener listener, String pkg,
                String tag, int user, int device) {
            listeners.add(listener);
        }
        @Override public void removePrimaryClipChangedListener(IOnPrimaryClipChangedListener listener, String pkg,
                String tag, int user, int device) {
            listeners.removeIf(l -> l.asBinder() == listener.asBinder());
        }
        @Override public boolean hasClipboardText(String pkg, String tag, int user, int device) { return clip != null; }
        @Override public String getPrimaryClipSource(String pkg, String tag, int user, int device) { return null; }
        @Override public boolean areClipboardAccessNotificationsEnabledForUser(int user) { return false; }
        @Override public void setClipboardAccessNotificationsEnabledForUser(boolean enable, int user) { }
    }
}
