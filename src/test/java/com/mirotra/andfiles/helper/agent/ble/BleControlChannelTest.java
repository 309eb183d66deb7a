package com.mirotra.andfiles.helper.agent.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.TetheringManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowServiceManager;

import app.mirror.ShellContext;
import com.mirotra.andfiles.helper.DeviceAgentMain;

/**
 * Starts the device agent and talks to its BLE control channel as a paired desktop client does:
 * Robolectric's Bluetooth shadows stand in for the radio, the test drives the GATT callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleControlChannelTest.ShadowNotifyingGattServer.class, BleControlChannelTest.ShadowTethering.class,
        BleControlChannelTest.ShadowWifiService.class})
public class BleControlChannelTest {
    private static final int ATT = 182;
    private static final byte[] SECRET = new byte[32];

    /** Records notifications and reports each one sent, as the Bluetooth stack does. */
    @Implements(BluetoothGattServer.class)
    public static class ShadowNotifyingGattServer extends ShadowBluetoothGattServer {
        static volatile ShadowNotifyingGattServer last;
        final LinkedBlockingQueue<byte[]> notified = new LinkedBlockingQueue<>();
        BluetoothGattService service;

        @Implementation
        protected boolean addService(BluetoothGattService service) {
            this.service = service;
            last = this;
            return super.addService(service);
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, boolean confirm) {
            notified.add(characteristic.getValue().clone());
            getGattServerCallback().onNotificationSent(device, 0);
            return true;
        }
    }

    /** The framework's access-point state, as the wifi service reports it; a stop turns it off. */
    static volatile int apState = 11;

    @Implements(TetheringManager.class)
    public static class ShadowTethering {
        @Implementation
        protected void stopTethering(int type) {
            apState = 11;
        }
    }

    /** Serves the test's wifi binder, once set, in place of Robolectric's. */
    @Implements(ServiceManager.class)
    public static class ShadowWifiService extends ShadowServiceManager {
        static volatile IBinder wifi;

        @Implementation
        protected static IBinder getService(String name) {
            return "wifi".equals(name) && wifi != null ? wifi : ShadowServiceManager.getService(name);
        }
    }

    private DeviceAgentMain agent;
    private File dir;
    private ShadowNotifyingGattServer server;
    private BluetoothGattServerCallback gatt;
    private BluetoothDevice device;
    private BluetoothGattService service;
    private AgentBluetoothProtocol.Reassembler inbound;
    private AgentBluetoothProtocol.Hello hello;
    private AgentBluetoothProtocol.SessionKeys keys;

    @Before
    public void startAgentAndAuthenticate() throws Exception {
        Arrays.fill(SECRET, (byte) 7);
        dir = Files.createTempDirectory("agent").toFile();
        Files.write(new File(dir, "clients.json").toPath(), ("[{\"id\":\"mac-1\",\"name\":\"Mac\",\"tokenSha256\":\""
                + "0".repeat(64) + "\",\"addedAt\":1,\"addedVia\":\"pairing\",\"revoked\":false,\"bleSecret\":\""
                + Base64.getEncoder().encodeToString(SECRET) + "\"}]").getBytes(StandardCharsets.UTF_8));
        DeviceAgentMain.agentDir = dir;
        Context app = RuntimeEnvironment.getApplication();
        ShellContext.instance = new ShellContext(app);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowNotifyingGattServer.last = null;
        agent = new DeviceAgentMain();
        agent.start(0);
        for (int i = 0; i < 100 && ShadowNotifyingGattServer.last == null; i++) Thread.sleep(50);
        server = ShadowNotifyingGattServer.last;
        assertNotNull("GATT service registered", server);
        gatt = server.getGattServerCallback();
        service = server.service;
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        inbound = new AgentBluetoothProtocol.Reassembler(ATT);

        // Connect, raise the MTU and subscribe: the agent answers with its Hello.
        gatt.onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED);
        gatt.onMtuChanged(device, ATT + 3);
        BluetoothGattDescriptor cccd = service.getCharacteristics().get(1).getDescriptors().get(0);
        gatt.onDescriptorWriteRequest(device, 1, cccd, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        AgentBluetoothProtocol.Envelope helloEnvelope = receive(false);
        assertEquals(1, helloEnvelope.header.messageType);
        byte[] h = helloEnvelope.plaintext;
        hello = new AgentBluetoothProtocol.Hello(h[1], Arrays.copyOfRange(h, 4, 8),
                Arrays.copyOfRange(h, 8, 24), Arrays.copyOfRange(h, 24, 40));

        // One final batch holding a wrong proof and the right one: the agent proves itself back.
        byte[] macNonce = new byte[16];
        Arrays.fill(macNonce, (byte) 3);
        byte[] proof = hmac(SECRET, AgentBluetoothProtocol.concat("client-proof".getBytes(StandardCharsets.US_ASCII),
                hello.advertNonce, hello.serverNonce, macNonce, new byte[] {1}, hello.challengeId));
        byte[] batch = ByteBuffer.allocate(20 + 64).put(macNonce).put(new byte[] {0, 2, 1, 0})
                .put(new byte[32]).put(proof).array();
        send(AgentBluetoothProtocol.encodePlaintextEnvelope(2, 0, 1, batch, ATT));
        AgentBluetoothProtocol.Envelope proofEnvelope = receive(false);
        assertEquals(3, proofEnvelope.header.messageType);
        assertArrayEquals(AgentBluetoothProtocol.serverProof(SECRET, hello, macNonce),
                Arrays.copyOf(proofEnvelope.plaintext, 32));
        keys = AgentBluetoothProtocol.deriveSessionKeys(SECRET, hello, macNonce);
    }

    @After
    public void stopAgent() {
        ShadowWifiService.wifi = null;
        agent.stop();
    }

    @Test
    public void provenClientGetsSnapshotAndPingAndAReplayIsRefused() throws Exception {
        // Right after the proof the agent pushes its network snapshot, sealed.
        AgentBluetoothProtocol.Envelope snapshot = receive(true);
        assertEquals(32, snapshot.header.messageType);
        assertEquals(1, snapshot.plaintext[0]);

        byte[] ping = AgentBluetoothProtocol.seal(28, 7, 2, 1, keys.macToAndroid,
                AgentBluetoothProtocol.encodePing("hi".getBytes(StandardCharsets.UTF_8)), ATT);
        send(ping);
        AgentBluetoothProtocol.Envelope pong = receive(true);
        assertEquals(29, pong.header.messageType);
        assertEquals(7, pong.header.requestId);
        assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), AgentBluetoothProtocol.decodePing(pong.plaintext));

        // The same envelope again: sequence 2 was seen, so the agent answers error 5 and drops the link.
        send(ping);
        AgentBluetoothProtocol.Envelope refused = receive(true);
        assertEquals(127, refused.header.messageType);
        assertEquals(5, refused.plaintext[1]);
        for (int i = 0; i < 100 && !server.isConnectionCancelled(device); i++) Thread.sleep(20);
        assertTrue(server.isConnectionCancelled(device));
    }

    @Test
    public void snapshotNamesTheAgentPortAndAStopByANonOwnerIsRefused() throws Exception {
        assertEquals(32, receive(true).header.messageType);

        send(AgentBluetoothProtocol.seal(18, 4, 2, 1, keys.macToAndroid, new byte[0], ATT));
        AgentBluetoothProtocol.Envelope snapshot = receive(true);
        assertEquals(19, snapshot.header.messageType);
        byte[] body = snapshot.plaintext;
        int port = -1;
        for (int at = 0; at < body.length; at += 3 + (((body[at + 1] & 255) << 8) | (body[at + 2] & 255))) {
            if (body[at] == 7) port = ((body[at + 3] & 255) << 8) | (body[at + 4] & 255);
        }
        assertEquals(agent.identity.port, port);

        // No lease names this client, so its stop is refused (12) and the session stays open.
        send(AgentBluetoothProtocol.seal(26, 5, 3, 1, keys.macToAndroid, new byte[0], ATT));
        AgentBluetoothProtocol.Envelope refused = receive(true);
        assertEquals(127, refused.header.messageType);
        assertEquals(5, refused.header.requestId);
        assertEquals(12, refused.plaintext[1]);
        send(AgentBluetoothProtocol.seal(24, 6, 4, 1, keys.macToAndroid, new byte[0], ATT));
        AgentBluetoothProtocol.Envelope state = receive(true);
        assertEquals(25, state.header.messageType);
        assertArrayEquals(new byte[] {1, 0, 1, 0, 2, 0, 1, 0}, state.plaintext);
    }

    @Test
    public void theOwnerStopsItsHotspot() throws Exception {
        assertEquals(32, receive(true).header.messageType);
        // A running access point with this config, and a lease that names the client as its owner.
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("DraveTix")
                .setPassphrase("password1", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        wifi.setSoftApConfiguration(config);
        Class<?> wifiService = Class.forName("android.net.wifi.IWifiManager");
        Binder binder = new Binder();
        binder.attachInterface((IInterface) Proxy.newProxyInstance(wifiService.getClassLoader(),
                new Class<?>[] {wifiService}, (proxy, method, args) -> method.getName().equals("getWifiApEnabledState")
                        ? apState : method.getName().equals("asBinder") ? binder : null), wifiService.getName());
        ShadowWifiService.wifi = binder;
        apState = 13;
        KeyStore identity = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, "agent-identity.p12"))) {
            identity.load(in, "dravetix-agent".toCharArray());
        }
        HotspotLeaseStore lease = new HotspotLeaseStore(dir, MessageDigest.getInstance("SHA-256")
                .digest(identity.getKey("agent", "dravetix-agent".toCharArray()).getEncoded()));
        lease.writeConfirmed("mac-1", 9, lease.configHmac(HotspotNetworkCompat.identityOf(config)));

        send(AgentBluetoothProtocol.seal(26, 5, 2, 1, keys.macToAndroid, new byte[0], ATT));
        AgentBluetoothProtocol.Envelope stopped = receive(true);
        assertEquals(27, stopped.header.messageType);
        assertEquals(5, stopped.header.requestId);
        assertEquals(11, apState);
        assertTrue(lease.read() == null);
    }

    /** RTC over the link: an offer naming another ATT size is refused; one that matches reaches the native call. */
    @Test
    public void anOfferReachesTheRtcPeerAndTheLinkStays() throws Exception {
        assertEquals(32, receive(true).header.messageType);
        send(AgentBluetoothProtocol.seal(48, 8, 2, 1, keys.macToAndroid, ("{\"t\":\"offer\",\"att\":185,\"sdp\":\"v=0\"}")
                .getBytes(StandardCharsets.UTF_8), ATT));
        AgentBluetoothProtocol.Envelope mismatch = receive(true);
        assertEquals(65, mismatch.header.messageType);
        assertEquals("{\"t\":\"error\",\"error\":\"att-mismatch\"}", new String(mismatch.plaintext, StandardCharsets.UTF_8));

        send(AgentBluetoothProtocol.seal(48, 9, 3, 1, keys.macToAndroid, ("{\"t\":\"offer\",\"att\":" + ATT
                + ",\"sdp\":\"v=0\"}").getBytes(StandardCharsets.UTF_8), ATT));
        AgentBluetoothProtocol.Envelope unavailable = receive(true);
        assertEquals(65, unavailable.header.messageType);
        assertEquals(9, unavailable.header.requestId);
        assertEquals("{\"t\":\"error\",\"error\":\"rtc-unavailable\"}", new String(unavailable.plaintext, StandardCharsets.UTF_8));

        send(AgentBluetoothProtocol.seal(28, 10, 4, 1, keys.macToAndroid,
                AgentBluetoothProtocol.encodePing("hi".getBytes(StandardCharsets.UTF_8)), ATT));
        assertEquals(29, receive(true).header.messageType);
    }

    private void send(byte[] envelope) throws Exception {
        BluetoothGattCharacteristic rx = service.getCharacteristics().get(0);
        for (byte[] fragment : AgentBluetoothProtocol.fragment(envelope, ATT)) {
            gatt.onCharacteristicWriteRequest(device, 2, rx, false, true, 0, fragment);
        }
    }

    private AgentBluetoothProtocol.Envelope receive(boolean sealed) throws Exception {
        while (true) {
            byte[] fragment = server.notified.poll(5, TimeUnit.SECONDS);
            assertNotNull("notification from the agent", fragment);
            byte[] envelope = inbound.accept(fragment, sealed);
            if (envelope != null) {
                return AgentBluetoothProtocol.open(envelope, sealed ? keys.androidToMac : null,
                        sealed ? 2 : 0, ATT, sealed);
            }
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
