package glue;

import agent.admin.RequestFilter;
import agent.admin.Token;
import app.rtc.AgentLifecycle;
import helper.HelperClient;
import rtc.RtcChannel;

/**
 * Hands the RTC sidecar's carrier connections to the web server as if they were accepted sockets
 * (kind 29): each data channel a panel opens is served on its own thread.
 */
public final class ServerCallback implements RequestFilter {
    public final HelperClient server;
    public final int kind;

    public ServerCallback(HelperClient server, int kind) {
        this.server = server;
        this.kind = kind;
    }

    @Override
    public boolean accept(AgentLifecycle request, Token peer) {
        Thread thread = new Thread(() -> server.serve(new RtcChannel(request)), "web-rtc-conn");
        thread.setDaemon(true);
        thread.start();
        return true;
    }
}
