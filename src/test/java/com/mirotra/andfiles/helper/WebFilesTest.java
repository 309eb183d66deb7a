package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import agent.admin.SyncProtocol;
import app.dradenex.ApkPathResolver;
import app.dradenex.DradeNex;

/**
 * The web file manager: a paired browser lists, changes and is refused folders on /ws; the agent
 * reaches the app's HelperFilesProvider as a shell process does, through the activity manager's
 * getContentProviderExternal (played here by the shadow below, which hands out the provider the
 * app's manifest declares).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebFilesTest.ShadowProviderActivityManager.class)
public class WebFilesTest {
    private DeviceAgentMain agent;
    private File root;
    private Socket ws;
    private DataInputStream in;
    private Map<String, Object> offer;

    /** ShadowShellActivityManager, plus the external provider lookup of the activity manager. */
    @Implements(ActivityManager.class)
    public static class ShadowProviderActivityManager extends ShadowShellActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            IActivityManager shell = ShadowShellActivityManager.getService();
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                        if (!method.getName().equals("getContentProviderExternal")) return method.invoke(shell, args);
                        ContentProviderHolder holder = new ContentProviderHolder(new ProviderInfo());
                        holder.provider = RuntimeEnvironment.getApplication().getContentResolver()
                                .acquireContentProviderClient((String) args[0]).getLocalContentProvider().getIContentProvider();
                        return holder;
                    });
        }
    }

    @Before
    public void pairBrowser() throws Exception {
        agent = WebAccessTest.startAgentOnLoopback();
        int port = agent.web.configureWebService(true).frameRate;
        String code = ApkPathResolver.encodeCode(128, agent.web.pool.issueTicket(System.currentTimeMillis())).display;
        ws = new Socket(InetAddress.getByName("127.0.0.1"), port);
        ws.setSoTimeout(10000);
        in = new DataInputStream(ws.getInputStream());
        ws.getOutputStream().write(("GET /ws HTTP/1.1\r\nHost: x\r\nOrigin: https://app.site.example\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.readUnsignedByte());
        send(0x81, ("{\"t\":\"attach\",\"proto\":2,\"clientId\":\"web-1\",\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(next(), StandardCharsets.UTF_8).contains("\"attached\""));
        root = Environment.getExternalStorageDirectory().getCanonicalFile();
    }

    @After
    public void stopAgent() throws IOException {
        ws.close();
        agent.stop();
        DradeNex.INSTANCE.cachedRoot = null; // the next test's sdcard is another temporary folder
    }

    /** The file manager lists a folder's entries (sizes, kinds, MIME types) under the sdcard root. */
    @Test
    public void browserListsFolder() throws Exception {
        File docs = new File(root, "Docs");
        assertTrue(new File(docs, "sub").mkdirs());
        Files.write(new File(docs, "a.txt").toPath(), "hi".getBytes(StandardCharsets.UTF_8));
        assertEquals(root.getPath(), command("{\"c\":\"fs-roots\",\"reqId\":\"r0\"}").get("sdcard"));
        Map<String, Object> list = command("{\"c\":\"fs-list\",\"reqId\":\"r1\",\"path\":" + SyncProtocol.quoteJson(docs.getPath()) + "}");
        assertEquals(null, list.get("err"));
        List<?> entries = (List<?>) list.get("entries");
        assertEquals(2, entries.size());
        for (Object e : entries) {
            Map<?, ?> entry = (Map<?, ?>) e;
            if (entry.get("name").equals("a.txt")) {
                assertEquals(false, entry.get("isDir"));
                assertEquals(2L, ((Number) entry.get("size")).longValue());
                assertEquals("text/plain", entry.get("mime"));
            } else {
                assertEquals("sub", entry.get("name"));
                assertEquals(true, entry.get("isDir"));
            }
        }
    }

    /**
     * A download reads the file through the provider (openFile) into a copy offered as a one-shot
     * /dl/ link. (Robolectric's ParcelFileDescriptor needs --add-opens java.base/java.io.)
     */
    @Test
    public void browserDownloadsFile() throws Exception {
        File docs = new File(root, "Docs");
        assertTrue(docs.mkdirs());
        Files.write(new File(docs, "a.txt").toPath(), "hi".getBytes(StandardCharsets.UTF_8));
        assertEquals(true, command("{\"c\":\"fs-download\",\"reqId\":\"g\",\"path\":" + SyncProtocol.quoteJson(docs + "/a.txt") + "}").get("ok"));
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), ws.getPort())) {
            s.getOutputStream().write(("GET /dl/" + offer.get("token") + " HTTP/1.1\r\nHost: x\r\nOrigin: https://app.site.example\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            String response = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(response, response.startsWith("HTTP/1.1 200") && response.endsWith("\r\n\r\nhi"));
        }
        assertTrue(new File(docs, "a.txt").isFile());
    }

    /** A missing folder is enoent; a path that leaves the root (".." or a symlink out) is refused. */
    @Test
    public void missingAndEscapingPathsAreRefused() throws Exception {
        assertEquals("enoent", list(new File(root, "nothing").getPath()).get("err"));
        File out = Files.createTempDirectory("outside").toFile();
        Files.createSymbolicLink(new File(root, "link").toPath(), out.toPath());
        assertEquals("eacces", list(root.getPath() + "/link").get("err"));
        assertEquals("eacces", list(root.getPath() + "/link/..").get("err"));
    }

    /** mkdir, rename, move and delete change the folder through the provider; the root cannot be deleted. */
    @Test
    public void browserChangesFiles() throws Exception {
        String r = SyncProtocol.quoteJson(root.getPath());
        assertEquals(true, command("{\"c\":\"fs-mkdir\",\"reqId\":\"m\",\"path\":" + r + ",\"name\":\"A\"}").get("ok"));
        assertEquals("eexist", command("{\"c\":\"fs-mkdir\",\"reqId\":\"m2\",\"path\":" + r + ",\"name\":\"A\"}").get("err"));
        assertTrue(new File(root, "B").mkdir());
        assertEquals(true, command("{\"c\":\"fs-rename\",\"reqId\":\"n\",\"path\":" + SyncProtocol.quoteJson(root + "/A") + ",\"name\":\"C\"}").get("ok"));
        assertEquals(true, command("{\"c\":\"fs-move\",\"reqId\":\"v\",\"paths\":[" + SyncProtocol.quoteJson(root + "/C")
                + "],\"to\":" + SyncProtocol.quoteJson(root + "/B") + "}").get("ok"));
        assertTrue(new File(root, "B/C").isDirectory());
        assertEquals(true, command("{\"c\":\"fs-delete\",\"reqId\":\"d\",\"paths\":[" + SyncProtocol.quoteJson(root + "/B") + "]}").get("ok"));
        assertFalse(new File(root, "B").exists());
        assertEquals("eacces", command("{\"c\":\"fs-delete\",\"reqId\":\"d2\",\"paths\":[" + r + "]}").get("err"));
        assertTrue(root.isDirectory());
    }

    private Map<String, Object> list(String path) throws IOException {
        return command("{\"c\":\"fs-list\",\"reqId\":\"l\",\"path\":" + SyncProtocol.quoteJson(path) + "}");
    }

    /**
     * The app list comes from a LaunchableAppsMain child under app_process, which is not here:
     * the failed spawn is answered with an empty list; a malformed icon request is refused. A window
     * (a MirrorServerMain child) fails to start the same way, and its slot is freed.
     */
    @Test
    public void childrenWithoutAppProcess() throws Exception {
        assertEquals(List.of(), command("{\"c\":\"app-list\"}").get("apps"));
        assertEquals("einval", command("{\"c\":\"app-icons\",\"items\":7}").get("error"));
        for (String id : new String[] {"s1-1", "s1-2"}) {
            Map<String, Object> state = command("{\"c\":\"open-window\",\"pkg\":\"com.example\",\"w\":800,\"h\":600}",
                    "window-state");
            assertEquals(id, state.get("sessionId"));
            assertEquals("failed", state.get("state"));
        }
    }

    /** Sends a command envelope (channel 4, type 1) and returns the reply with its reqId (or without one, its command's). */
    private Map<String, Object> command(String json) throws IOException {
        return command(json, null);
    }

    private Map<String, Object> command(String json, String replyCommand) throws IOException {
        Map<String, Object> sent = SyncProtocol.parseJsonObject(json);
        String reqId = (String) sent.get("reqId");
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] envelope = new byte[body.length + 2];
        envelope[0] = 4;
        envelope[1] = 1;
        System.arraycopy(body, 0, envelope, 2, body.length);
        send(0x82, envelope);
        while (true) {
            byte[] frame = next();
            Map<String, Object> reply = SyncProtocol.parseJsonObject(new String(frame, 2, frame.length - 2, StandardCharsets.UTF_8));
            if (replyCommand != null) {
                if (replyCommand.equals(reply.get("c"))) return reply;
            } else if (reqId != null ? reqId.equals(reply.get("reqId"))
                    : reply.get("c").equals(sent.get("c")) || reply.get("c").equals("error")) return reply;
            if ("file-token".equals(reply.get("c"))) offer = reply;
        }
    }

    /** One masked frame, as a browser sends it. */
    private void send(int opcode, byte[] data) throws IOException {
        OutputStream out = ws.getOutputStream();
        out.write(opcode);
        if (data.length < 126) {
            out.write(0x80 | data.length);
        } else {
            out.write(0x80 | 126);
            out.write(data.length >> 8);
            out.write(data.length & 0xff);
        }
        byte[] mask = {1, 2, 3, 4};
        out.write(mask);
        for (int i = 0; i < data.length; i++) out.write(data[i] ^ mask[i & 3]);
        out.flush();
    }

    private byte[] next() throws IOException {
        in.readUnsignedByte();
        int length = in.readUnsignedByte() & 0x7f;
        if (length == 126) length = in.readUnsignedShort();
        else if (length == 127) length = (int) in.readLong();
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }
}
