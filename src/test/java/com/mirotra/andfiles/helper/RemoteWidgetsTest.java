package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import agent.admin.SyncProtocol;
import app.dradenex.ApkPathResolver;
import app.task.AgentAdminClient;
import com.mirotra.andfiles.helper.ondevice.WebServiceForegroundService;
import com.mirotra.andfiles.helper.ondevice.WebServiceWidgetProvider;
import com.mirotra.andfiles.helper.widget.WidgetPickerActivity;
import dradenex.Dradenex;
import dravetix.widget.ApiKey;
import dravetix.widget.WidgetHostManager;
import dravetix.widget.WidgetRecord;

/** The phone's widgets of a browser, hosted by the app and streamed to the agent's widget bridge. */
@RunWith(RobolectricTestRunner.class)
public class RemoteWidgetsTest {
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
        WidgetHostManager.shutdown();
        agent.stop();
        tables.interrupt();
        Dradenex.procNet = "/proc/net";
    }

    /** A browser's widget-sync reaches the app over the widget stream; the app answers the host's widgets in widget-state. */
    @Test
    public void browserSyncsItsWidgets() throws Exception {
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WebServiceWidgetProvider.class, R.layout.widget_display_power);
        ApiKey store = ApiKey.of(app);
        store.records.put(widgetId, new WidgetRecord(widgetId, "web-1", "com.mirotra.andfiles.helper/.ondevice.WebServiceWidgetProvider", 1L));
        store.save();
        // Web access starts the widget host and its stream to the agent.
        Robolectric.buildService(WebServiceForegroundService.class,
                new Intent(app, WebServiceForegroundService.class).setAction("com.mirotra.andfiles.helper.action.WEB_FGS_START"))
                .create().startCommand(0, 1);
        AgentAdminClient admin = new AgentAdminClient();
        int port = admin.setWebEnabled(true).port;
        String code = ApkPathResolver.encodeCode(128, ApkPathResolver.decodeTicket(admin.signTicket().ticket)).display;
        WebAccessTest.Ws ws = WebAccessTest.Ws.open(port, "https://app.site.example", "127.0.0.1");
        ws.sendText("{\"t\":\"attach\",\"proto\":2,\"clientId\":\"web-1\",\"name\":\"Firefox\",\"code\":\"" + code + "\"}");
        assertEquals("attached", SyncProtocol.parseJsonObject(ws.readText()).get("t"));

        CompletableFuture<Map<String, Object>> state = CompletableFuture.supplyAsync(() -> {
            try {
                send(ws, "{\"c\":\"widget-sync\",\"widgets\":[{\"id\":" + widgetId + ",\"cw\":2,\"ch\":1}]}");
                while (true) {
                    byte[] frame = ws.next();
                    if (ws.opcode != 2 || frame.length < 2 || frame[0] != 4) continue;
                    Map<String, Object> message = SyncProtocol.parseJsonObject(new String(frame, 2, frame.length - 2, StandardCharsets.UTF_8));
                    if ("widget-state".equals(message.get("c"))) return message;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        for (long end = System.currentTimeMillis() + 8000; !state.isDone() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<?> widgets = (List<?>) state.get(1, TimeUnit.SECONDS).get("widgets");
        assertEquals(1, widgets.size());
        Map<?, ?> widget = (Map<?, ?>) widgets.get(0);
        assertEquals((long) widgetId, ((Number) widget.get("id")).longValue());
        assertEquals(2L, ((Number) widget.get("cw")).longValue());
        // Robolectric keeps no provider info for the bound id, so the label is the recorded provider's.
        assertEquals("WebServiceWidgetProvider", widget.get("label"));
    }

    /** The picker, opened for a browser, lists the phone's widget providers; a tap binds one and records it for that browser. */
    @Test
    public void pickerAddsAWidget() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WebServiceWidgetProvider.class);
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = app.getPackageName();
        info.providerInfo.name = WebServiceWidgetProvider.class.getName();
        info.providerInfo.applicationInfo = app.getApplicationInfo();
        info.providerInfo.nonLocalizedLabel = "Web switch";
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.addInstalledProvider(info);
        widgets.setAllowedToBindAppWidgets(true);
        WidgetPickerActivity picker = Robolectric.buildActivity(WidgetPickerActivity.class,
                new Intent(app, WidgetPickerActivity.class).putExtra("host", "web-2")).setup().get();
        ListView list = null;
        for (long end = System.currentTimeMillis() + 5000; (list == null || list.getAdapter() == null) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            list = findList(picker.getWindow().getDecorView());
        }
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertTrue(picker.isFinishing());
        assertEquals(1, ApiKey.of(app).recordsFor("web-2").size());
        assertEquals(info.provider.flattenToShortString(), ApiKey.of(app).recordsFor("web-2").get(0).provider);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A browser's command: a masked binary frame on channel 4, type 1. */
    private static void send(WebAccessTest.Ws ws, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[body.length + 2];
        data[0] = 4;
        data[1] = 1;
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] mask = {5, 6, 7, 8};
        ws.out.write(0x82);
        ws.out.write(0x80 | 126);
        ws.out.write(data.length >> 8);
        ws.out.write(data.length & 0xff);
        ws.out.write(mask);
        for (int i = 0; i < data.length; i++) ws.out.write(data[i] ^ mask[i & 3]);
        ws.out.flush();
    }
}
