package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agent.admin.SyncProtocol;
import app.dradenex.ApkPathResolver;
import app.mirror.ShellContext;
import app.task.AgentAdminClient;
import app.task.ActivationState;
import dradenex.Dradenex;

/**
 * Starts the device agent on a temporary agentDir; the app's AgentAdminClient drives the
 * loopback admin server, and a browser-like client talks to the web gateway over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAccessTest {
    private static final int APP_UID = 10123;
    private static final String PANEL = "https://app.site.example";

    private DeviceAgentMain agent;
    private Thread tables;

    @Before
    public void startAgent() throws Exception {
        agent = startAgentOnLoopback();
    }

    @After
    public void stopAgent() {
        agent.stop();
        if (tables != null) tables.interrupt();
        Dradenex.procNet = "/proc/net";
    }

    /**
     * The caller check: this JVM runs as a non-app uid, so the real socket table refuses it. On a
     * device the app is an app uid listed by `pm list packages -U`: the test shows the kernel's
     * table with this process's uid as APP_UID and gives the admin server that pm answer.
     */
    private void runAsApp() throws Exception {
        tables = runAsApp(agent);
    }

    /** Starts the device agent on loopback in a fresh agentDir, as each test of the app against it does. */
    public static DeviceAgentMain startAgentOnLoopback() throws Exception {
        DeviceAgentMain.agentDir = Files.createTempDirectory("agent").toFile();
        ShellContext.instance = new ShellContext(RuntimeEnvironment.getApplication());
        DeviceAgentMain agent = new DeviceAgentMain();
        agent.start(0);
        return agent;
    }

    /** What runAsApp does, for other tests of the app against the agent; returns the table writer. */
    public static Thread runAsApp(DeviceAgentMain agent) throws Exception {
        File dir = Files.createTempDirectory("procnet").toFile();
        String self = Files.readAllLines(Paths.get("/proc/self/status")).stream()
                .filter(l -> l.startsWith("Uid:")).findFirst().get().split("\\s+")[1];
        // The tables are rewritten every few ms (whole files, renamed into place); the admin
        // server retries its lookup for 200 ms, so it sees its connection's row.
        Thread tables = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (String name : new String[] {"tcp", "tcp6"}) {
                    try {
                        StringBuilder text = new StringBuilder();
                        for (String line : Files.readAllLines(Paths.get("/proc/net/" + name))) {
                            String[] f = line.trim().split("\\s+");
                            if (f.length > 7 && f[7].equals(self)) f[7] = Integer.toString(APP_UID);
                            text.append(String.join(" ", f)).append('\n');
                        }
                        Path next = dir.toPath().resolve(name + ".new");
                        Files.write(next, text.toString().getBytes(StandardCharsets.US_ASCII));
                        Files.move(next, dir.toPath().resolve(name), StandardCopyOption.ATOMIC_MOVE);
                        Thread.sleep(2);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        tables.setDaemon(true);
        tables.start();
        agent.admin.allowedUids = new int[] {APP_UID};
        Dradenex.procNet = dir.getPath();
        return tables;
    }

    /** The app toggles web access and reads the status; a caller that is not the app is refused. */
    @Test
    public void appTogglesWebAccess() throws Exception {
        AgentAdminClient app = new AgentAdminClient();
        try {
            app.getWebStatus();
            fail("a caller outside the app's uids must be refused");
        } catch (IOException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("forbidden"));
        }
        runAsApp();
        assertFalse(app.getWebStatus().enabled);
        app.setWebEnabled(true);
        ActivationState status = app.getWebStatus();
        assertTrue(status.enabled);
        assertTrue("port " + status.port, status.port >= 13012 && status.port <= 13021);
        assertEquals(128, status.webVersionCode);
        assertEquals(DeviceAgentMain.AGENT_VERSION, status.agentVersionCode);
    }

    /**
     * A browser pairs on /ws with a connect code, gets a token, receives a file as a /dl/
     * link and fetches it once; a revoked token, a wrong origin and a bad code are refused.
     */
    @Test
    public void browserPairsFetchesAndIsRefused() throws Exception {
        runAsApp();
        AgentAdminClient app = new AgentAdminClient();
        int port = app.setWebEnabled(true).port;
        long ticket = ApkPathResolver.decodeTicket(app.signTicket().ticket);
        String code = ApkPathResolver.encodeCode(128, ticket).display;

        Ws ws = Ws.open(port, PANEL, "127.0.0.1");
        ws.sendText("{\"t\":\"attach\",\"proto\":2,\"clientId\":\"web-1\",\"name\":\"Firefox\",\"code\":\"" + code + "\"}");
        Map<String, Object> attached = SyncProtocol.parseJsonObject(ws.readText());
        assertEquals("attached", attached.get("t"));
        String token = (String) attached.get("token");
        assertTrue(app.getWebStatus().connected);

        File file = new File(DeviceAgentMain.agentDir, "dl/share.part");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        assertTrue(agent.web.activeClient.downloads.addFile(file, "notes.txt", "", true));
        byte[] envelope = ws.readFrame(2);
        Map<String, Object> offer = SyncProtocol.parseJsonObject(new String(envelope, 2, envelope.length - 2, StandardCharsets.UTF_8));
        assertEquals("file-token", offer.get("c"));
        String link = "/dl/" + offer.get("token");
        assertTrue(http(port, link, PANEL).startsWith("HTTP/1.1 200"));
        assertTrue(http(port, link, PANEL).startsWith("HTTP/1.1 404"));

        app.request("{\"op\":\"token.revoke\",\"clientId\":\"web-1\"}");
        assertEquals(8, ws.readOpcode());
        Ws again = Ws.open(port, PANEL, "127.0.0.1");
        again.sendText("{\"t\":\"attach\",\"proto\":2,\"clientId\":\"web-1\",\"token\":\"" + token + "\"}");
        assertTrue(again.readText().contains("\"UNAUTHORIZED\""));

        assertTrue(http(port, "/ws", "https://evil.example.com").startsWith("HTTP/1.1 403"));

        String wrong = ApkPathResolver.encodeCode(128, ticket ^ 1).display;
        for (String reason : new String[] {"UNAUTHORIZED", "BUSY"}) {
            Ws bad = Ws.open(port, PANEL, "127.0.0.2");
            bad.sendText("{\"t\":\"attach\",\"proto\":2,\"clientId\":\"web-2\",\"code\":\"" + wrong + "\"}");
            assertTrue(reason, bad.readText().contains("\"" + reason + "\""));
        }
    }

    /** Pairing by approval: a browser with neither code nor token is let in by the user on the phone. */
    @Test
    public void browserApprovedOnThePhone() throws Exception {
        runAsApp();
        int port = new AgentAdminClient().setWebEnabled(true).port;
        Ws ws = Ws.open(port, PANEL, "127.0.0.1");
        ws.sendText("{\"t\":\"attach\",\"proto\":2,\"clientId\":\"web-3\",\"name\":\"Safari\"}");
        NotificationManager shown = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification prompt = null;
        for (long end = System.currentTimeMillis() + 5000; prompt == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle(); // the app receives the agent's request
            for (Notification n : shadowOf(shown).getAllNotifications()) prompt = n;
        }
        assertNotNull(prompt);
        Map<String, Object> pairing = SyncProtocol.parseJsonObject(ws.readText());
        assertEquals("pairing", pairing.get("t"));
        assertTrue(String.valueOf(prompt.extras.getCharSequence(Notification.EXTRA_TEXT)).contains((String) pairing.get("code")));
        prompt.actions[0].actionIntent.send(); // Allow
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> attached = SyncProtocol.parseJsonObject(ws.readText());
        assertEquals("attached", attached.get("t"));
        assertNotNull(attached.get("token"));
    }

    /** A GET (a WebSocket upgrade for /ws) with the given Origin; returns the response head. */
    private static String http(int port, String path, String origin) throws IOException {
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: x\r\nOrigin: " + origin
                    + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** A minimal browser-side WebSocket (masked frames out, plain frames in). */
    static final class Ws {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Ws(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        static Ws open(int port, String origin, String from) throws IOException {
            Socket s = new Socket();
            s.bind(new InetSocketAddress(InetAddress.getByName(from), 0));
            s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 2000);
            s.setSoTimeout(5000);
            s.getOutputStream().write(("GET /ws HTTP/1.1\r\nHost: x\r\nOrigin: " + origin
                    + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            Ws ws = new Ws(s);
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(ws.in.readUnsignedByte());
            assertTrue(head.toString("ISO-8859-1"), head.toString("ISO-8859-1").contains("s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
            return ws;
        }

        void sendText(String text) throws IOException {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            byte[] mask = {1, 2, 3, 4};
            out.write(0x81);
            if (data.length < 126) {
                out.write(0x80 | data.length);
            } else {
                out.write(0x80 | 126);
                out.write(data.length >> 8);
                out.write(data.length & 0xff);
            }
            out.write(mask);
            for (int i = 0; i < data.length; i++) out.write(data[i] ^ mask[i & 3]);
            out.flush();
        }

        int opcode;

        byte[] next() throws IOException {
            opcode = in.readUnsignedByte() & 0x0f;
            int length = in.readUnsignedByte() & 0x7f;
            if (length == 126) length = in.readUnsignedShort();
            else if (length == 127) length = (int) in.readLong();
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        }

        byte[] readFrame(int wanted) throws IOException {
            byte[] data = next();
            assertEquals(wanted, opcode);
            return data;
        }

        String readText() throws IOException {
            return new String(readFrame(1), StandardCharsets.UTF_8);
        }

        int readOpcode() throws IOException {
            next();
            return opcode;
        }
    }
}
