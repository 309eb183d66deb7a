package com.mirotra.andfiles.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat;
import com.mirotra.andfiles.helper.agent.IceBoxAutoStarter;
import com.mirotra.andfiles.helper.agent.ShizukuAutoStarter;
import com.mirotra.andfiles.helper.agent.StartupBestEffortPool;
import com.mirotra.andfiles.helper.agent.WirelessDebuggingAutoEnabler;
import com.mirotra.andfiles.helper.agent.ble.BleAgentLink;
import com.mirotra.andfiles.helper.agent.mdns.MdnsAnnouncer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import agent.admin.ClientStore;
import agent.admin.ConnectionHandler;
import agent.admin.Settings2;
import agent.admin.Token;
import agent.admin.Transport;
import agent.admin.WakeTokens;
import agent.restart.AgentRestarter;
import app.dradenex.BleHost;
import app.dradenex.LanHost;
import app.dradenex.WebAdminServer;
import com.mirotra.andfiles.helper.agent.pairing.PairingCoordinator;
import app.dradenex.WebGatewayService;
import app.mirror.AcceptLoop2;
import app.mirror.AgentServer;
import app.mirror.AttestationKey;
import app.mirror.ConnectionListener;
import app.mirror.Lease;
import app.mirror.MirrorUtils;
import app.mirror.ResourceGuard;
import app.mirror.ShellContext;
import app.rtc.AgentLifecycle;
import app.rtc.CallbackOptions;
import app.rtc.MacLinkHub;
import app.rtc.PeerSession;
import app.task.MultiTaskDispatcher;
import notification.ClipboardWriter;
import token.TokenPool;

/**
 * The device agent: started by the app through Shizuku as
 * {@code app_process / --nice-name=com.mirotra.andfiles.helper:device_agent
 * com.mirotra.andfiles.helper.DeviceAgentMain}, running as shell with no Context of its own. It
 * serves desktop clients over TLS (pair/auth, then shell, sync, app-process and agent commands),
 * announces itself over mDNS, runs the best-effort startup tasks and tells the app it is ready.
 */
public final class DeviceAgentMain {
    public static final String PACKAGE_NAME = "com.mirotra.andfiles.helper";
    public static final int AGENT_VERSION = 26091417;
    private static final String LOG_PREFIX = "[DraveTix Device Agent] ";
    private static final String IDENTITY_FILE = "agent-identity.p12";
    private static final String LOCK_FILE = "agent.lock";
    private static final char[] IDENTITY_PASSWORD = "dravetix-agent".toCharArray();

    /** The agent's working directory (chmod 700 by the activation script). */
    public static File agentDir = new File("/data/local/tmp/DraveTixAgent");
    /** The same directory under the name the cloud-room code reads. */
    public static File DATA_DIR = agentDir;

    public final long startedAtMs = System.currentTimeMillis();
    public final AtomicBoolean running = new AtomicBoolean(true);
    public final Object lock = new Object();
    /** Connection leases of the TLS server: at most 96 open, 48 pending. */
    public final AgentServer linkState = new AgentServer();
    public final Object rtcLock = new Object();
    public final AtomicInteger threadCounter = new AtomicInteger();
    /** One-time pairing tickets; connections bound to the agent redeem them. */
    public final TokenPool pairing = new TokenPool(24);
    public ClientStore keyStore;
    public ClipboardWriter identity;
    public SSLServerSocket serverSocket;
    public MdnsAnnouncer mdns;
    public ResourceGuard pidLock;
    public Thread acceptThread;
    /** The browser gateway (0.0.0.0:13012..13021 while web access is on). */
    public WebGatewayService web;
    /** The app's loopback admin server (127.0.0.1:13022..13031). */
    public WebAdminServer admin;
    /** The BLE control channel with its hotspot and network snapshot. */
    public BleAgentLink nearby;
    /** The Mac link's cloud rooms (mac.link). */
    public LanHost macLink;

