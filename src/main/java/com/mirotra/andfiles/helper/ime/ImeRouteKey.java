package com.mirotra.andfiles.helper.ime;

import java.util.Objects;

/**
 * One IME bridge route: the server session and epoch, the route generation, the user and display
 * it serves, and what the client on it may do. A handshake names its route by these fields.
 */
public final class ImeRouteKey {
    public final String sessionToken;
    public final long serverEpoch;
    public final long generation;
    public final int userId;
    public final int displayId;
    public final boolean canOwnTextInput;
    public final boolean canUseClipboardBridge;

    public ImeRouteKey(String sessionToken, long serverEpoch, long generation, int userId, int displayId,
                       boolean canOwnTextInput, boolean canUseClipboardBridge) {
        this.sessionToken = sessionToken == null ? "" : sessionToken;
        this.serverEpoch = serverEpoch;
        this.generation = generation;
        this.userId = userId;
        this.displayId = displayId;
        this.canOwnTextInput = canOwnTextInput;
        this.canUseClipboardBridge = canUseClipboardBridge;
    }

    public String shortLabel() {
        return "user=" + userId + " display=" + displayId + " generation=" + generation;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ImeRouteKey)) return false;
        ImeRouteKey key = (ImeRouteKey) other;
        return serverEpoch == key.serverEpoch && generation == key.generation && userId == key.userId
                && displayId == key.displayId && canOwnTextInput == key.canOwnTextInput
                && canUseClipboardBridge == key.canUseClipboardBridge && sessionToken.equals(key.sessionToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionToken, serverEpoch, generation, userId, displayId, canOwnTextInput,
                canUseClipboardBridge);
    }

    @Override
    public String toString() {
        return "ImeRouteKey{" + shortLabel() + "}";
    }
}
