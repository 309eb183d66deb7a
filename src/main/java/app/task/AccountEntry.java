package app.task;

/** One client the agent holds a token for (a token.list row). */
public final class AccountEntry {
    public final String id;
    public final String name;
    public final String platform;
    public final String addedVia;
    public final long lastSeenAt;
    public final boolean connected;

    public AccountEntry(String id, String name, String platform, String addedVia, long lastSeenAt, boolean connected) {
        this.id = id;
        this.name = name;
        this.platform = platform;
        this.addedVia = addedVia;
        this.lastSeenAt = lastSeenAt;
        this.connected = connected;
    }
}
