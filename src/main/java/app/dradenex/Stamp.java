package app.dradenex;

/** The gateway's answer to a control client attaching: refused (busy), or its client token. */
public final class Stamp {
    public final boolean busy;
    public final long token;

    public Stamp(boolean busy, long token) {
        this.busy = busy;
        this.token = token;
    }
}
