package dradenex;

/** A decoded connect code (ApkPathResolver.decodeCode): the one-time ticket and the web version code. */
public final class Status2 {
    public final long ticket;
    public final int versionCode;

    public Status2(long ticket, int versionCode) {
        this.ticket = ticket;
        this.versionCode = versionCode;
    }
}
