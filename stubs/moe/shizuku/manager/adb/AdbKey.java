// Stand-in for the ADB library's key (moe.shizuku.manager.adb, served by no registry): an RSA-2048 key
// kept in a PreferenceAdbKeyStore, a self-signed certificate for TLS, and the two lazies of
// app/pairing/ConnectionSetup (the adbd public-key encoding and the TLS context).
package moe.shizuku.manager.adb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.net.ssl.SSLContext;

import app.pairing.ConnectionSetup;

public final class AdbKey {
    public final String name;
    private final RSAPrivateCrtKey privateKey;
    private final RSAPublicKey publicKey;
    private final X509Certificate certificate;
    private byte[] adbPublicKey;
    private SSLContext sslContext;

    public AdbKey(PreferenceAdbKeyStore store, String name) throws GeneralSecurityException {
        this.name = name;
        byte[] stored = store.get();
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        if (stored == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            stored = generator.generateKeyPair().getPrivate().getEncoded();
            store.put(stored);
        }
        privateKey = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(stored));
        publicKey = (RSAPublicKey) rsa.generatePublic(
                new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
        certificate = selfSign(new KeyPair(publicKey, privateKey), name);
    }

    public RSAPublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The key as adbd keeps it: Base64 of the modulus words, then the key's comment. */
    public synchronized byte[] getAdbPublicKey() {
        if (adbPublicKey == null) adbPublicKey = (byte[]) new ConnectionSetup(0, this).invoke();
        return adbPublicKey;
    }

    public synchronized SSLContext getSslContext() {
        if (sslContext == null) sslContext = (SSLContext) new ConnectionSetup(1, this).invoke();
        return sslContext;
    }

    /** A version 3 certificate signed with SHA256withRSA, valid from yesterday to 2099. */
    public static X509Certificate selfSign(KeyPair pair, String commonName) throws GeneralSecurityException {
        byte[] algorithm = der(0x30, concat(der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b}), der(0x05, new byte[0])));
        byte[] subject = der(0x30, der(0x31, der(0x30, concat(der(0x06, new byte[] {0x55, 0x04, 0x03}),
                der(0x0c, commonName.getBytes(StandardCharsets.UTF_8))))));
        byte[] validity = der(0x30, concat(der(0x18, "20000101000000Z".getBytes(StandardCharsets.US_ASCII)),
                der(0x18, "20991231235959Z".getBytes(StandardCharsets.US_ASCII))));
        byte[] serial = BigInteger.valueOf(System.nanoTime() & Long.MAX_VALUE).add(BigInteger.ONE).toByteArray();
        byte[] tbs = der(0x30, concat(der(0xa0, der(0x02, new byte[] {2})), der(0x02, serial), algorithm,
                subject, validity, subject, pair.getPublic().getEncoded()));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] encoded = der(0x30, concat(tbs, algorithm, der(0x03, concat(new byte[] {0}, signer.sign()))));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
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
}
