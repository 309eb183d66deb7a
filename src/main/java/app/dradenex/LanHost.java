package app.dradenex;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import agent.admin.ClientEntry;
import app.mirror.AcceptLoop;
import app.rtc.MacLinkHub;
import app.rtc.RoomLink;

/**
 * The desktop ("Mac") link as the admin server sees it ({@code mac.link}, {@code remote.disconnect},
 * {@code client.disconnect}): the cloud rooms of {@link MacLinkHub}. Switched on, it opens one
 * signaling room per paired desktop client with a bleSecret (at most three, most recently seen
 * first; room id {@code MacLinkHub.deriveRoomId(clientId, secret)}, the secret also keying the
 * answer's fingerprint MAC), each on its own thread ({@code AcceptLoop} 13). A room whose Mac
 * sends an offer claims the hub and drops the others. Without a hub (no agent) the switch is only
 * kept.
 */
public class LanHost {
    public volatile boolean enabled;
    /** The agent's rooms; null when no agent runs them. */
    public MacLinkHub hub;

    /** The desktop client whose room holds the established session. */
    public Set<String> connectedIds() {
        RoomLink room = sessionRoom();
        return room == null ? Collections.emptySet() : Collections.singleton(clientId(room));
    }

    /** Drops the link of the client (null: the remote link); true when nothing of it is left. */
    public boolean isConnected(String clientId) {
        RoomLink room = sessionRoom();
        if (room != null && (clientId == null || clientId.equals(clientId(room)))) {
            ArrayList<RoomLink> closing;
            synchronized (hub.lock) {
                closing = hub.resetSession();
            }
            for (RoomLink dropped : closing) dropped.teardown("dropped by the app");
            restart();
        }
        return true;
    }

    public void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            closeAll();
        } else if (hub != null) {
            openRooms();
        }
    }

    /** Opens the rooms again a moment after the last one closed, while the link is on. */
    public void restart() {
        MacLinkHub links = hub;
        if (links != null && enabled) links.executor.schedule(this::openRooms, 5, TimeUnit.SECONDS);
    }

    /** Closes every room and switches the link off, and tells the app. */
    public void closeAll() {
        enabled = false;
        MacLinkHub links = hub;
        if (links == null) return;
        ArrayList<RoomLink> closing;
        synchronized (links.lock) {
            closing = links.resetSession();
        }
        for (RoomLink room : closing) room.teardown("mac link closed");
        links.signaling.agent.broadcastMacLink();
    }

    /** Replaces the rooms with one per paired desktop client; the first claim then notifies the app. */
    public void openRooms() {
        MacLinkHub links = hub;
        ArrayList<RoomLink> opened = new ArrayList<>();
        ArrayList<RoomLink> replaced;
        synchronized (links.lock) {
            if (!enabled || links.claimedRoom != null) return;
            replaced = links.resetSession();
            for (ClientEntry client : links.activeRooms()) {
                byte[] secret = Base64.getDecoder().decode(client.remark);
                opened.add(new RoomLink(links, MacLinkHub.deriveRoomId(client.id, secret), secret, client.id));
            }
            links.rooms.addAll(opened);
            links.notifyPending = true;
        }
        for (RoomLink room : replaced) room.teardown("rooms reopened");
        for (RoomLink room : opened) {
            Thread worker = new Thread(new AcceptLoop(room.signaling, 13), "rtc-signal-" + room.label);
            worker.setDaemon(true);
            room.signaling.workerThread = worker;
            worker.start();
        }
        MacLinkHub.log("listening in " + opened.size() + " room(s)");
    }

    public String toJson() {
        MacLinkHub links = hub;
        boolean claimed = false;
        if (links != null) {
            synchronized (links.lock) {
                claimed = links.claimedRoom != null;
            }
        }
        return "{\"ok\":true,\"active\":" + enabled + ",\"connected\":" + claimed + ",\"deviceConnected\":" + claimed
                + ",\"remote\":" + (sessionRoom() != null) + "}";
    }

    private RoomLink sessionRoom() {
        MacLinkHub links = hub;
        if (links == null) return null;
        synchronized (links.lock) {
            RoomLink room = links.claimedRoom;
            return room != null && room.session != null ? room : null;
        }
    }

    private static String clientId(RoomLink room) {
        return room.label.substring(room.label.indexOf(':') + 1);
    }
}
