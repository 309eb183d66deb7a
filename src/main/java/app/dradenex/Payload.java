package app.dradenex;

/** A window session as reported to the panel (window-state). */
public final class Payload {
    public final String sessionId;
    public final String displayName;
    public final int displayId;
    public final String state;
    public final int width;
    public final int height;
    public final String tag;

    public Payload(String sessionId, String displayName, int displayId, String state, int width, int height, String tag) {
        this.sessionId = sessionId;
        this.displayName = displayName;
        this.displayId = displayId;
        this.state = state;
        this.width = width;
        this.height = height;
        this.tag = tag;
    }
}
