package app.dradenex;

/** What a window session captures: the package and user to launch, and an optional intent URL. */
public final class CaptureOptions {
    public final String pkg;
    public final int userId;
    public final String intentUrl;

    public CaptureOptions(String pkg, int userId, String intentUrl) {
        this.pkg = pkg;
        this.userId = userId;
        this.intentUrl = intentUrl;
    }
}
