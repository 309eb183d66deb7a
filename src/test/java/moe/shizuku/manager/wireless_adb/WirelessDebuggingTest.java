package moe.shizuku.manager.wireless_adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import adbd.AdbdStandIn;
import agent.admin.SyncProtocol;
import app.task.AgentAdminClient;
import com.mirotra.andfiles.helper.ondevice.AgentReconnectJob;
import com.mirotra.andfiles.helper.ondevice.AgentReconnectTrigger;
import moe.shizuku.manager.adb.AdbKey;
import moe.shizuku.manager.adb.PreferenceAdbKeyStore;
import moe.shizuku.manager.wireless_adb.component.AdbPairingService;
import moe.shizuku.manager.wireless_adb.component.AdbParingSetupActivity;
import pairing.setup.PairingStep;

/**
 * The wireless-debugging jobs as Android starts them. adbd is played by AdbdStandIn on loopback and
 * mDNS by Robolectric's NsdManager (announce); the agent's adb.pair op by a one-line admin socket.
 */
@RunWith(RobolectricTestRunner.class)
public class WirelessDebuggingTest {
    private Application app;
    private AdbdStandIn adbd;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adbd = new AdbdStandIn();
    }

    @After
    public void tearDown() throws Exception {
        adbd.close();
    }

    @Test
    public void setupStepsAdvanceGoBackAndFinishOnAgentReady() {
        ActivityController<AdbParingSetupActivity> controller = Robolectric.buildActivity(AdbParingSetupActivity.class).setup();
        AdbParingSetupActivity activity = controller.get();
        assertEquals(PairingStep.Setup, activity.getScreenState());
        // First pairing with USB debugging off: its row opens the USB-debugging help.
        rowTitled(activity, activity.getString(R.string.wireless_debug_step_usb_debug)).performClick();
        assertEquals(PairingStep.UsbDebug, activity.getScreenState());
        assertNotNull(activity.findViewById(R.id.brand_selector));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(PairingStep.Setup, activity.getScreenState());

        // USB debugging on and Wi-Fi up: Continue leads to enabling wireless debugging.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        controller.pause().resume();
        View next = activity.findViewById(R.id.primary_button);
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(PairingStep.Intro, activity.getScreenState());
        assertNotNull(activity.findViewById(R.id.video_toggle));

        // The agent announces itself: setup is done.
        shadowOf(app).grantPermissions("android.permission.DUMP");
        app.sendBroadcast(new Intent("com.mirotra.andfiles.helper.action.AGENT_READY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pairingCodeFromTheNotificationPairsWithAdbd() throws Exception {
        ServiceController<AdbPairingService> service = Robolectric.buildService(AdbPairingService.class,
                new Intent().setAction("start")).create().startCommand(0, 1);
        announce("_adb-tls-pairing._tcp", adbd.openPairingWindow("482913"));
        reply(service, "482913");
        await(() -> !adbd.pairedKeys.isEmpty());
        AdbKey key = new AdbKey(new PreferenceAdbKeyStore(app), "DraveTix");
        assertEquals(key.getPublicKey().getModulus(), adbd.pairedKeys.get(0));
        await(() -> app.getString(R.string.adb_pairing_notification_paired).equals(notificationText()));
    }

    @Test
    public void pairingRefusesWithoutPortOrWithWrongCode() throws Exception {
        ServiceController<AdbPairingService> service = Robolectric.buildService(AdbPairingService.class,
                new Intent().setAction("start")).create().startCommand(0, 1);
        reply(service, "482913");
        assertEquals(app.getString(R.string.adb_pairing_notification_not_found), notificationText());

        announce("_adb-tls-pairing._tcp", adbd.openPairingWindow("482913"));
        reply(service, "111111");
        await(() -> app.getString(R.string.adb_pairing_notification_failed).equals(notificationText()));
        assertTrue(adbd.pairedKeys.isEmpty());
    }

    @Test
    public void agentReadySelfPairsThroughTheAgentsPairingWindow() throws Exception {
        AtomicInteger windowPort = new AtomicInteger();
        try (ServerSocket agent = agentAdminSocket()) {
            new Thread(() -> {
                try (Socket socket = agent.accept()) {
                    Map request = SyncProtocol.parseJsonObject(AgentAdminClient.readLine(socket.getInputStream()));
                    assertEquals("adb.pair", request.get("op"));
                    windowPort.set(adbd.openPairingWindow((String) request.get("password")));
                    socket.getOutputStream().write("{\"ok\":true}\n".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            shadowOf(app).grantPermissions("android.permission.DUMP");
            app.sendBroadcast(new Intent("com.mirotra.andfiles.helper.action.AGENT_READY"));
            await(() -> windowPort.get() > 0 && discovering("_adb-tls-pairing._tcp"));
            announce("_adb-tls-pairing._tcp", windowPort.get());
            await(() -> !adbd.pairedKeys.isEmpty());
        }
    }

    @Test
    public void bootSchedulesTheReconnectJobWhichRunsTheActivationCommand() throws Exception {
        AdbKey key = new AdbKey(new PreferenceAdbKeyStore(app), "DraveTix");
        adbd.pairedKeys.add(key.getPublicKey().getModulus());
        // Boot reaches the trigger once the app has enabled it, and the trigger schedules the job.
        AgentReconnectTrigger.enableReceiver(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(4279553));
        AgentReconnectJob job = Robolectric.buildService(AgentReconnectJob.class).create().get();
        assertTrue(job.onStartJob(null));
        await(() -> discovering("_adb-tls-connect._tcp"));
        announce("_adb-tls-connect._tcp", adbd.openConnectPort());
        await(() -> shadowOf(job).getIsJobFinished());
        // This machine has no pm: the script's own failure marker came back through adbd's shell,
        // so the connector reported a failure and the job finished without a retry.
        String log = ShadowLog.getLogsForTag("AgentReconnectJob").get(0).msg;
        assertTrue(log, log.contains("dravetix-activation failed: could not grant WRITE_SECURE_SETTINGS"));
    }

    /** The first free port of the agent's admin range, which AgentAdminClient scans in order. */
    private static ServerSocket agentAdminSocket() throws IOException {
        for (int port = 13022; ; port++) {
            try {
                return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            } catch (BindException busy) {
                if (port == 13031) throw busy;
            }
        }
    }

    private NsdManager nsd() {
        return app.getSystemService(NsdManager.class);
    }

    private boolean discovering(String type) {
        return shadowOf(nsd()).getDiscoveryListeners(type) != null && !shadowOf(nsd()).getDiscoveryListeners(type).isEmpty();
    }

    /** Plays mDNS: every discovery of the type finds adbd's service, and resolving gives its port. */
    private void announce(String type, int port) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("adb-stand-in");
        info.setServiceType(type);
        info.setHost(InetAddress.getLoopbackAddress());
        info.setPort(port);
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd()).getDiscoveryListeners(type)) listener.onServiceFound(info);
        for (NsdManager.ResolveListener listener : shadowOf(nsd()).getResolveListeners(info)) listener.onServiceResolved(info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reply(ServiceController<AdbPairingService> service, String code) {
        Intent reply = new Intent().setAction("reply");
        Bundle results = new Bundle();
        results.putCharSequence(AdbPairingService.KEY_CODE, code);
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(AdbPairingService.KEY_CODE).build()}, reply, results);
        service.withIntent(reply).startCommand(0, 2);
    }

    private String notificationText() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        return String.valueOf(shadowOf(notifications).getNotification(R.id.notification_pairing)
                .extras.getCharSequence("android.text"));
    }

    private static View rowTitled(AdbParingSetupActivity activity, String title) {
        ViewGroup rows = activity.findViewById(R.id.status_item_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.status_title)).getText())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** Waits up to 20 s, running the main looper, which carries the LiveData and the connector. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
