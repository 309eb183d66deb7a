package app.dradenex;

/** A file-manager request of a control session, whose result frame goes back to that session. */
public final class TimedRequest {
    public final WebControlSession session;

    public TimedRequest(WebControlSession session) {
        this.session = session;
    }
}
