package app.dradenex;

import java.util.Collections;
import java.util.Set;

/**
 * The desktop ("Mac") link as the admin server sees it: which desktop clients are connected, and
 * the cloud-room link switch ({@code mac.link}). The cloud rooms (MacLinkHub) are not in this
 * build: no desktop link is held here, so there is nothing to drop and the switch is only kept.
 */
public class LanHost {
    public volatile boolean enabled;

    public Set<String> connectedIds() {
        return Collections.emptySet();
    }

    /** Drops the link of the client (null: the remote link); true when nothing of it is left. */
    public boolean isConnected(String clientId) {
        return true;
    }

    public void setEnabled(boolean on) {
        enabled = on;
    }

    public String toJson() {
        return "{\"ok\":true,\"active\":" + enabled + ",\"connected\":false,\"deviceConnected\":false,\"remote\":false}";
    }
}
