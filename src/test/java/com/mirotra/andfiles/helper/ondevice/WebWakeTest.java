package com.mirotra.andfiles.helper.ondevice;

import static com.mirotra.andfiles.helper.ondevice.ForegroundServicesTest.ACTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agent.admin.WakeTokens;
import app.task.AgentAdminClient;
import com.mirotra.andfiles.helper.DeviceAgentMain;
import com.mirotra.andfiles.helper.WebAccessTest;
import dradenex.Dradenex;
import relay.RelayStandIn;

/** A push wakes web access or the Mac link; a new push token is registered with the relay and its wake id reaches the agent. */
@RunWith(RobolectricTestRunner.class)
public class WebWakeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceAgentMain agent;
    private Thread tables;
    private RelayStandIn relay;
    private WebWakeMessagingService service;

    @Before
    public void start() throws Exception {
        agent = WebAccessTest.startAgentOnLoopback();
        tables = WebAccessTest.runAsApp(agent);
        relay = new RelayStandIn();
        System.setProperty("dravetix.relay.base", relay.baseUrl());
        service = Robolectric.buildService(WebWakeMessagingService.class).create().get();
    }

    @After
    public void stop() {
        System.clearProperty("dravetix.relay.base");
        relay.close();
        agent.stop();
        tables.interrupt();
        Dradenex.procNet = "/proc/net";
    }

    private static RemoteMessage wake(String type) {
        return new RemoteMessage.Builder("relay@fcm.googleapis.com").addData("t", type).build();
    }

    /** open_web_service switches the agent's web access on and starts its service; with discovery off a wake does nothing. */
    @Test
    public void wakeOpensWebAccessOrTheMacLink() throws Exception {
        app.getSharedPreferences("ondevice_web_service", 0).edit().putString("discovery_fcm_mode", "off").commit();
        service.onMessageReceived(wake("open_web_service"));
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("ondevice_web_service", 0).edit().putString("discovery_fcm_mode", "on").commit();
        service.onMessageReceived(wake("open_web_service"));
        assertTrue(new AgentAdminClient().getWebStatus().enabled);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "WEB_FGS_START", started.getAction());
        service.onMessageReceived(wake("open_mac_link"));
        assertEquals(ACTION + "MAC_LINK_START", shadowOf(app).getNextStartedService().getAction());
    }

    /** A new token is registered with the relay; the agent gets the relay's wake id. */
    @Test
    public void newTokenRegistersTheWakeId() {
        service.onNewToken("push-token-1");
        String wakeId = relay.wakeIds.get("push-token-1");
        assertTrue(String.valueOf(wakeId), wakeId != null && wakeId.matches("[0-9a-f]{32}"));
        assertEquals(wakeId, WakeTokens.wakeId.value);
        assertEquals(wakeId, app.getSharedPreferences("ondevice_web_service", 0).getString("wake_id", ""));
    }
}
