package turn;

import agent.admin.SyncProtocol;
import app.task.TurnCredential;

/** The optional TURN settings that the device hands the signaling room with its hello. */
public final class TurnConfig {
    private TurnConfig() {
    }

    /** A TURN address the device can use: a {@code turn:} or {@code turns:} URL. */
    public static boolean isUsable(String address) {
        return address != null && address.matches("turns?:[^\\s\"]+");
    }

    /** {@code {"url":..,"credential":..,"ttlMs":..}} for the hello's {@code turn} member. */
    public static String toJson(String address, TurnCredential credential) {
        return "{\"url\":" + SyncProtocol.quoteJson(address) + ",\"credential\":"
                + SyncProtocol.quoteJson(credential.ticket) + ",\"ttlMs\":" + credential.ttlMs + "}";
    }
}
