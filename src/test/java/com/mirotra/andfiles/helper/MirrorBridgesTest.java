package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.INotificationManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ParceledListSlice;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.service.notification.INotificationListener;
import android.service.notification.IStatusBarNotificationHolder;
import android.service.notification.NotificationListenerService;
import android.service.notification.NotificationRankingUpdate;
import android.service.notification.StatusBarNotification;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.TimeUnit;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The mirror server's bridges to the app: MirrorServerMain runs from its main in this process (as
 * in MirrorServerMainTest), its broadcasts reach the app's receivers through
 * ShadowShellActivityManager, and the test plays the host on its stdin and stdout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirrorBridgesTest.ShadowDupParcelFileDescriptor.class)
public class MirrorBridgesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private static final String FILE_SAVE_STATE = AndroidFileSaveComponentLeaseStore.STATE_DIRECTORY_PATH;
    private static final String BROWSER_STATE = FusionBrowserLeaseStore.STATE_DIRECTORY_PATH;
    private static final String BROWSER_LOCK = FusionBrowserLeaseStore.LOCK_DIRECTORY_PATH;
    private MirrorServerMainTest.InProcessChild child;
    private DataOutputStream host;
    /** Everything the server wrote to its stdout so far. */
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();

    /** Starts the server for a session of the given source kind and display mode on display 0, user 0. */
    private void startServer(String source, String mode) throws Exception {
        AndroidFileSaveComponentLeaseStore.STATE_DIRECTORY_PATH = tmp.newFolder().getPath();
        FusionBrowserLeaseStore.STATE_DIRECTORY_PATH = tmp.newFolder().getPath();
        FusionBrowserLeaseStore.LOCK_DIRECTORY_PATH = tmp.newFolder().getPath();
        String[] args = {"240", "1000000", "0", mode, "bridges1", source, "0", "false", "false", "false", "mirror",
                "60", "1000000", "local-pcm", "320", "240", "160", ""};
        child = new MirrorServerMainTest.InProcessChild(args);
        host = new DataOutputStream(child.getOutputStream());
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = child.getInputStream().read(buffer)) > 0; ) {
                    synchronized (wire) {
                        wire.write(buffer, 0, n);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stopServer() throws Exception {
        if (child != null) {
            host.writeByte(11);
            host.flush();
            assertTrue(child.waitFor(10, TimeUnit.SECONDS));
        }
        // The app process outlives a test here: drop the bridges it holds.
        shadowOf(Looper.getMainLooper()).idle();
        AndroidFileSaveBridgeStore.clear();
        FusionLinkBridgeStore.clear();
        AndroidFileSaveComponentLeaseStore.STATE_DIRECTORY_PATH = FILE_SAVE_STATE;
        FusionBrowserLeaseStore.STATE_DIRECTORY_PATH = BROWSER_STATE;
        FusionBrowserLeaseStore.LOCK_DIRECTORY_PATH = BROWSER_LOCK;
    }

    /** Where the bytes stand in what the server wrote, or -1. */
    private int indexOnWire(byte[] bytes) {
        byte[] written;
        synchronized (wire) {
            written = wire.toByteArray();
        }
        for (int i = 0; i + bytes.length <= written.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(written, i, i + bytes.length), bytes)) return i;
        }
        return -1;
    }

    private ByteBuffer wireAt(int index) {
        synchronized (wire) {
            return ByteBuffer.wrap(wire.toByteArray(), index, wire.size() - index);
        }
    }

    /** Import files: a host file lands in Download/DraveTix through the app's file-share receiver. */
    @Test
    public void hostFileLandsInDownload() throws Exception {
        startServer("device-auxiliary", "mirror-source");
        byte[] body = "hello from the host".getBytes(StandardCharsets.UTF_8);
        host.writeByte(13);
        host.writeInt(1);
        writeString("notes.txt");
        host.writeInt(body.length);
        host.write(body);
        host.flush();
        File landed = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "DraveTix/notes.txt");
        awaitOnMainLooper(() -> landed.length() == body.length);
        assertEquals("hello from the host", new String(Files.readAllBytes(landed.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Fusion link: a link viewed on the session's display reaches the host as packet 22, and the
     * host's answer (opened) finishes the browser activity without opening a browser on the phone.
     */
    @Test
    public void linkOpenedOnThePhoneReachesTheHost() throws Exception {
        startServer("video", "own-content");
        Map<?, ?> bridges = ReflectionHelpers.getStaticField(FusionLinkBridgeStore.class, "bridgeRecordsBySession");
        awaitOnMainLooper(() -> !bridges.isEmpty());
        String url = "https://example.org/page";
        ActivityController<FusionLinkBrowserActivity> controller = Robolectric.buildActivity(
                FusionLinkBrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        FusionLinkBrowserActivity activity = controller.get();
        // The activity opens on the session's own display, in an activity context as on the device.
        Display[] displays = activity.getSystemService(DisplayManager.class).getDisplays();
        ReflectionHelpers.setField(activity.getBaseContext(), "mDisplay", displays[displays.length - 1]);
        ReflectionHelpers.setField(activity.getBaseContext(), "mContextType", 2);
        controller.create();
        byte[] text = url.getBytes(StandardCharsets.UTF_8);
        awaitOnMainLooper(() -> indexOnWire(text) >= 0);
        ByteBuffer packet = wireAt(indexOnWire(text) - 13);
        assertEquals(22, packet.get());
        long request = packet.getLong();
        assertEquals(text.length, packet.getInt());
        host.writeByte(22);
        host.writeLong(request);
        host.writeByte(1);
        host.flush();
        awaitOnMainLooper(activity::isFinishing);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * File save (Android to host): files shared to AndroidFileSaveActivity are offered to the host
     * (packet 40); a declined one never goes out, an accepted one follows as packet 41.
     */
    @Test
    public void sharedFileIsSavedOnlyWhenTheHostAccepts() throws Exception {
        startServer("device-auxiliary", "mirror-source");
        Map<?, ?> bridges = ReflectionHelpers.getStaticField(AndroidFileSaveBridgeStore.class, "bridgeRecordsBySession");
        awaitOnMainLooper(() -> !bridges.isEmpty());
        useDownloadStorage();
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : new String[] {"secret.txt", "report.txt"}) {
            File file = MirrorImeClipboardStore.mirrorFileForName(name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
            uris.add(MirrorImeClipboardStore.mirrorFileUri(RuntimeEnvironment.getApplication(), file));
        }
        ActivityController<AndroidFileSaveActivity> controller = Robolectric.buildActivity(AndroidFileSaveActivity.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        ReflectionHelpers.setField(controller.get().getBaseContext(), "mContextType", 2);
        controller.create();
        answerOffer("secret.txt", false);
        answerOffer("report.txt", true);
        byte[] saved = "content of report.txt".getBytes(StandardCharsets.UTF_8);
        awaitOnMainLooper(() -> indexOnWire(saved) >= 0);
        assertEquals(41, wireAt(indexOnWire(saved) - 13).get());
        assertEquals(-1, indexOnWire("content of secret.txt".getBytes(StandardCharsets.UTF_8)));
    }

    /** Waits for the file's offer (packet 40) and answers it with control 30. */
    private void answerOffer(String name, boolean accept) throws Exception {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        awaitOnMainLooper(() -> indexOnWire(text) >= 0);
        ByteBuffer offer = wireAt(indexOnWire(text) - 13);
        assertEquals(40, offer.get());
        host.writeByte(30);
        host.writeLong(offer.getLong());
        host.writeByte(accept ? 1 : 0);
        host.flush();
    }

    /**
     * Notification mirroring: a notification posted for the user reaches the host in a snapshot
     * (packet 23); the host's open (control 23) sends its content intent, and its dismiss cancels
     * it through the listener.
     */
    @Test
    public void postedNotificationReachesTheHostAndItsDismissComesBack() throws Exception {
        List<StatusBarNotification> active = new CopyOnWriteArrayList<>();
        List<String> cancelled = new CopyOnWriteArrayList<>();
        INotificationListener[] listener = new INotificationListener[1];
        // The notification service as a listener registered with it sees it.
        ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager.class,
                (INotificationManager) Proxy.newProxyInstance(INotificationManager.class.getClassLoader(),
                        new Class<?>[] {INotificationManager.class}, (proxy, method, args) -> {
                            switch (method.getName()) {
                                case "registerListener":
                                    listener[0] = (INotificationListener) args[0];
                                    return null;
                                case "getActiveNotificationsFromListener":
                                    return new ParceledListSlice<>(new ArrayList<>(active));
                                case "getSnoozedNotificationsFromListener":
                                    return new ParceledListSlice<>(new ArrayList<StatusBarNotification>());
                                case "cancelNotificationsFromListener":
                                    cancelled.addAll(Arrays.asList((String[]) args[1]));
                                    return null;
                                default:
                                    return method.getReturnType() == int.class ? 0 : null;
                            }
                        }));
        startServer("device-auxiliary", "mirror-source");
        awaitOnMainLooper(() -> listener[0] != null);
        Context app = RuntimeEnvironment.getApplication();
        StatusBarNotification sbn = new StatusBarNotification(app.getPackageName(), app.getPackageName(), 7, null,
                app.getApplicationInfo().uid, 0, new Notification.Builder(app, "chat")
                        .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Lunch at noon?")
                        .setContentIntent(PendingIntent.getBroadcast(app, 0, new Intent("test.OPENED")
                                .setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE)).build(),
                UserHandle.of(0), null, System.currentTimeMillis());
        active.add(sbn);
        listener[0].onNotificationPosted(new IStatusBarNotificationHolder.Stub() {
            @Override
            public StatusBarNotification get() {
                return sbn;
            }
        }, new NotificationRankingUpdate(new NotificationListenerService.Ranking[0]));
        awaitOnMainLooper(() -> indexOnWire("Lunch at noon?".getBytes(StandardCharsets.UTF_8)) >= 0);
        AtomicInteger opened = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened.incrementAndGet();
            }
        }, new IntentFilter("test.OPENED"), Context.RECEIVER_NOT_EXPORTED);
        notificationCommand(MirrorServerNotificationController.COMMAND_OPEN, sbn.getKey());
        awaitOnMainLooper(() -> opened.get() == 1);
        notificationCommand(MirrorServerNotificationController.COMMAND_DISMISS, sbn.getKey());
        awaitOnMainLooper(() -> cancelled.contains(sbn.getKey()));
    }

    /** Control 23: command, key, action index, snooze ms, reply text, fallback package and user. */
    private void notificationCommand(int command, String key) throws Exception {
        host.writeByte(23);
        host.writeByte(command);
        writeString(key);
        host.writeInt(0);
        host.writeLong(0);
        writeString("");
        writeString("");
        host.writeInt(0);
        host.flush();
    }

    /** The app's file-save receiver takes a bridge of protocol 2 or later only (the v2 save payload). */
    @Test
    public void fileSaveBridgeNeedsProtocol2() {
        AtomicInteger acks = new AtomicInteger();
        Binder server = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                if (code == AndroidFileSaveProtocol.BRIDGE_ACK_CLIENT) acks.incrementAndGet();
                return true;
            }
        };
        for (int version = 1; version <= 2; version++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AndroidFileSaveProtocol.BRIDGE_ACTION)
                    .setPackage(AndroidFileSaveProtocol.BRIDGE_TARGET_PACKAGE)
                    .putExtra(AndroidFileSaveProtocol.BRIDGE_EXTRA_BINDER, MirrorImeBridgeBinderParcel.forSending(server))
                    .putExtra(AndroidFileSaveProtocol.BRIDGE_EXTRA_PROTOCOL_VERSION, version)
                    .putExtra(AndroidFileSaveProtocol.BRIDGE_EXTRA_SESSION_TOKEN, "v" + version));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(version - 1, acks.get());
        }
    }

    /**
     * The share target is enabled by the first live session of a user and disabled by the last
     * one's release only; a session whose heartbeat is gone no longer holds it.
     */
    @Test
    public void fileSaveLeaseIsHeldUntilTheLastSessionLetsGo() throws Exception {
        File dir = tmp.newFolder();
        AndroidFileSaveComponentLeaseStore.STATE_DIRECTORY_PATH = dir.getPath();
        for (String token : new String[] {"one", "two"}) {
            Files.write(new File(dir, "anddrive-mirror-watchdog-heartbeat-" + token + ".txt").toPath(),
                    ("SESSION_TOKEN=" + token + "\nMIRROR_PID=" + ProcessHandle.current().pid() + "\n")
                            .getBytes(StandardCharsets.UTF_8));
        }
        List<Boolean> changes = new ArrayList<>();
        AndroidFileSaveComponentLeaseStore.registerSession(0, "one", changes::add);
        AndroidFileSaveComponentLeaseStore.registerSession(0, "two", changes::add);
        AndroidFileSaveComponentLeaseStore.releaseSession(0, "one", changes::add);
        assertEquals(Arrays.asList(true), changes);
        new File(dir, "anddrive-mirror-watchdog-heartbeat-two.txt").delete();
        AndroidFileSaveComponentLeaseStore.registerSession(0, "three", changes::add);
        assertEquals(Arrays.asList(true, true), changes);
        AndroidFileSaveComponentLeaseStore.releaseSession(0, "three", changes::add);
        assertEquals(Arrays.asList(true, true, false), changes);
    }

    /** ShareActivity (started by the IME with mirror files) opens the system chooser with them. */
    @Test
    public void shareActivityOpensTheChooser() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        useDownloadStorage();
        File file = MirrorImeClipboardStore.mirrorFileForName("photo.png");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(MirrorImeClipboardStore.mirrorFileUri(app, file)));
        Robolectric.buildActivity(ShareActivity.class, ShareActivity.createIntent(app, uris)).create();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals(uris.get(0), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * FileProvider's external-path root is the storage that holds Download, as on the device
     * (Robolectric gives each test its own, and FileProvider keeps the first it saw).
     */
    private static void useDownloadStorage() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private void writeString(String value) throws Exception {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        host.writeInt(bytes.length);
        host.write(bytes);
    }

    /** Runs the main looper (where the app's receivers run) until the condition holds. */
    static void awaitOnMainLooper(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A descriptor sent in a parcel stays readable on the receiving side whatever the sender does
     * with its own, as binder's dup makes it on the device (Robolectric's own shadow hands one file
     * to the receiver only when the sender closes it).
     */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowDupParcelFileDescriptor extends ShadowParcelFileDescriptor {
        @Implementation
        protected void writeToParcel(Parcel out, int flags) {
            int start = out.dataPosition();
            super.writeToParcel(out, flags);
            int end = out.dataPosition();
            out.setDataPosition(start);
            int id = out.readInt();
            out.setDataPosition(end);
            // The receiver gets a file of its own, opened anew from the sender's descriptor.
            ReflectionHelpers.setField(this, "fileIdPledgedOnClose", 0);
            Map<Integer, RandomAccessFile> inTransit =
                    ReflectionHelpers.getStaticField(ShadowParcelFileDescriptor.class, "filesInTransitById");
            try {
                RandomAccessFile file = ReflectionHelpers.callInstanceMethod(ShadowParcelFileDescriptor.class, this,
                        "getFile");
                int fd = ReflectionHelpers.getField(file.getFD(), "fd");
                inTransit.put(id, new RandomAccessFile("/proc/self/fd/" + fd, "r"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
