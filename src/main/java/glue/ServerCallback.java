package glue;

import helper.HelperClient;

/**
 * Hands the RTC sidecar's carrier connections to the web server as if they were accepted sockets
 * (kind 29). Only built for the sidecar, which is not in this build.
 */
public final class ServerCallback {
    public final HelperClient server;
    public final int kind;

    public ServerCallback(HelperClient server, int kind) {
        this.server = server;
        this.kind = kind;
    }
}
