package app.dradenex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The widget bridge: the helper app's widget stream (admin op {@code widget.stream}, client
 * {@code dravetix/widget/WidgetStreamClient}) handed to the gateway. Frames both ways are
 * {@code [int length][type][u16 owner length][owner][payload]}; type 1 carries JSON.
 */
public final class WidgetChannel {
    /** Panel commands relayed to the app (the tree names only this one). */
    public static final String[] ALLOWED_COMMANDS = {"widget-sync"};
    /** App messages passed on to the panel (as sent by dravetix/widget). */
    public static final String[] FORWARDED_COMMANDS = {"widget-state", "widget-open"};

    public final WebGatewayService gateway;
    public final Object lock = new Object();
    /** The last widget-sync message per owner, replayed to a new bridge. */
    public final HashMap<String, String> pending = new HashMap<>();
    public Socket socket;
    public OutputStream output;

    public WidgetChannel(WebGatewayService gateway) {
        this.gateway = gateway;
    }

    /** Sends one JSON frame for the owner to the app; dropped when no bridge is connected. */
    public void send(String ownerId, String message) {
        byte[] owner = ownerId.getBytes(StandardCharsets.UTF_8);
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        synchronized (lock) {
            if (output == null) return;
            try {
                DataOutputStream out = new DataOutputStream(output);
                out.writeInt(1 + 2 + owner.length + body.length);
                out.writeByte(1);
                out.writeShort(owner.length);
                out.write(owner);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                WebGatewayService.logInfo("widget bridge send failed: " + e);
            }
        }
    }
}
