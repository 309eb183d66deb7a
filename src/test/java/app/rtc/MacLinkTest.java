package app.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import agent.admin.ByteReader;
import agent.admin.SyncProtocol;
import app.mirror.ShellContext;
import app.dradenex.ApkPathResolver;
import app.task.AgentAdminClient;
import com.mirotra.andfiles.helper.DeviceAgentMain;
import com.mirotra.andfiles.helper.WebAccessTest;
import dradenex.Dradenex;
import http.HttpClient;
import signal.SignalingStandIn;

/**
 * The agent's signaling rooms on the signaling stand-in. The Mac link: the app switches it on
 * (mac.link), the agent joins one room per paired Mac, and a Mac's offer in its room reaches the
 * agent's answer, which stops at WebRTC's native library (not loadable in this JVM). The web
 * gateway's RTC sidecar: with web access on, a panel holding a connect code (rtc.code) reaches
 * the device's room the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class MacLinkTest {
    private static final byte[] SECRET = new byte[32];
    private static final byte[] SECRET2 = new byte[32];
    private final Application app = RuntimeEnvironment.getApplication();
    private final AgentAdminClient admin = new AgentAdminClient();
    private SignalingStandIn signal;
    private DeviceAgentMain agent;
    private Thread tables;
    private String signalUrl;

    @Before
    public void start() throws Exception {
        Arrays.fill(SECRET, (byte) 7);
        Arrays.fill(SECRET2, (byte) 9);
        signal = new SignalingStandIn();
        signalUrl = System.getProperty("dravetix.signal.url");
        System.setProperty("dravetix.signal.url", signal.url());
        File dir = Files.createTempDirectory("agent").toFile();
        Files.write(new File(dir, "clients.json").toPath(), ("[" + client("mac-1", SECRET, 2) + ","
                + client("mac-2", SECRET2, 1) + "]").getBytes(StandardCharsets.UTF_8));
        DeviceAgentMain.agentDir = dir;
        ShellContext.instance = new ShellContext(app);
        agent = new DeviceAgentMain();
        agent.start(0);
        tables = WebAccessTest.runAsApp(agent);
    }

    private static String client(String id, byte[] secret, long seenAt) {
        return "{\"id\":\"" + id + "\",\"name\":\"Mac\",\"tokenSha256\":\"" + "0".repeat(64) + "\",\"addedAt\":1,"
                + "\"lastSeenAt\":" + seenAt + ",\"addedVia\":\"pairing\",\"revoked\":false,\"bleSecret\":\""
                + Base64.getEncoder().encodeToString(secret) + "\"}";
    }

    @After
    public void stop() throws Exception {
        System.setProperty("dravetix.signal.url", signalUrl);
        agent.stop();
        tables.interrupt();
        Dradenex.procNet = "/proc/net";
        signal.close();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, done.getAsBoolean());
    }

    /** A room id as a peer derives it: HKDF-SHA256 (zero salt) over the secret, 16 bytes, hex. */
    private static String peerRoomId(String label, byte[] secret) {
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(secret, null, ("dravetix-cloud-room-v1" + label).getBytes(StandardCharsets.UTF_8)));
        byte[] id = new byte[16];
        hkdf.generateBytes(id, 0, id.length);
        return RtcCrypto.toHex(id);
    }

    private static Map<String, Object> next(SignalSocket sock) throws Exception {
        ByteReader frame = sock.receive();
        return SyncProtocol.parseJsonObject(new String(frame.data, StandardCharsets.UTF_8));
    }

    /** mac.link on: the Mac's room (HKDF of its bleSecret and id, as the Mac derives it) has the device; its offer claims the link. */
    @Test
    public void aMacsOfferInItsRoomReachesTheAgent() throws Exception {
        assertTrue(admin.setMacLink(true).active);
        String room = peerRoomId("mac-1", SECRET);
        await("device in the room", () -> signal.roles(room).contains("device"));

        SignalSocket mac = HttpClient.openWebSocket(signal.url(), null);
        mac.send("{\"t\":\"hello\",\"room\":\"" + room + "\",\"role\":\"mac\",\"v\":1}");
        mac.send("{\"t\":\"offer\",\"sdp\":\"v=0\\r\\no=- 1 1 IN IP4 127.0.0.1\\r\\ns=-\\r\\nt=0 0\\r\\n\"}");
        // The agent claims the hub, tells the app, and builds its answer up to WebRTC's native
        // library; without it the offer is declined.
        Map<String, Object> reply = next(mac);
        assertEquals("bye", reply.get("t"));
        assertEquals("declined", reply.get("reason"));
        await("MAC_LINK_CHANGED", () -> Shadows.shadowOf(app).getBroadcastIntents().stream()
                .map(Intent::getAction).anyMatch("com.mirotra.andfiles.helper.action.MAC_LINK_CHANGED"::equals));
        mac.close();
    }

    /** One room holds the claim; the deadline's current timer closes every room and the link, a stale one nothing. */
    @Test
    public void oneRoomHoldsTheClaimAndTheDeadlineClosesTheLink() throws Exception {
        assertTrue(admin.setMacLink(true).active);
        MacLinkHub hub = agent.macLink.hub;
        RoomLink first;
        RoomLink second;
        Object token = new Object();
        synchronized (hub.lock) {
            assertEquals(2, hub.rooms.size());
            first = hub.rooms.get(0);
            second = hub.rooms.get(1);
            hub.claimedRoom = first;
            hub.retryToken = token;
        }
        assertEquals("rtc-cloud:mac-1", first.label);
        assertNull(second.negotiate(second.signaling, "v=0"));
        assertNull(second.activeClaim);
        assertTrue(admin.setMacLink(null).deviceConnected);

        hub.closeRoomsAfterDeadline(new Object());
        assertEquals(2, hub.rooms.size());
        hub.closeRoomsAfterDeadline(token);
        assertTrue(hub.rooms.isEmpty());
        assertFalse(admin.setMacLink(null).active);
        await("rooms left", () -> signal.roles(first.roomId).isEmpty()
                && signal.roles(second.roomId).isEmpty());
    }

    /** A room the server takes away (close 4410, another device) is joined again after the last one closed. */
    @Test
    public void roomsAreJoinedAgainAfterTheServerClosedThem() throws Exception {
        Files.write(new File(DeviceAgentMain.agentDir, "clients.json").toPath(),
                ("[" + client("mac-1", SECRET, 2) + "]").getBytes(StandardCharsets.UTF_8));
        synchronized (agent.keyStore.lock) {
            agent.keyStore.loadClients();
        }
        assertTrue(admin.setMacLink(true).active);
        String room = MacLinkHub.deriveRoomId("mac-1", SECRET);
        await("device in the room", () -> signal.roles(room).contains("device"));

        SignalSocket other = HttpClient.openWebSocket(signal.url(), null);
        other.send("{\"t\":\"hello\",\"room\":\"" + room + "\",\"role\":\"device\",\"v\":1}");
        await("hub emptied", () -> agent.macLink.hub.rooms.isEmpty());
        ByteReader replaced;
        do {
            replaced = other.receive();
        } while (replaced != null && replaced.position != 8);
        // The agent's device came back and replaced this one (close code 4410).
        assertEquals(4410, ((replaced.data[0] & 0xff) << 8) | (replaced.data[1] & 0xff));
        assertTrue(signal.roles(room).contains("device"));
        other.close();
    }

    /** Web access on: the sidecar's room takes a connect code's alias, and a panel's offer there reaches it. */
    @Test
    public void aPanelWithTheConnectCodeReachesTheSidecar() throws Exception {
        assertTrue(admin.setWebEnabled(true).enabled);
        String code = ApkPathResolver.encodeCode(128, ApkPathResolver.parseTicket(admin.signTicket().ticket)).compact;
        String room = peerRoomId("dravetix-rtc-room-v1", RtcCrypto.codeKeyBytes(code));
        await("device room joined", () -> admin.checkRtcCode(code) && signal.roles(room).contains("device"));

        SignalSocket panel = HttpClient.openWebSocket(signal.url(), null);
        panel.send("{\"t\":\"hello\",\"room\":\"" + room + "\",\"role\":\"panel\",\"v\":1}");
        panel.send("{\"t\":\"offer\",\"sdp\":\"v=0\\r\\n\"}");
        Map<String, Object> reply = next(panel);
        assertEquals("bye", reply.get("t"));
        assertEquals("declined", reply.get("reason"));
        panel.close();
    }
}
