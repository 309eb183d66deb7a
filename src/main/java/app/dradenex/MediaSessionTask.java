package app.dradenex;

/**
 * The threads of a window session: 1 reads the mirror server's stdout, 2 sends heartbeats, 3
 * waits for the window to open. Sessions need MirrorServerMain, which is not in this build, so
 * each ends the session it was given.
 */
public final class MediaSessionTask implements Runnable {
    public final MediaSession2 session;
    public final int kind;

    public MediaSessionTask(MediaSession2 session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        session.close("mirror server not in this build");
    }
}
