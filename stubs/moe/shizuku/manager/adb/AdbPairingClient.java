// Stand-in for the ADB library's pairing client (served by no registry). Over TLS with the app's key it
// proves the pairing code with an HMAC-SHA256 of the client certificate's key (in place of adbd's
// SPAKE2 exchange), checks adbd's proof, then hands adbd the app's public key as peer info.
// Packets are app/pairing/PairingPacketHeader (version, type, payload length) and the payload.
package moe.shizuku.manager.adb;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;

import app.pairing.PairingPacketHeader;

public final class AdbPairingClient implements Closeable {
    public static final byte VERSION = 1;
    public static final byte TYPE_CODE_PROOF = 0;
    public static final byte TYPE_PEER_INFO = 1;
    /** Peer info: one type byte (0 RSA public key, 1 device GUID) and 8191 bytes of data. */
    public static final int PEER_INFO_SIZE = 8192;

    private final String host;
    private final int port;
    private final String password;
    private final AdbKey key;
    private SSLSocket socket;

    public AdbPairingClient(String host, int port, String password, AdbKey key) {
        this.host = host;
        this.port = port;
        this.password = password;
        this.key = key;
    }

    /** True once adbd accepted the code and took the key; false when it refused the code. */
    public boolean start() throws IOException, GeneralSecurityException {
        socket = (SSLSocket) key.getSslContext().getSocketFactory().createSocket(host, port);
        socket.startHandshake();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        write(out, TYPE_CODE_PROOF, proof(password, key.getCertificate()));
        byte[] answer;
        try {
            answer = read(in, TYPE_CODE_PROOF);
        } catch (EOFException refused) {
            return false;
        }
        if (!MessageDigest.isEqual(answer, proof(password, socket.getSession().getPeerCertificates()[0]))) {
            return false;
        }
        byte[] peerInfo = new byte[PEER_INFO_SIZE];
        byte[] publicKey = key.getAdbPublicKey();
        System.arraycopy(publicKey, 0, peerInfo, 1, publicKey.length);
        write(out, TYPE_PEER_INFO, peerInfo);
        read(in, TYPE_PEER_INFO);
        return true;
    }

    /** HMAC-SHA256 of the certificate's public key, keyed with the pairing code. */
    public static byte[] proof(String password, Certificate certificate) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(certificate.getPublicKey().getEncoded());
    }

    public static void write(DataOutputStream out, byte type, byte[] payload) throws IOException {
        PairingPacketHeader header = new PairingPacketHeader(VERSION, type, payload.length);
        out.writeByte(header.version);
        out.writeByte(header.type);
        out.writeInt(header.payload);
        out.write(payload);
        out.flush();
    }

    public static byte[] read(DataInputStream in, byte type) throws IOException {
        PairingPacketHeader header = new PairingPacketHeader(in.readByte(), in.readByte(), in.readInt());
        if (header.version != VERSION || header.type != type || header.payload < 0 || header.payload > PEER_INFO_SIZE) {
            throw new IOException("unexpected pairing packet " + header);
        }
        byte[] payload = new byte[header.payload];
        in.readFully(payload);
        return payload;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }
}
