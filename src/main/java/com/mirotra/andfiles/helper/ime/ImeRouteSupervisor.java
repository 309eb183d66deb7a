package com.mirotra.andfiles.helper.ime;

/**
 * Holds the route that the server wants an IME client on. Each change of user or display starts a
 * new generation, so handshakes for an earlier user, display, epoch or session are stale.
 */
public final class ImeRouteSupervisor {
    private final String sessionToken;
    private final long serverEpoch;
    private final boolean canOwnTextInput;
    private final boolean canUseClipboardBridge;
    private long generation;
    private ImeRouteStateMachine desired;
    private boolean stopped;

    public ImeRouteSupervisor(String sessionToken, long serverEpoch, boolean canOwnTextInput,
                              boolean canUseClipboardBridge) {
        this.sessionToken = sessionToken;
        this.serverEpoch = serverEpoch;
        this.canOwnTextInput = canOwnTextInput;
        this.canUseClipboardBridge = canUseClipboardBridge;
    }

    /** The route for the user and display: the current one when they are unchanged, else a new generation. */
    public synchronized ImeRouteStateMachine updateDesiredRoute(int userId, int displayId) {
        int safeUserId = Math.max(0, userId);
        int safeDisplayId = Math.max(0, displayId);
        if (desired != null && desired.key().userId == safeUserId && desired.key().displayId == safeDisplayId) {
            return desired;
        }
        desired = new ImeRouteStateMachine(new ImeRouteKey(sessionToken, serverEpoch, ++generation, safeUserId,
                safeDisplayId, canOwnTextInput, canUseClipboardBridge));
        return desired;
    }

    public synchronized ImeRouteKey desiredRoute() {
        return stopped || desired == null ? null : desired.key();
    }

    /** The desired route's state machine for its key; any other key gets a detached one. */
    public synchronized ImeRouteStateMachine routeFor(ImeRouteKey key) {
        if (desired != null && desired.key().equals(key)) return desired;
        return new ImeRouteStateMachine(key);
    }

    public synchronized boolean isStale(ImeRouteKey key) {
        return stopped || key == null || desired == null || !desired.key().equals(key);
    }

    public synchronized void stop() {
        stopped = true;
    }
}
