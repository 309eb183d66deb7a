package com.mirotra.andfiles.helper.ondevice;

import static com.mirotra.andfiles.helper.ondevice.ForegroundServicesTest.ACTION;
import static com.mirotra.andfiles.helper.ondevice.ForegroundServicesTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.task.AgentAdminClient;
import com.mirotra.andfiles.helper.DeviceAgentMain;
import com.mirotra.andfiles.helper.R;
import com.mirotra.andfiles.helper.WebAccessTest;
import dradenex.Dradenex;

/** The home-screen web switch, against the real agent on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceAgentMain agent;
    private Thread tables;

    @Before
    public void startAgent() throws Exception {
        agent = WebAccessTest.startAgentOnLoopback();
        tables = WebAccessTest.runAsApp(agent);
    }

    @After
    public void stopAgent() {
        agent.stop();
        tables.interrupt();
        Dradenex.procNet = "/proc/net";
    }

    /** The widget shows the agent's state; its button turns web access on (the copy button shows only then); copy puts the relay link that RTC took. */
    @Test
    public void widgetSwitchesWebAccess() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WebServiceWidgetProvider.class, R.layout.widget_display_power);
        await("off shown", () -> text(widgets, id).equals(app.getString(R.string.widget_status_off)));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.widget_display_power_warn).getVisibility());

        // With web access off, the button's tap sends WIDGET_WEB_ON.
        widgets.getViewFor(id).findViewById(R.id.widget_display_power_button).performClick();
        await("on shown", () -> text(widgets, id).equals(app.getString(R.string.widget_status_on)));
        assertTrue(new AgentAdminClient().getWebStatus().enabled);
        assertEquals(ACTION + "WEB_FGS_START", shadowOf(app).getNextStartedService().getAction());
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_display_power_warn).getVisibility());

        // The link is copied once the agent's RTC sidecar takes the code (rtc.code).
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        app.sendBroadcast(new Intent(app, WebServiceWidgetProvider.Actions.class).setAction(ACTION + "WIDGET_WEB_COPY"));
        await("link copied", () -> clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("https://app.relay.example#"));
    }

    private static String text(ShadowAppWidgetManager widgets, int id) {
        return String.valueOf(((TextView) widgets.getViewFor(id).findViewById(R.id.widget_display_power_text)).getText());
    }
}
