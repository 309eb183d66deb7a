package agent.admin;

/** The pending credential envelope (pending_credential.json) as loaded by ClientStore. */
public final class PendingCredential {
    public final String transactionId;
    public final String clientId;
    public final String token;
    public final String bleSecret;
    public final long expiresAt;

    public PendingCredential(String transactionId, String clientId, String token, String bleSecret, long expiresAt) {
        this.transactionId = transactionId;
        this.clientId = clientId;
        this.token = token;
        this.bleSecret = bleSecret;
        this.expiresAt = expiresAt;
    }
}