    public static void main(String[] args) {
        try {
            MirrorUtils.prepareMainLooper();
            MirrorUtils.prepareActivityThread();
            DeviceAgentMain agent = new DeviceAgentMain();
            // SIGTERM (the activation script stopping a stale agent) runs the shutdown hooks.
            Runtime.getRuntime().addShutdownHook(new Thread(agent::stop, "amdp-shutdown"));
            agent.start(0);
            agent.awaitStop();
            System.exit(0);
        } catch (Throwable failure) {
            System.err.println(LOG_PREFIX + "fatal: " + failure);
            failure.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Starts every part of the agent that is in this build and returns once the TLS server
     * accepts; {@code port} 0 picks a free port, which is announced (mDNS, greeting).
     */
    public void start(int port) throws Exception {
        File dir = agentDir;
        DATA_DIR = dir;
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create " + dir);
        }
        // 1. The pid lock: a successor started by agent:restart waits for this agent to let go.
        long lockDeadline = System.currentTimeMillis() + 10_000L;
        while ((pidLock = ResourceGuard.acquire(new File(dir, LOCK_FILE))) == null) {
            if (System.currentTimeMillis() > lockDeadline) throw new IOException("another agent holds the lock");
            Thread.sleep(200L);
        }
        WakeTokens.wakeId.load(dir);
        Settings2.turnUrl.load(dir);
        // 2. The TLS identity (key pair and self-signed certificate kept in agentDir).
        KeyStore identityStore = loadOrCreateIdentity(new File(dir, IDENTITY_FILE));
        X509Certificate certificate = (X509Certificate) identityStore.getCertificate("agent");
        String identityFp = hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        // 3. The client store (clients.json, pending_credential.json).
        keyStore = new ClientStore(dir);
        // 4. The desktop-client TLS server and its accept loop.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(identityStore, IDENTITY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port), 50);
        serverSocket = server;
        int boundPort = server.getLocalPort();
        String deviceIdentifier = identityFp.substring(0, 32);
        identity = new ClipboardWriter(deviceIdentifier, identityFp, Build.MODEL, Build.VERSION.SDK_INT, boundPort);
        MultiTaskDispatcher dispatcher = new MultiTaskDispatcher(this, identityFp);
        // The RTC handler: "rtc-signal:" answers a peer's offer, and each of the peer's "amdp" data
        // channels is served as one more connection (startRtcConnection), with the pairing registry.
        CallbackOptions[] rtc = new CallbackOptions[1];
        rtc[0] = new CallbackOptions(new AttestationKey(this, identity, dispatcher, new AgentRestarter(this), rtc, 1));
        PeerSession.tickets = pairing;
        acceptThread = new Thread(new AcceptLoop2(this, server, identity, dispatcher,
                new AgentRestarter(this), rtc[0]), "amdp-accept");
        acceptThread.start();
        // 5. Web gateway (restored from web_service.json) and the app's local admin server; the
        // gateway signs its tickets from the pairing pool, so one ticket pairs a browser or a desktop.
        web = new WebGatewayService(dir, keyStore, deviceIdentifier, Build.MODEL, null, null, pairing);
        web.pairingCoordinator = new PairingCoordinator(keyStore, PairingCoordinator.shellBroadcastSender());
        if (web.readPersistedEnabled()) {
            try {
                web.configureWebService(true);
            } catch (IOException failure) {
                System.err.println(LOG_PREFIX + "web gateway not restored: " + failure);
            }
        }
        macLink = new LanHost();
        macLink.hub = new MacLinkHub(keyStore, (AttestationKey) rtc[0].owner, new ConnectionListener(this, macLink));
        admin = new WebAdminServer(web, keyStore, PACKAGE_NAME, new AgentRestarter(this), new BleHost(), macLink);
        admin.startServer();
        // 6. The nearby link (BLE control channel, hotspot, network snapshot, RTC offers through the RTC handler).
        try {
            nearby = BleAgentLink.start(ShellContext.obtain(), keyStore, dir,
                    identityStore.getKey("agent", IDENTITY_PASSWORD).getEncoded(), deviceIdentifier, boundPort, rtc[0]);
        } catch (Throwable failure) {
            System.err.println(LOG_PREFIX + "nearby link unavailable: " + failure);
        }
        // 7. mDNS announce of the TLS port.
        try {
            mdns = new MdnsAnnouncer(new MdnsAnnouncer.Identity(deviceIdentifier, boundPort, AGENT_VERSION,
                    Build.MODEL), ShellContext.obtain());
            mdns.start();
        } catch (Throwable failure) {
            System.err.println(LOG_PREFIX + "mDNS unavailable: " + failure);
        }
        // 8. Best-effort startup tasks, one after another.
        new StartupBestEffortPool()
                .submit("shizuku", new ShizukuAutoStarter())
                .submit("icebox", new IceBoxAutoStarter())
                .submit("wireless-debugging", new WirelessDebuggingAutoEnabler())
                .submit("secondary-users", () -> {
                    try {
                        prepareSecondaryUsers();
                    } catch (IOException e) {
                        System.err.println(LOG_PREFIX + "secondary-user helper preparation failed: " + e.getMessage());
                    }
                })
                .launch();
        // 9. Tell the app the agent is up.
        broadcastReady();
        System.err.println(LOG_PREFIX + "ready on port " + boundPort + " identity " + identityFp);
    }

    /**
     * Serves one RTC data channel of a peer endpoint as an agent connection (AttestationKey): a
     * lease of the endpoint and a ConnectionHandler over the channel, on its own thread. False when
     * no lease is free.
     */
    public boolean startRtcConnection(AgentLifecycle channel, Token endpoint, ClipboardWriter identity,
            MultiTaskDispatcher dispatcher, AgentRestarter restarter, ConnectionListener registry,
            CallbackOptions[] rtc) {
        Lease lease = linkState.tryAcquire(endpoint);
        if (lease == null) return false;
        new Thread(new ConnectionHandler(new Transport(channel), keyStore, identity, dispatcher, restarter,
                lease, registry, rtc[0]), "amdp-conn-" + threadCounter.getAndIncrement()).start();
        return true;
    }

    /** Sends AGENT_READY to the helper app, as the shell, for the current user. */
    public void broadcastReady() {
        try {
            SystemActivityManagerCompat.create().broadcastIntentToUser(
                    AgentReadySignal.broadcastIntent(PACKAGE_NAME), null, false, false,
                    UserContexts.currentUserId());
        } catch (Throwable failure) {
            System.err.println(LOG_PREFIX + "AGENT_READY broadcast failed: " + failure);
        }
    }

    /**
     * Tells the app that the Mac link changed (MAC_LINK_CHANGED), with {@code deviceConnected}
     * while a Mac holds one of the link's rooms.
     */
    public void broadcastMacLink() {
        LanHost link = macLink;
        MacLinkHub hub = link == null ? null : link.hub;
        boolean deviceConnected = false;
        if (hub != null) {
            synchronized (hub.lock) {
                deviceConnected = hub.claimedRoom != null;
            }
        }
        try {
            SystemActivityManagerCompat.create().broadcastIntentToUser(
                    new Intent("com.mirotra.andfiles.helper.action.MAC_LINK_CHANGED").setPackage(PACKAGE_NAME)
                            .putExtra("deviceConnected", deviceConnected),
                    null, false, false, UserContexts.currentUserId());
        } catch (Throwable failure) {
            System.err.println(LOG_PREFIX + "MAC_LINK_CHANGED broadcast failed: " + failure);
        }
    }

    /** 10. Parks the calling thread until the agent stops. */
    public void awaitStop() throws InterruptedException {
        synchronized (lock) {
            while (running.get()) lock.wait();
        }
    }

    /** Stops serving: closes the TLS server, the admin server, the web gateway, the mDNS announcer and the pid lock. */
    public void stop() {
        if (!running.getAndSet(false)) return;
        closeQuietly(serverSocket);
        WebAdminServer adminServer = admin;
        if (adminServer != null) WebAdminServer.closeQuietly(adminServer.serverSocket);
        WebGatewayService gateway = web;
        if (gateway != null && gateway.enabled) gateway.disable();
        MdnsAnnouncer announcer = mdns;
        if (announcer != null) announcer.stop();
        BleAgentLink link = nearby;
        if (link != null) link.stop();
        LanHost rooms = macLink;
        if (rooms != null && rooms.enabled) rooms.closeAll();
        ResourceGuard guard = pidLock;
        if (guard != null) guard.close();
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /** Sets the file's permission bits (owner/group/other rwx, e.g. 0600). */
    public static void chmodFile(File file, int mode) throws IOException {
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] order = {
                PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
                PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
                PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};
        for (int bit = 0; bit < order.length; bit++) {
            if ((mode & (1 << bit)) != 0) perms.add(order[bit]);
        }
        Files.setPosixFilePermissions(file.toPath(), perms);
    }

    /**
     * Makes the helper app available in every secondary user (pm install-existing), so that the
     * agent can reach its provider there. Users that already have it are left alone.
     */
    public static void prepareSecondaryUsers() throws IOException {
        String users = runPm("list", "users");
        for (String line : users.split("\n")) {
            int start = line.indexOf("UserInfo{");
            if (start < 0) continue;
            int end = line.indexOf(':', start);
            int userId;
            try {
                userId = Integer.parseInt(line.substring(start + 9, end));
            } catch (RuntimeException notAUser) {
                continue;
            }
            if (userId == 0) continue;
            String path = runPm("path", "--user", Integer.toString(userId), PACKAGE_NAME);
            if (path.contains("package:")) continue;
            String result = runPm("install-existing", "--user", Integer.toString(userId), PACKAGE_NAME);
            if (!result.contains("installed for user")) {
                throw new IOException("install-existing for user " + userId + ": " + result.trim());
            }
        }
    }

    private static String runPm(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add("/system/bin/pm");
        for (String arg : args) command.add(arg);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (InputStream in = process.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("pm " + args[0] + " timed out");
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IOException("pm " + args[0] + " interrupted", e);
        }
    }

    /** Loads the identity key store, or creates an EC P-256 key and a self-signed certificate. */
    static KeyStore loadOrCreateIdentity(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                store.load(in, IDENTITY_PASSWORD);
                if (store.getCertificate("agent") != null) return store;
            } catch (Exception unreadable) {
                System.err.println(LOG_PREFIX + "identity unreadable, creating a new one: " + unreadable);
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
        KeyPair pair = generator.generateKeyPair();
        X509Certificate certificate = selfSign(pair, "DraveTix Device Agent");
        store.load(null, null);
        store.setKeyEntry("agent", pair.getPrivate(), IDENTITY_PASSWORD, new Certificate[] {certificate});
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            chmodFile(tmp, 0600);
            store.store(out, IDENTITY_PASSWORD);
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) throw new IOException("failed to replace " + file.getPath());
        return store;
    }

