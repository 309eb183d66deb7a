package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import agent.admin.ConnectionHandler;
import agent.admin.SyncProtocol;
import agent.admin.Transport;
import agent.restart.AgentRestarter;
import app.dradenex.ApkPathResolver;
import app.mirror.ConnectionListener;
import app.mirror.ShellContext;
import app.task.MultiTaskDispatcher;

/** Starts the device agent on a temporary agentDir and talks to it as the desktop client does. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAgentMainTest {
    private static final String CLIENT = "mac-1";
    private static final String TOKEN = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    private static final String BLE = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";

    private DeviceAgentMain agent;
    private File dir;
    private X509Certificate seen;

    @Before
    public void startAgent() throws Exception {
        dir = Files.createTempDirectory("agent").toFile();
        DeviceAgentMain.agentDir = dir;
        Context app = RuntimeEnvironment.getApplication();
        ShellContext.instance = new ShellContext(app);
        agent = new DeviceAgentMain();
        agent.start(0);
    }

    @After
    public void stopAgent() {
        agent.stop();
    }

    /** A credential staged over adb is confirmed at login; the session then asks agent:status. */
    @Test
    public void authWithStagedCredentialThenStatus() throws Exception {
        String tx = stage(CLIENT, System.currentTimeMillis() + 600_000);
        try (SSLSocket s = connect(agent.identity.port)) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            send(out, auth(TOKEN));
            assertEquals("OKAY", status(in));
            assertEquals(tx, json(in).get("transactionId"));
            send(out, "{\"credentialAction\":\"macCommitted\",\"transactionId\":\"" + tx + "\"}");
            assertEquals("transactionComplete", json(in).get("credentialStage"));
            assertEquals("OKAY", status(in));
            Map<String, Object> greeting = json(in);
            assertEquals((long) agent.identity.port, greeting.get("port"));
            assertTrue(greeting.get("caps").toString().contains("sync"));
            assertEquals(agent.identity.identityFp, fingerprint(seen));
            send(out, "agent:status");
            assertEquals("OKAY", status(in));
            Map<String, Object> st = json(in);
            assertEquals(agent.identity.identityFp, st.get("identityFp"));
            assertTrue(st.get("clients").toString().contains(CLIENT));
        }
        assertTrue(new File(dir, "clients.json").isFile());

        // sync: pulls a file (adb sync RECV).
        File shared = new File(dir, "shared.txt");
        Files.write(shared.toPath(), "hello sync".getBytes(StandardCharsets.UTF_8));
        try (SSLSocket s = session()) {
            send(s.getOutputStream(), "sync:");
            assertEquals("OKAY", status(s.getInputStream()));
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] path = shared.getPath().getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write("RECV".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[] {(byte) path.length, (byte) (path.length >> 8), 0, 0});
            out.write(path);
            out.flush();
            byte[] id = new byte[8];
            in.readFully(id);
            assertEquals("DATA", new String(id, 0, 4, StandardCharsets.US_ASCII));
            byte[] data = new byte[(id[4] & 0xff) | (id[5] & 0xff) << 8];
            in.readFully(data);
            assertEquals("hello sync", new String(data, StandardCharsets.UTF_8));
        }
        // app-process: only the app's own programs may be started.
        try (SSLSocket s = session()) {
            send(s.getOutputStream(), "app-process:{\"main\":\"com.example.Other\",\"niceName\":\"x\"}");
            assertEquals("FAIL", status(s.getInputStream()));
        }
        // agent:install-apk refuses an APK over 64 MiB before any byte is sent.
        try (SSLSocket s = session()) {
            send(s.getOutputStream(), "agent:install-apk:67108865");
            assertEquals("FAIL", status(s.getInputStream()));
            assertEquals("apk too large", SyncProtocol.readHexPrefixedString(s.getInputStream()));
        }
        // A credential staged just now but past its own expiresAt is refused.
        stage("mac-2", System.currentTimeMillis() - 1);
        try (SSLSocket s = connect(agent.identity.port)) {
            send(s.getOutputStream(), auth(TOKEN).replace(CLIENT, "mac-2"));
            assertEquals("FAIL", status(s.getInputStream()));
        }
    }

    /** Stages a pending credential for the client, as the desktop client does over adb; returns its transaction id. */
    private String stage(String client, long expiresAt) throws IOException {
        String tx = UUID.randomUUID().toString();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "pending_credential.json"))) {
            out.write(("{\"version\":1,\"transactionId\":\"" + tx + "\",\"clientId\":\"" + client + "\",\"token\":\""
                    + TOKEN + "\",\"bleSecret\":\"" + BLE + "\",\"expiresAt\":" + expiresAt + "}").getBytes(StandardCharsets.UTF_8));
        }
        return tx;
    }

    /** A logged-in connection of the client whose credential the first test confirmed. */
    private SSLSocket session() throws Exception {
        SSLSocket s = connect(agent.identity.port);
        send(s.getOutputStream(), auth(TOKEN));
        assertEquals("OKAY", status(s.getInputStream()));
        json(s.getInputStream());
        return s;
    }

    /** A ticket is redeemed once; an expired ticket fails and locks the host out. */
    @Test
    public void pairWithTicketThenAuth() throws Exception {
        long now = System.currentTimeMillis();
        String token;
        try (SSLSocket s = pairingConnection()) {
            send(s.getOutputStream(), pair(ApkPathResolver.encodeTicket(agent.pairing.sign(now))));
            Map<String, Object> reply = json(s.getInputStream());
            token = (String) reply.get("token");
            assertEquals(agent.identity.identityFp, reply.get("identityFp"));
            send(s.getOutputStream(), "{\"credentialAction\":\"macCommitted\",\"transactionId\":\"" + reply.get("transactionId") + "\"}");
            assertEquals("transactionComplete", json(s.getInputStream()).get("credentialStage"));
        }
        try (SSLSocket s = connect(agent.identity.port)) {
            send(s.getOutputStream(), auth(token).replace(TOKEN, token));
            assertEquals("OKAY", status(s.getInputStream()));
        }
        long expired = agent.pairing.sign(now - 300_001L);
        assertEquals("UNAUTHORIZED", pairFailure(ApkPathResolver.encodeTicket(expired)));
        // The failure locks this host out for 2 s: even a fresh ticket is refused.
        assertEquals("UNAUTHORIZED", pairFailure(ApkPathResolver.encodeTicket(agent.pairing.sign(now))));
    }

    /** Faults on the TLS port: pairing is not offered there, a wrong token, lockout, a bad frame. */
    @Test
    public void faultsOnTheTlsPort() throws Exception {
        try (SSLSocket s = connect(agent.identity.port)) {
            send(s.getOutputStream(), pair("11111111"));
            assertEquals("FAIL", status(s.getInputStream()));
            assertEquals("unsupported service", SyncProtocol.readHexPrefixedString(s.getInputStream()));
        }
        try (SSLSocket s = connect(agent.identity.port)) {
            send(s.getOutputStream(), auth(TOKEN));
            assertEquals("FAIL", status(s.getInputStream()));
            assertEquals("UNAUTHORIZED", SyncProtocol.readHexPrefixedString(s.getInputStream()));
        }
        try (SSLSocket s = connect(agent.identity.port)) {
            assertEquals("FAIL", status(s.getInputStream()));
            assertEquals("BUSY", SyncProtocol.readHexPrefixedString(s.getInputStream()));
        }
        Thread.sleep(1100);
        try (SSLSocket s = connect(agent.identity.port)) {
            s.getOutputStream().write("zzzzauth:{}".getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().flush();
            assertEquals(-1, s.getInputStream().read());
        }
    }

    /** Once started, the agent tells the app it is ready (the app's receivers wait for it). */
    @Test
    public void startupBroadcastsAgentReadyToTheApp() {
        boolean ready = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            ready |= AgentReadySignal.ACTION.equals(sent.getAction()) && "com.mirotra.andfiles.helper".equals(sent.getPackage());
        }
        assertTrue(ready);
    }

    /** A query for the service type, sent on this machine's loopback, is answered by an announce. */
    @Test
    public void mdnsAnswersQueryOnLoopback() throws Exception {
        try (DatagramSocket listener = new DatagramSocket(null)) {
            // The tests point the announcer's group at 127.0.0.1 (pom.xml); this socket is that group.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress("127.0.0.1", 5353));
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            listener.setSoTimeout(1500);
            drain(listener, packet); // the first announce
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            drain(listener, packet); // the rest of the start-up burst
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // past the answer's rate limit
            byte[] name = "\011_dravetix\004_tcp\005local\000".getBytes(StandardCharsets.ISO_8859_1);
            byte[] query = new byte[12 + name.length + 4];
            query[5] = 1; // one question
            System.arraycopy(name, 0, query, 12, name.length);
            query[12 + name.length + 1] = 12; // PTR
            query[12 + name.length + 3] = 1; // IN
            listener.send(new DatagramPacket(query, query.length, InetAddress.getByName("127.0.0.2"), 5353));
            listener.setSoTimeout(5000);
            listener.receive(packet);
            String answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
            assertEquals(0x84, packet.getData()[2] & 0xff); // an authoritative response
            assertTrue(answer.contains("_dravetix"));
        }
    }

    private static void drain(DatagramSocket socket, DatagramPacket packet) throws IOException {
        try {
            while (true) socket.receive(packet);
        } catch (SocketTimeoutException quiet) {
            // nothing more for now
        }
    }

    private String pairFailure(String ticket) throws Exception {
        try (SSLSocket s = pairingConnection()) {
            send(s.getOutputStream(), pair(ticket));
            assertEquals("FAIL", status(s.getInputStream()));
            return SyncProtocol.readHexPrefixedString(s.getInputStream());
        }
    }

    /** A connection bound to the agent (as the RTC path hands them in), served by ConnectionHandler. */
    private SSLSocket pairingConnection() throws Exception {
        KeyStore ks = DeviceAgentMain.loadOrCreateIdentity(new File(dir, "agent-identity.p12"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "dravetix-agent".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0);
        Thread t = new Thread(() -> {
            try (SSLServerSocket ss = server) {
                new ConnectionHandler(new Transport((SSLSocket) ss.accept()), agent.keyStore, agent.identity,
                        new MultiTaskDispatcher(agent, agent.identity.identityFp), new AgentRestarter(agent),
                        agent.linkState.tryAcquire(null), new ConnectionListener(agent), null).run();
            } catch (IOException ignored) {
            }
        });
        t.start();
        return connect(server.getLocalPort());
    }

    private SSLSocket connect(int port) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) { seen = chain[0]; }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port);
        s.setSoTimeout(10_000);
        return s;
    }

    private static String auth(String token) {
        return "auth:{\"v\":1,\"client\":\"" + CLIENT + "\",\"token\":\"" + token + "\",\"name\":\"Mac\"}";
    }

    private static String pair(String ticket) {
        return "pair:{\"v\":1,\"client\":\"" + CLIENT + "\",\"name\":\"Mac\",\"ticket\":\"" + ticket + "\"}";
    }

    private static void send(OutputStream out, String text) throws IOException {
        SyncProtocol.writeHexString(out, text);
        out.flush();
    }

    private static String status(InputStream in) throws IOException {
        byte[] word = new byte[4];
        for (int off = 0; off < 4; ) {
            int n = in.read(word, off, 4 - off);
            if (n < 0) throw new EOFException();
            off += n;
        }
        return new String(word, StandardCharsets.US_ASCII);
    }

    private static Map<String, Object> json(InputStream in) throws IOException {
        return SyncProtocol.parseJsonObject(SyncProtocol.readHexPrefixedString(in));
    }

    private static String fingerprint(X509Certificate cert) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }
}
