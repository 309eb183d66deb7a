package com.mirotra.andfiles.helper.ondevice;

import static com.mirotra.andfiles.helper.ondevice.ForegroundServicesTest.ACTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import app.dradenex.ApkPathResolver;
import com.mirotra.andfiles.helper.DeviceAgentMain;
import com.mirotra.andfiles.helper.LauncherActivityDisableReceiver;
import com.mirotra.andfiles.helper.WebAccessTest;
import com.mirotra.andfiles.helper.WebClientConnectedReceiver;
import dradenex.Dradenex;

/** The agent's broadcasts to the app, the USB bootstrap provider, hiding the launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class AgentEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceAgentMain agent;
    private Thread tables;

    @After
    public void stopAgent() {
        WebServiceForegroundService.webActive = false;
        if (agent != null) agent.stop();
        if (tables != null) tables.interrupt();
        Dradenex.procNet = "/proc/net";
    }

    private List<String> sent() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private static void deliver(BroadcastReceiver receiver, Context context, Intent intent, int senderUid) {
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 2, false, false, false,
                null, 0, 0, senderUid, null));
        receiver.onReceive(context, intent);
    }

    /** A web client's arrival reconciles the running web service; a Mac's arrival starts the Mac link. App senders are ignored. */
    @Test
    public void agentBroadcastsReachTheServices() {
        app.getSharedPreferences("ondevice_web_service", 0).edit().putBoolean("web_enabled", true).commit();
        WebServiceForegroundService.webActive = true;
        WebClientConnectedReceiver receiver = new WebClientConnectedReceiver();
        deliver(receiver, app, new Intent(ACTION + "WEB_CLIENT_CONNECTED"), 10200);
        deliver(receiver, app, new Intent(ACTION + "MAC_LINK_CHANGED").putExtra("deviceConnected", true), 10200);
        assertTrue(sent().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        deliver(receiver, app, new Intent(ACTION + "WEB_CLIENT_CONNECTED"), 2000);
        assertEquals(List.of(ACTION + "WEB_FGS_RECONCILE", ACTION + "WEB_STATE_CHANGED"), sent());
        deliver(receiver, app, new Intent(ACTION + "MAC_LINK_CHANGED").putExtra("deviceConnected", true), 0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "MAC_LINK_DEVICE_CONNECTED", started.getAction());
        assertEquals(MacLinkForegroundService.class.getName(), started.getComponent().getClassName());
    }

    /** adb shell's bootstrap call switches web access on and answers its port, a ticket and its code; an app is refused. */
    @Test
    public void usbBootstrapAnswersTheShell() throws Exception {
        agent = WebAccessTest.startAgentOnLoopback();
        tables = WebAccessTest.runAsApp(agent);
        Uri uri = Uri.parse("content://com.mirotra.andfiles.helper.webusb");
        ShadowBinder.setCallingUid(10200);
        try {
            app.getContentResolver().call(uri, "bootstrap", null, null);
            fail("an app may not bootstrap");
        } catch (SecurityException expected) {
        }
        ShadowBinder.setCallingUid(2000);
        Bundle reply = app.getContentResolver().call(uri, "bootstrap", null, null);
        assertEquals(reply.toString(), "ok", reply.getString("status"));
        int port = reply.getInt("webPort");
        assertTrue("port " + port, port >= 13012 && port <= 13021);
        long ticket = ApkPathResolver.decodeTicket(reply.getString("ticket"));
        assertEquals(ticket, ApkPathResolver.decodeCode(reply.getString("code")).ticket);
        assertEquals("unknown_method", app.getContentResolver().call(uri, "other", null, null).getString("errorCode"));
    }

    /** The shell hides the launcher entry with an ordered broadcast and reads the receiver's answer. */
    @Test
    public void launcherEntryHidden() {
        ComponentName main = new ComponentName(app, "com.mirotra.andfiles.helper.DraveTixMainActivity");
        LauncherActivityDisableReceiver receiver = new LauncherActivityDisableReceiver();
        deliver(receiver, app, new Intent(ACTION + "OTHER"), 2000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(main));
        String[] answer = new String[1];
        app.sendOrderedBroadcast(new Intent(ACTION + "DISABLE_LAUNCHER").setPackage(app.getPackageName()), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        answer[0] = getResultCode() == Activity.RESULT_OK ? getResultData() : null;
                    }
                }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dravetix-secondary-launcher-disabled", answer[0]);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(main));
    }
}
