package dravetix.widget;

/** One widget a remote host owns: its id, the host, the provider (flattened) and when it was added. */
public final class WidgetRecord {
    public final int widgetId;
    public final String host;
    public final String provider;
    public final long createdAt;

    public WidgetRecord(int widgetId, String host, String provider, long createdAt) {
        this.widgetId = widgetId;
        this.host = host;
        this.provider = provider;
        this.createdAt = createdAt;
    }
}
