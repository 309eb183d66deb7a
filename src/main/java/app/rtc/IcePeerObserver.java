package app.rtc;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Observes a peer connection: records ICE-state transitions, accepts the
 * data channel the remote side opens, and forwards local ICE candidates
 * to the paired observer's connection.
 *
 * <p>Candidates are buffered until {@link #flushPendingCandidates} marks the
 * connection ready for them ({@link #candidatesApplied}).
 */
public final class IcePeerObserver implements PeerConnection.Observer {
    public final String tag;
    public volatile PeerConnection peerConnection;
    /**
     * The paired observer. Local candidates are queued on, or added to, its connection, not this
     * one's.
     */
    public volatile IcePeerObserver owner;
    public volatile DataChannelObserver channelObserver;
    public final ArrayList pendingCandidates = new ArrayList();
    /**
     * Read and written only while holding the pendingCandidates monitor.
     */
    public boolean candidatesApplied;
    public final CountDownLatch openLatch = new CountDownLatch(1);
    public volatile String iceState = "NEW";

    public IcePeerObserver(String tag) {
        this.tag = tag;
    }

    /** Applies the queued candidates, in arrival order. */
    public void flushPendingCandidates() {
        ArrayList queued;
        // Setting the flag and draining share onIceCandidate's lock. Each candidate is therefore
        // either in the drained copy or added directly, and none is left queued.
        synchronized (pendingCandidates) {
            candidatesApplied = true;
            queued = new ArrayList(pendingCandidates);
            pendingCandidates.clear();
        }
        for (int i = 0; i < queued.size(); i++) {
            // peerConnection must be set before this call.
            peerConnection.addIceCandidate((IceCandidate) queued.get(i));
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // owner must be set before gathering produces candidates.
        IcePeerObserver link = owner;
        synchronized (link.pendingCandidates) {
            if (!link.candidatesApplied) {
                link.pendingCandidates.add(candidate);
                return;
            }
        }
        link.peerConnection.addIceCandidate(candidate);
    }

    @Override
    public void onDataChannel(DataChannel channel) {
        // echo is true, so every message received on this channel is sent back.
        DataChannelObserver observer = new DataChannelObserver(tag, channel, true);
        channelObserver = observer;
        channel.registerObserver(observer);
        // The channel may already be open by the time the event fires.
        observer.onStateChange();
        // Signals only that a channel arrived. The observer's own openLatch tracks the OPEN state.
        openLatch.countDown();
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        iceState = String.valueOf(newState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
    }
}