    /**
     * A version 3 certificate signed with SHA256withECDSA (an EC key) or SHA256withRSA (an RSA key, as
     * the ADB key store's), valid from yesterday to 2099.
     */
    public static X509Certificate selfSign(KeyPair pair, String commonName) throws GeneralSecurityException {
        boolean rsa = "RSA".equals(pair.getPrivate().getAlgorithm());
        byte[] algorithm = rsa
                ? der(0x30, concat(der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01,
                        0x01, 0x0b}), der(0x05, new byte[0])))
                : der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02}));
        byte[] name = der(0x30, der(0x31, der(0x30, concat(der(0x06, new byte[] {0x55, 0x04, 0x03}),
                der(0x0c, commonName.getBytes(StandardCharsets.UTF_8))))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] validity = der(0x30, concat(
                der(0x17, utc.format(new Date(System.currentTimeMillis() - 86_400_000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x18, "20991231235959Z".getBytes(StandardCharsets.US_ASCII))));
        byte[] serial = new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray();
        byte[] tbs = der(0x30, concat(der(0xa0, der(0x02, new byte[] {2})), der(0x02, serial), algorithm,
                name, validity, name, pair.getPublic().getEncoded()));
        Signature signer = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
        PrivateKey key = pair.getPrivate();
        signer.initSign(key);
        signer.update(tbs);
        byte[] signature = concat(new byte[] {0}, signer.sign());
        byte[] encoded = der(0x30, concat(tbs, algorithm, der(0x03, signature)));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(encoded));
    }

    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xff);
        }
        out.write(content, 0, length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder(data.length * 2);
        for (byte b : data) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }
}
