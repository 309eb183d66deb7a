package app.rtc;

import agent.admin.AnswerResult;

/** What a {@link SignalingClient} reports of its room; {@link RoomLink} is the Mac link's. */
public interface SignalingListener {
    /** Answers the room's offer (sdp, fingerprint, fingerprint MAC); null declines it. */
    AnswerResult negotiate(SignalingClient client, String offerSdp) throws Exception;

    void onIceCandidate(SignalingClient sender, String sdpMid, int sdpMLineIndex, String candidate);

    void onPeerLeft(String reason);

    /** The connection ended; {@code leaveRequested} when the server closed it with code 4410. */
    void onSignalingClosed(SignalingClient sender, boolean leaveRequested, String reason);

    void onRoomJoined(SignalingClient sender);

    void onPeerJoined(SignalingClient sender, String roomId);
}
