package app.dradenex;

/** The answer to an open-window request: granted, rejected, busy (all slots taken) or failed. */
public final class ResponseState {
    public static final ResponseState REJECTED = new ResponseState(null, true, false, false, null);
    public static final ResponseState BUSY = new ResponseState(null, false, true, false, null);

    public final String sessionId;
    public final boolean rejected;
    public final boolean busy;
    public final boolean failed;
    public final Payload payload;

    public ResponseState(String sessionId, boolean rejected, boolean busy, boolean failed, Payload payload) {
        this.sessionId = sessionId;
        this.rejected = rejected;
        this.busy = busy;
        this.failed = failed;
        this.payload = payload;
    }
}
