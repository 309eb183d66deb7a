package app.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;

import agent.admin.SyncProtocol;
import agent.restart.AgentRestarter;
import app.dradenex.ApkPathResolver;
import app.mirror.AttestationKey;
import app.mirror.ShellContext;
import app.task.MultiTaskDispatcher;
import com.mirotra.andfiles.helper.DeviceAgentMain;

/**
 * The agent's RTC peer as a client meets it: the offer over "rtc-signal:" (which stops at
 * WebRTC's native library here), and an "amdp" data channel carrying the agent protocol through
 * the agent's RTC handler (AttestationKey → startRtcConnection). The channel is a DataChannel
 * whose native calls are replaced by a queue: what the agent sends, and what the client delivers
 * through the channel's observer.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerEndpointTest {
    private static final String CLIENT = "mac-1";
    private static final String TOKEN = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    private static final String BLE = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";

    private DeviceAgentMain agent;

    @Before
    public void startAgent() throws Exception {
        File dir = Files.createTempDirectory("agent").toFile();
        DeviceAgentMain.agentDir = dir;
        ShellContext.instance = new ShellContext(RuntimeEnvironment.getApplication());
        Files.write(new File(dir, "pending_credential.json").toPath(), ("{\"version\":1,\"transactionId\":\"" + UUID.randomUUID() + "\","
                + "\"clientId\":\"" + CLIENT + "\",\"token\":\"" + TOKEN + "\",\"bleSecret\":\"" + BLE
                + "\",\"expiresAt\":" + (System.currentTimeMillis() + 600_000) + "}").getBytes(StandardCharsets.UTF_8));
        agent = new DeviceAgentMain();
        agent.start(0);
    }

    @After
    public void stopAgent() {
        agent.stop();
    }

    /** An authenticated client offers over rtc-signal:; the answer stops at WebRTC's native init. */
    @Test
    public void offerOverRtcSignalReachesTheNativeCall() throws Exception {
        try (SSLSocket s = connect(agent.identity.port)) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Map<String, Object> greeting = login(in, out);
            assertTrue(greeting.get("caps").toString().contains("rtc-amdp"));
            send(out, "rtc-signal:");
            assertEquals("OKAY", status(in));
            send(out, "{\"t\":\"offer\",\"sdp\":\"v=0\\r\\n\"}");
            assertEquals("rtc-unavailable", json(in).get("error"));
        }
        assertNull(WebRtcFactory.factory);
    }

    /** One amdp channel logs in and asks agent:status; another pairs with a ticket. */
    @Test
    public void amdpChannelsCarryTheAgentProtocolAndPairing() throws Exception {
        CallbackOptions[] rtc = new CallbackOptions[1];
        rtc[0] = new CallbackOptions(new AttestationKey(agent, agent.identity,
                new MultiTaskDispatcher(agent, agent.identity.identityFp), new AgentRestarter(agent), rtc, 1));
        Channel login = new Channel();
        AgentLifecycle conn = new AgentLifecycle(null, login, "peer-1", 524288);
        assertTrue(((AttestationKey) rtc[0].owner).accept(conn, null));
        InputStream in = login.client();
        OutputStream out = login.client(conn);
        login(in, out);
        send(out, "agent:status");
        assertEquals("OKAY", status(in));
        assertEquals(agent.identity.identityFp, json(in).get("identityFp"));

        Channel pairing = new Channel();
        AgentLifecycle pairConn = new AgentLifecycle(null, pairing, "peer-1", 524288);
        assertTrue(((AttestationKey) rtc[0].owner).accept(pairConn, null));
        send(pairing.client(pairConn), "pair:{\"v\":1,\"client\":\"mac-2\",\"name\":\"Mac\",\"ticket\":\""
                + ApkPathResolver.encodeTicket(agent.pairing.sign(System.currentTimeMillis())) + "\"}");
        assertEquals("approved", json(pairing.client()).get("status"));
    }

    /** Writes wait above the high mark until the level falls to a quarter, keep their order, and end on close. */
    @Test
    public void channelWritesFollowTheBufferWindow() throws Exception {
        Channel channel = new Channel();
        AgentLifecycle conn = new AgentLifecycle(null, channel, "peer-1", 65536);
        channel.buffered = 65536;
        conn.sendFrame(new byte[] {0});
        assertFalse(conn.window.open);
        byte[] big = new byte[40_000];
        big[16384] = 1;
        big[32768] = 2;
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch next = new CountDownLatch(1);
        Thread writer = new Thread(() -> {
            try {
                conn.output.write(big);
                next.await();
                conn.output.write(new byte[1]);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        writer.start();
        channel.sent.take();
        channel.buffered = 20_000;
        conn.onBufferedAmountChange(65536);
        assertNull("still above a quarter", channel.sent.poll(200, TimeUnit.MILLISECONDS));
        channel.buffered = 16_384;
        conn.onBufferedAmountChange(20_000);
        assertEquals(16384, channel.sent.take().length);
        assertEquals(1, channel.sent.take()[0]);
        assertEquals(2, channel.sent.take()[0]);
        // Over the mark again: the next write waits, and closing the channel ends it with an error.
        channel.buffered = 70_000;
        conn.onBufferedAmountChange(16_384);
        next.countDown();
        assertNull("waits above the high mark", channel.sent.poll(200, TimeUnit.MILLISECONDS));
        conn.close();
        writer.join(5000);
        assertTrue(failure.get() instanceof IOException);
        assertEquals(-1, conn.input.read());
        // A level given as a delta never goes below empty.
        BufferWindow window = new BufferWindow(100);
        window.addPending(-50);
        assertEquals(0, window.pending);
    }

    private Map<String, Object> login(InputStream in, OutputStream out) throws IOException {
        send(out, "auth:{\"v\":1,\"client\":\"" + CLIENT + "\",\"token\":\"" + TOKEN + "\",\"name\":\"Mac\"}");
        assertEquals("OKAY", status(in));
        Map<String, Object> reply = json(in);
        Object tx = reply.get("transactionId");
        if (tx == null) return reply;
        send(out, "{\"credentialAction\":\"macCommitted\",\"transactionId\":\"" + tx + "\"}");
        assertEquals("transactionComplete", json(in).get("credentialStage"));
        assertEquals("OKAY", status(in));
        return json(in);
    }

    /** A data channel without its native side: sends are queued for the client to read. */
    static final class Channel extends DataChannel {
        final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        volatile long buffered;

        Channel() {
            super(1L);
        }

        @Override public String label() { return "amdp"; }
        @Override public State state() { return State.OPEN; }
        @Override public long bufferedAmount() { return buffered; }
        @Override public void registerObserver(Observer observer) { }
        @Override public void unregisterObserver() { }
        @Override public void close() { }
        @Override public void dispose() { }

        @Override
        public boolean send(Buffer buffer) {
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            sent.add(bytes);
            return true;
        }

        /** The client's reading side: the agent's messages as one stream. */
        InputStream client() {
            return new InputStream() {
                ByteArrayInputStream current = new ByteArrayInputStream(new byte[0]);

                @Override
                public int read() throws IOException {
                    while (current.available() == 0) {
                        try {
                            byte[] next = sent.poll(10, TimeUnit.SECONDS);
                            if (next == null) throw new IOException("no reply");
                            current = new ByteArrayInputStream(next);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    return current.read();
                }
            };
        }

        /** The client's writing side: each flush is one message delivered to the agent. */
        OutputStream client(AgentLifecycle conn) {
            return new ByteArrayOutputStream() {
                @Override
                public void flush() {
                    conn.onMessage(new Buffer(ByteBuffer.wrap(toByteArray()), true));
                    reset();
                }
            };
        }
    }

    private static SSLSocket connect(int port) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port);
        s.setSoTimeout(10_000);
        return s;
    }

    private static void send(OutputStream out, String text) throws IOException {
        SyncProtocol.writeHexString(out, text);
        out.flush();
    }

    private static String status(InputStream in) throws IOException {
        byte[] word = new byte[4];
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) fail("connection closed");
            word[i] = (byte) b;
        }
        return new String(word, StandardCharsets.US_ASCII);
    }

    private static Map<String, Object> json(InputStream in) throws IOException {
        return SyncProtocol.parseJsonObject(SyncProtocol.readHexPrefixedString(in));
    }
}
