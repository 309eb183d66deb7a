package app.rtc;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

import agent.admin.Settings2;
import app.dradenex.ApkPathResolver;
import app.task.TurnCredential;
import token.TokenPool;

/**
 * The ICE settings of the agent's peer connections: the TURN address that the app set
 * (turn.url, Settings2.turnUrl) with a credential for it. The credential is a ticket signed from
 * the agent's pairing pool, as ticket.sign signs one, kept for its address until the last minute
 * of its TTL. The class lock guards the TURN settings.
 */
public final class PeerSession {
    /** The pool the agent signs its tickets from; set when the agent starts. */
    public static TokenPool tickets;
    public static String credentialAddress;
    public static TurnCredential credential;
    public static long credentialExpiry;

    public static synchronized List<PeerConnection.IceServer> buildIceServers() {
        ArrayList<PeerConnection.IceServer> servers = new ArrayList<>();
        String address = Settings2.turnUrl.value;
        if (!address.isEmpty()) {
            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(address);
            TurnCredential turn = credentialFor(address);
            if (turn != null) {
                builder.setUsername(turn.ticket).setPassword(turn.ticket);
            }
            servers.add(builder.createIceServer());
        }
        return servers;
    }

    /** The credential for a TURN address, or null when none can be signed. */
    public static synchronized TurnCredential credentialFor(String address) {
        TokenPool pool = tickets;
        if (pool == null || address == null || address.isEmpty()) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (credential == null || !address.equals(credentialAddress) || now >= credentialExpiry - 60_000L) {
            credential = new TurnCredential(ApkPathResolver.encodeTicket(pool.issueTicket(now)),
                    TokenPool.TICKET_TTL_MS);
            credentialAddress = address;
            credentialExpiry = now + TokenPool.TICKET_TTL_MS;
        }
        return credential;
    }
}
