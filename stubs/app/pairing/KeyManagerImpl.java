// Stand-in for the ADB library's key manager (served by no registry): presents the app's ADB key and
// its self-signed certificate as the TLS client identity to adbd.
package app.pairing;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

import moe.shizuku.manager.adb.AdbKey;

public final class KeyManagerImpl extends X509ExtendedKeyManager {
    private static final String ALIAS = "key";
    private final AdbKey key;

    public KeyManagerImpl(AdbKey key) {
        this.key = key;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return ALIAS;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return ALIAS;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] {ALIAS};
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] {ALIAS};
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return new X509Certificate[] {key.getCertificate()};
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return key.getPrivateKey();
    }
}
