// Stand-in for the ADB library's key (moe.shizuku.manager.adb, served by no registry): an RSA-2048 key
// kept in a PreferenceAdbKeyStore, a self-signed certificate for TLS, and the two lazies of
// app/pairing/ConnectionSetup (the adbd public-key encoding and the TLS context).
package moe.shizuku.manager.adb;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.net.ssl.SSLContext;

import app.pairing.ConnectionSetup;
import com.mirotra.andfiles.helper.DeviceAgentMain;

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

    /** A self-signed certificate for the key (the agent's builder, which signs with the key's algorithm). */
    public static X509Certificate selfSign(KeyPair pair, String commonName) throws GeneralSecurityException {
        return DeviceAgentMain.selfSign(pair, commonName);
    }
}
