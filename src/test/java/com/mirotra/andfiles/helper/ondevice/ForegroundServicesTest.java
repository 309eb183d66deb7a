package com.mirotra.andfiles.helper.ondevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import task.BridgeBinder;
import app.task.AgentAdminClient;
import com.mirotra.andfiles.helper.DeviceAgentMain;
import com.mirotra.andfiles.helper.WebAccessTest;
import dradenex.Dradenex;

/** The web, Mac pairing and Mac link foreground services against the real agent on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServicesTest {
    static final String ACTION = "com.mirotra.andfiles.helper.action.";

    private DeviceAgentMain agent;
    private Thread tables;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AgentAdminClient admin = new AgentAdminClient();

    @Before
    public void startAgent() throws Exception {
        // A static of the app's process: an earlier test's web service may have left its deadline.
        WebServiceForegroundService.idleDeadline = 0;
        agent = WebAccessTest.startAgentOnLoopback();
        tables = WebAccessTest.runAsApp(agent);
    }

    @After
    public void stopAgent() {
        agent.stop();
        tables.interrupt();
        Dradenex.procNet = "/proc/net";
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private static <T extends Service> ServiceController<T> start(Class<T> type, String action, int startId) {
        ServiceController<T> controller = Robolectric.buildService(type,
                new Intent(RuntimeEnvironment.getApplication(), type).setAction(ACTION + action));
        return controller.create().startCommand(0, startId);
    }

    /** Web access: started, it switches the agent on and shows it; with no client it stops after the idle alarm. */
    @Test
    public void webServiceRunsAndStopsWhenIdle() throws Exception {
        app.getSharedPreferences("ondevice_web_service", 0).edit().putBoolean("web_enabled", true).commit();
        // Wi-Fi up with no IPv4 address: no LAN address to show.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network wifi = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("fd12:3456::57/64"));
        shadowOf(cm).setLinkProperties(wifi, link);
        WebServiceForegroundService service = start(WebServiceForegroundService.class, "WEB_FGS_START", 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("web_service", shown.getChannelId());
        assertEquals(1464156673, shadowOf(service).getLastForegroundNotificationId());
        // The agent is on and the service waits for a network.
        await("agent web on and its state shown", () -> service.lastState == BridgeBinder.WAITING_NETWORK.ordinal());
        assertTrue(webOn());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > 0);
        shadowOf(app).clearBroadcastIntents();
        // A stale alarm is ignored; the armed one stops the service, and the agent's web access with it.
        app.sendBroadcast(new Intent(ACTION + "WEB_FGS_IDLE_STOP").setPackage(app.getPackageName())
                .putExtra("idle_deadline", alarm.getTriggerAtMs() - 1));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        alarm.operation.send();
        await("stopped", () -> shadowOf(service).isStoppedBySelf());
        assertFalse(webOn());
        assertTrue(sent(ACTION + "WEB_STATE_CHANGED"));
        assertFalse(app.getSharedPreferences("ondevice_web_service", 0).getBoolean("web_enabled", true));
    }

    private boolean webOn() {
        try {
            return admin.getWebStatus().enabled;
        } catch (Exception e) {
            return false;
        }
    }

    /** Mac pairing: a five-minute window; its stop turns pairing off in the agent even with web access on. */
    @Test
    public void macPairingWindowStops() throws Exception {
        admin.setWebEnabled(true);
        admin.request("{\"op\":\"pairing.toggle\",\"on\":true}");
        app.getSharedPreferences("ondevice_web_service", 0).edit().putBoolean("mac_pairing_enabled", true).commit();
        MacPairingForegroundService service = start(MacPairingForegroundService.class, "MAC_PAIRING_START", 1).get();
        assertEquals(MacPairingForegroundService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("mac_link", shadowOf(service).getLastForegroundNotification().getChannelId());
        ShadowAlarmManager.ScheduledAlarm window = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(ACTION + "MAC_PAIRING_STOP", shadowOf(window.operation).getSavedIntent().getAction());

        service.onStartCommand(shadowOf(window.operation).getSavedIntent(), 0, 2);
        await("stopped", () -> shadowOf(service).isStoppedBySelf());
        assertFalse(AgentAdminClient.parseStatus(admin.request("{\"op\":\"web.status\"}")).macEnabled);
        assertFalse(app.getSharedPreferences("ondevice_web_service", 0).getBoolean("mac_pairing_enabled", true));
        assertTrue(sent(ACTION + "WEB_STATE_CHANGED"));
    }

    /** Mac link: started, the agent's link is on; at the deadline with no Mac it is closed and the service ends. */
    @Test
    public void macLinkClosesAtItsDeadline() throws Exception {
        MacLinkForegroundService service = start(MacLinkForegroundService.class, "MAC_LINK_START", 1).get();
        assertEquals(1464156675, shadowOf(service).getLastForegroundNotificationId());
        await("link on", () -> admin.setMacLink(null).active);
        Intent deadline = new Intent(app, MacLinkForegroundService.class).setAction(ACTION + "MAC_LINK_DEADLINE")
                .putExtra("com.mirotra.andfiles.helper.extra.MAC_LINK_DEADLINE", service.deadline + 1);
        service.onStartCommand(deadline, 0, 2); // a stale alarm
        deadline.putExtra("com.mirotra.andfiles.helper.extra.MAC_LINK_DEADLINE", service.deadline);
        Thread.sleep(300);
        assertTrue(admin.setMacLink(null).active);
        service.onStartCommand(deadline, 0, 3);
        await("stopped", () -> shadowOf(service).isStoppedBySelf());
        assertFalse(admin.setMacLink(null).active);
    }
}
