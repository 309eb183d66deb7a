package app.rtc;

import agent.admin.OutputListener;
import app.mirror.AcceptLoop;

/**
 * Kind 3: a Mac-link room's claim ({@code owner} the {@link MacLinkHub}, {@code target} the
 * {@link RoomLink}), made by {@link RoomLink#negotiate}; its identity tells a room's current claim
 * from a stale one. As the claimed session's output it trickles local ICE candidates to the room's
 * signaling, and a failed connection ends the session if this claim still holds the room
 * ({@code AcceptLoop} 12).
 */
public final class SessionObserver implements OutputListener {
    public final int kind;
    public final Object owner;
    public final Object target;

    public SessionObserver(int kind, Object owner, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void onOutput(int sdpMLineIndex, String sdpMid, String candidate) {
        ((RoomLink) target).signaling.sendCandidate(sdpMLineIndex, sdpMid, candidate);
    }

    @Override
    public void onDone() {
        MacLinkHub.startDaemon("mac-link-ice-failed", new AcceptLoop(this, 12));
    }
}
