package notification;

/** The agent's identity as the desktop client sees it in the pairing reply and the greeting. */
public final class ClipboardWriter {
    public final String deviceIdentifier;
    public final Object identityFp;
    public final String device;
    public final int sdk;
    public final int port;

    public ClipboardWriter(String deviceIdentifier, Object identityFp, String device, int sdk, int port) {
        this.deviceIdentifier = deviceIdentifier;
        this.identityFp = identityFp;
        this.device = device;
        this.sdk = sdk;
        this.port = port;
    }
}
