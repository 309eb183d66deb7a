// Stand-in for the phone's adbd (a device service, not here): answers a wireless-debugging pairing
// window and the TLS connect port on loopback as far as the app's ADB client uses them. The pairing
// window checks the code and keeps the key it is handed; the connect port takes only paired keys and
// runs each "shell:" command with this machine's sh, returning its output. mDNS is not announced here:
// a test plays it through Robolectric's NsdManager.
package adbd;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import app.pairing.TrustAllManager;
import moe.shizuku.manager.adb.AdbClient;
import moe.shizuku.manager.adb.AdbClient.Message;
import moe.shizuku.manager.adb.AdbKey;
import moe.shizuku.manager.adb.AdbPairingClient;

public final class AdbdStandIn implements Closeable {
    /** Moduli of the RSA keys that paired, the keys this adbd lets connect. */
    public final List<BigInteger> pairedKeys = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
    private final Certificate certificate;
    private final SSLContext tls;

    public AdbdStandIn() throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair identity = generator.generateKeyPair();
        certificate = AdbKey.selfSign(identity, "adbd");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("adbd", identity.getPrivate(), new char[0], new Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        tls = SSLContext.getInstance("TLSv1.3");
        tls.init(keyManagers.getKeyManagers(), new TrustManager[] {new TrustAllManager()}, null);
    }

    /** Opens a pairing window for one attempt with this code, as enablePairingByQrCode does; returns its port. */
    public int openPairingWindow(String password) throws IOException {
        ServerSocket server = listen();
        serve(server, false, socket -> pair(socket, password));
        return server.getLocalPort();
    }

    /** Opens the wireless-debugging connect port; returns it. */
    public int openConnectPort() throws IOException {
        ServerSocket server = listen();
        serve(server, true, this::connection);
        return server.getLocalPort();
    }

    private interface Handler {
        void handle(Socket socket) throws Exception;
    }

    private ServerSocket listen() throws IOException {
        ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        servers.add(server);
        return server;
    }

    private void serve(ServerSocket server, boolean repeat, Handler handler) {
        new Thread(() -> {
            do {
                try (Socket socket = server.accept()) {
                    handler.handle(socket);
                } catch (Exception e) {
                    if (server.isClosed()) return;
                }
            } while (repeat);
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }, "adbd-stand-in").start();
    }

    private SSLSocket serverTls(Socket socket) throws IOException {
        SSLSocket tlsSocket = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
        tlsSocket.setUseClientMode(false);
        tlsSocket.setNeedClientAuth(true);
        tlsSocket.startHandshake();
        return tlsSocket;
    }

    private void pair(Socket plain, String password) throws Exception {
        SSLSocket socket = serverTls(plain);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        byte[] claimed = AdbPairingClient.read(in, AdbPairingClient.TYPE_CODE_PROOF);
        if (!MessageDigest.isEqual(claimed, AdbPairingClient.proof(password, socket.getSession().getPeerCertificates()[0]))) {
            socket.close();
            return;
        }
        AdbPairingClient.write(out, AdbPairingClient.TYPE_CODE_PROOF, AdbPairingClient.proof(password, certificate));
        byte[] peerInfo = AdbPairingClient.read(in, AdbPairingClient.TYPE_PEER_INFO);
        pairedKeys.add(modulusOf(peerInfo));
        byte[] guid = new byte[AdbPairingClient.PEER_INFO_SIZE];
        guid[0] = 1;
        byte[] name = "adb-stand-in".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, guid, 1, name.length);
        AdbPairingClient.write(out, AdbPairingClient.TYPE_PEER_INFO, guid);
        socket.close();
    }

    /** The modulus in an adbd public key: Base64 of (word count, n0inv, modulus words little-endian, ...). */
    static BigInteger modulusOf(byte[] peerInfo) {
        int end = 1;
        while (end < peerInfo.length && peerInfo[end] != ' ' && peerInfo[end] != 0) end++;
        byte[] encoded = Base64.getDecoder().decode(Arrays.copyOfRange(peerInfo, 1, end));
        byte[] modulus = new byte[256];
        for (int i = 0; i < 256; i++) modulus[i] = encoded[8 + 255 - i];
        return new BigInteger(1, modulus);
    }

    private void connection(Socket plain) throws Exception {
        Message hello = Message.read(plain.getInputStream());
        if (hello.command != AdbClient.A_CNXN) return;
        new Message(AdbClient.A_STLS, AdbClient.A_STLS_VERSION, 0, new byte[0]).write(plain.getOutputStream());
        if (Message.read(plain.getInputStream()).command != AdbClient.A_STLS) return;
        SSLSocket socket = serverTls(plain);
        RSAPublicKey key = (RSAPublicKey) socket.getSession().getPeerCertificates()[0].getPublicKey();
        if (!pairedKeys.contains(key.getModulus())) return;
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        new Message(AdbClient.A_CNXN, AdbClient.A_VERSION, AdbClient.MAX_PAYLOAD,
                "device::ro.product.name=stand-in;\0".getBytes(StandardCharsets.UTF_8)).write(out);
        int nextId = 1;
        while (true) {
            Message message = Message.read(in);
            if (message.command != AdbClient.A_OPEN) continue;
            String service = new String(message.data, StandardCharsets.UTF_8).replace("\0", "");
            if (!service.startsWith("shell:")) {
                new Message(AdbClient.A_CLSE, 0, message.arg0, new byte[0]).write(out);
                continue;
            }
            int localId = nextId++;
            new Message(AdbClient.A_OKAY, localId, message.arg0, new byte[0]).write(out);
            Process process = new ProcessBuilder("sh", "-c", service.substring(6)).redirectErrorStream(true).start();
            process.getOutputStream().close();
            InputStream output = process.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = output.read(buffer)) > 0; ) {
                new Message(AdbClient.A_WRTE, localId, message.arg0, Arrays.copyOf(buffer, n)).write(out);
                Message okay;
                do okay = Message.read(in); while (okay.command != AdbClient.A_OKAY);
            }
            process.waitFor();
            new Message(AdbClient.A_CLSE, localId, message.arg0, new byte[0]).write(out);
        }
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket server : servers) server.close();
    }
}
