/*
 * Runs the control protocol for one BLE connection as a state machine. When the client subscribes
 * to notifications, it sends a plaintext Hello. It then checks the client's candidate proof
 * batches against the provider's active credentials. On a match it sends a server proof, derives
 * session keys and switches to sealed envelopes, whose requests are dispatched by message type.
 * Fields are unsynchronized: hotspot completions and RTC answers that finish elsewhere come back
 * through postToOwner and are dropped unless the epochs, ticket and state still match. Any
 * protocol failure goes through fatal, which sends an error envelope, terminates and closes.
 */
package com.mirotra.andfiles.helper.agent.ble;

import com.mirotra.andfiles.helper.agent.ble.AgentBluetoothProtocol.CandidateBatchTracker;
import com.mirotra.andfiles.helper.agent.ble.AgentBluetoothProtocol.CandidateProofBatch;
import com.mirotra.andfiles.helper.agent.ble.AgentBluetoothProtocol.Capabilities;
import com.mirotra.andfiles.helper.agent.ble.AgentBluetoothProtocol.Envelope;
import com.mirotra.andfiles.helper.agent.ble.AgentBluetoothProtocol.ErrorBody;
import com.mirotra.andfiles.helper.agent.ble.AgentBluetoothProtocol.Hello;
import com.mirotra.andfiles.helper.agent.ble.AgentBluetoothProtocol.NetworkSnapshot;
import com.mirotra.andfiles.helper.agent.ble.AgentBluetoothProtocol.ProtocolException;
import com.mirotra.andfiles.helper.agent.ble.AgentBluetoothProtocol.Reassembler;
import com.mirotra.andfiles.helper.agent.ble.AgentBluetoothProtocol.ReplayWindow;
import com.mirotra.andfiles.helper.agent.ble.AgentBluetoothProtocol.ServerProof;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import agent.admin.AnswerResult;
import agent.admin.OutputListener;
import agent.admin.PeerObserver;
import agent.admin.SyncProtocol;

/**
 * Pure per-connection BLE control state machine.
 */
final class BleControlSession {

    /**
     * Hooks the session calls out to: writing an encoded envelope, reporting authentication
     * results and authenticated traffic, running a task on the owner, and ending the connection.
     */
    interface Callbacks {
        void sendEnvelope(byte[] envelope);

        void onAuthenticated(String clientId);

        void onAuthFailure();

        void onAuthenticatedActivity();

        void postToOwner(Runnable task);

        void terminate(String reason);
    }

    /**
     * onNotifySubscribed moves AWAIT_SUBSCRIBE straight to AWAIT_CANDIDATE, emitServerProof sets
     * AUTHENTICATED, and closeState sets CLOSED. After CLOSED, onEnvelope, onNotifySubscribed,
     * pushNetworkSnapshot and fatal return at once.
     */
    private enum State { AWAIT_SUBSCRIBE, AWAIT_HELLO_SENT, AWAIT_CANDIDATE, AUTHENTICATED, CLOSED }

    /**
     * Process-wide counter, so each session instance gets its own sessionEpoch.
     */
    private static final AtomicLong NEXT_SESSION_EPOCH = new AtomicLong();

    private final Callbacks callbacks;
    private final BleCredentialProvider credentialProvider;
    private final BleCommandHandler commandHandler;
    private final SecureRandom random;
    /**
     * Stamped on each pending hotspot response and compared again when its result arrives.
     */
    private final long sessionEpoch = NEXT_SESSION_EPOCH.incrementAndGet();
    /**
     * Bumped by closeState, so hotspot results and RTC callbacks that captured the old value no
     * longer match and are dropped.
     */
    private long lifecycleEpoch = 1;

    private State state = State.AWAIT_SUBSCRIBE;
    /**
     * -1 until onNotifySubscribed locks it; any positive value counts as locked. It is the frame
     * limit for every preflight, open, seal and plaintext encode.
     */
    private int attPayloadMax = -1;
    /**
     * Pre-incremented by nextOutgoingSequence, so the Hello goes out with sequence 1.
     */
    private long outgoingSequence;
    private long nextPendingToken;
    private Reassembler reassembler;
    /**
     * Keyed by token; the LinkedHashMap makes closeState run cancel hooks in dispatch order.
     */
    private final Map<Long, PendingHotspotResponse> pendingHotspotResponses = new LinkedHashMap<>();

    /**
     * Set by bindAdvertNonce; it must hold exactly 4 bytes before onNotifySubscribed, or the Hello
     * cannot be built.
     */
    private byte[] advertNonceHolder;
    private Hello hello;
    /**
     * Taken from the first candidate batch and kept for verifying later batches, the server proof
     * and key derivation.
     */
    private byte[] macNonce;
    private AgentBluetoothProtocol.SessionKeys sessionKeys;

    private String matchedClientId;
    private byte[] matchedSecret;
    /**
     * Every inbound envelope's sequence goes through this one window, both before and after
     * authentication.
     */
    private final ReplayWindow inboundReplay = new ReplayWindow();
    private final CandidateBatchTracker batchTracker = new CandidateBatchTracker();
    /**
     * The RTC ticket in progress (its offer's request id, 0 for none), its peer once answered, and
     * the client's candidates that arrived before the peer.
     */
    private long rtcTicket;
    private PeerObserver rtcPeer;
    /**
     * Non-null exactly while rtcTicket is nonzero: dispatchRtc sets both together and endRtc
     * clears both together.
     */
    private List<Map<String, Object>> rtcPendingCandidates;

    BleControlSession(Callbacks callbacks, BleCredentialProvider credentialProvider,
            BleCommandHandler commandHandler, SecureRandom random) {
        this.callbacks = callbacks;
        this.credentialProvider = credentialProvider;
        this.commandHandler = commandHandler;
        this.random = random;
    }

    boolean isAuthenticated() {
        return state == State.AUTHENTICATED;
    }

    boolean isClosed() {
        return state == State.CLOSED;
    }

    String matchedClientId() {
        return matchedClientId;
    }

    boolean isAttPayloadMaxLocked() {
        return attPayloadMax > 0;
    }

    int lockedAttPayloadMax() {
        return attPayloadMax;
    }

    /**
     * Acts only once, from AWAIT_SUBSCRIBE. It locks the ATT payload size and sizes the
     * reassembler to it. It then sends a plaintext type 1 Hello holding the advert nonce and two
     * fresh 16-byte random values. The Hello is kept in a field because proof checks and key
     * derivation need it. An unbound nonce throws code 15, which fatal turns into a plaintext
     * error and termination.
     */
    void onNotifySubscribed(int locked) {
        if (state != State.AWAIT_SUBSCRIBE) {
            return;
        }
        try {
            attPayloadMax = locked;
            reassembler = new Reassembler(attPayloadMax);
            byte[] helloBody = AgentBluetoothProtocol.encodeHello(this.hello = new Hello(
                    0,
                    currentAdvertNonce(),
                    randomBytes(16),
                    randomBytes(16)));
            byte[] helloEnvelope = AgentBluetoothProtocol.encodePlaintextEnvelope(
                    1,
                    0,
                    nextOutgoingSequence(),
                    helloBody,
                    attPayloadMax);
            // The state moves before the send, so the session already expects a candidate batch
            // once the Hello is out.
            state = State.AWAIT_CANDIDATE;
            callbacks.sendEnvelope(helloEnvelope);
        } catch (ProtocolException e) {
            fatal(e.errorCode, "hello encode: " + e.getMessage());
        }
    }

    /**
     * Null until notifications are subscribed.
     */
    Reassembler reassembler() {
        return reassembler;
    }

    /**
     * The state picks the expected framing: plaintext before authentication, sealed after it. A
     * ProtocolException from preflight, the replay window, decoding or either handler ends the
     * session with that exception's code.
     */
    void onEnvelope(byte[] envelopeBytes) {
        if (state == State.CLOSED) {
            return;
        }
        try {
            boolean encrypted = state == State.AUTHENTICATED;
            AgentBluetoothProtocol.EnvelopeHeader header =
                    AgentBluetoothProtocol.preflightEnvelope(envelopeBytes, attPayloadMax, encrypted);
            // The sequence is recorded before either handler runs.
            inboundReplay.accept(header.sequence);
            if (!encrypted) {
                onUnauthenticatedEnvelope(header, envelopeBytes);
            } else {
                onAuthenticatedEnvelope(header, envelopeBytes);
            }
        } catch (ProtocolException e) {
            fatal(e.errorCode, "envelope: " + e.getMessage());
        }
    }

    /**
     * Before authentication only plaintext type 2 candidate proof batches are allowed; anything
     * else is fatal with code 3. A match answers immediately. Without one, the session waits for
     * further batches until the tracker reports it is finished, then refuses and closes.
     */
    private void onUnauthenticatedEnvelope(AgentBluetoothProtocol.EnvelopeHeader header, byte[] raw)
            throws ProtocolException {
        if (header.encrypted) {
            fatal(3, "encrypted before auth");
            return;
        }
        if (header.messageType != 2) {
            fatal(3, "unexpected pre-auth messageType " + header.messageType);
            return;
        }
        // No key and mode 0, because this phase is plaintext.
        AgentBluetoothProtocol.Envelope envelope = AgentBluetoothProtocol.open(raw, null, 0, attPayloadMax, false);
        CandidateProofBatch batch = AgentBluetoothProtocol.decodeCandidateProofBatch(envelope.plaintext);
        batchTracker.accept(batch);
        if (macNonce == null) {
            macNonce = batch.macNonce.clone();
        }
        Match match = matchCandidateBatch(batch);
        if (match != null) {
            emitServerProof(match, batch.batchIndex);
            return;
        }
        if (batchTracker.isFinished()) {
            sendUnauthorized();
        }
    }

    /**
     * Checks every proof in the batch against every active credential, skipping secrets that are
     * null or not 32 bytes. The first credential in provider order that verifies wins, and the
     * loops still check the remaining pairs. Example: credentials A (16-byte secret), B and C,
     * with two proofs where only proof 2 verifies under C. A is skipped, B is tried twice, and the
     * result is Match(C). With no hit it returns null. The secret is cloned for the session.
     */
    private Match matchCandidateBatch(CandidateProofBatch batch) throws ProtocolException {
        List<BleCredentialProvider.BleCredential> credentials = credentialProvider.activeCredentials();
        Match success = null;
        for (BleCredentialProvider.BleCredential credential : credentials) {
            if (credential.bleSecret == null
                    || credential.bleSecret.length != 32) {
                continue;
            }
            for (byte[] proof : batch.proofs) {
                if (AgentBluetoothProtocol.verifyCandidateProof(
                        credential.bleSecret,
                        hello,
                        macNonce,
                        proof) && success == null) {
                    success = new Match(credential.clientId, credential.bleSecret.clone());
                }
            }
        }
        return success;
    }

    /**
     * Sends the server proof as plaintext type 3, echoing the batch index. The envelope is encoded
     * while the state is still unauthenticated, so it goes out plaintext. Keys and AUTHENTICATED
     * are set before the send, so the client's next envelope is opened as sealed. The initial type
     * 32 snapshot push comes last because it requires AUTHENTICATED.
     */
    private void emitServerProof(Match match, int batchIndex) throws ProtocolException {
        byte[] serverProof = AgentBluetoothProtocol.serverProof(match.secret, hello, macNonce);
        byte[] body = AgentBluetoothProtocol.encodeServerProof(
                new ServerProof(serverProof, batchIndex));
        byte[] envelope = AgentBluetoothProtocol.encodePlaintextEnvelope(
                3,
                0,
                nextOutgoingSequence(),
                body,
                attPayloadMax);
        sessionKeys = AgentBluetoothProtocol.deriveSessionKeys(match.secret, hello, macNonce);
        matchedClientId = match.clientId;
        matchedSecret = match.secret;
        state = State.AUTHENTICATED;
        callbacks.sendEnvelope(envelope);
        callbacks.onAuthenticated(matchedClientId);
        pushNetworkSnapshot();
    }

    /**
     * Sends plaintext error code 1 with request id 0. An encode failure is ignored, so the failure
     * report, termination and close still happen.
     */
    private void sendUnauthorized() {
        try {
            byte[] body = AgentBluetoothProtocol.encodeError(
                    new ErrorBody(1, 0, ""));
            byte[] envelope = AgentBluetoothProtocol.encodePlaintextEnvelope(
                    127,
                    0,
                    nextOutgoingSequence(),
                    body,
                    attPayloadMax);
            callbacks.sendEnvelope(envelope);
        } catch (ProtocolException ignored) {
        }
        callbacks.onAuthFailure();
        callbacks.terminate("unauthorized");
        closeState();
    }

    /**
     * After authentication, plaintext is fatal. Envelopes are opened with the inbound key
     * macToAndroid, while replies are sealed with androidToMac. Direct requests are answered with
     * the type one higher (16→17, 18→19, 20→21, 28→29) and echo the request id. Unknown types are
     * fatal with code 3.
     */
    private void onAuthenticatedEnvelope(AgentBluetoothProtocol.EnvelopeHeader header, byte[] raw)
            throws ProtocolException {
        if (!header.encrypted) {
            fatal(3, "plaintext after auth");
            return;
        }
        Envelope envelope = AgentBluetoothProtocol.open(
                raw,
                sessionKeys.macToAndroid,
                1,
                attPayloadMax,
                true);
        // Activity is reported for each envelope that opens, before its type is examined.
        callbacks.onAuthenticatedActivity();
        byte[] body = envelope.plaintext;
        long requestId = header.requestId;
        switch (header.messageType) {
            case 16:
                sendEncrypted(17, requestId, encodeCapabilities());
                break;

            case 18:
                sendNetworkSnapshotResponse(19, requestId);
                break;

            case 20:
                sendNetworkSnapshotResponse(21, requestId);
                break;

            case 22:
            case 24:
            case 26:
            case 30:
                // Hotspot requests can answer later through dispatchHotspot's completion path.
                dispatchHotspot(header.messageType, body, requestId);
                break;

            case 28:
                sendEncrypted(29, requestId,
                        AgentBluetoothProtocol.encodePing(AgentBluetoothProtocol.decodePing(body)));
                break;

            case 48:
            case 64:
            case 65:
                dispatchRtc(header.messageType, body, requestId);
                break;

            default:
                fatal(3, "unknown authenticated messageType " + header.messageType);
                break;
        }
    }

    /**
     * Without hotspot support this is fatal with code 3. The handler returns a finished result, a
     * pending dispatch with an optional cancel hook, or null. A null or a throw becomes non-fatal
     * error 15, and the registered entry is dropped in every non-pending case.
     */
    private void dispatchHotspot(int messageType, byte[] body, long requestId) throws ProtocolException {
        if (!commandHandler.supportsHotspot()) {
            fatal(3, "hotspot unsupported");
            return;
        }
        PendingHotspotResponse pending = new PendingHotspotResponse(
                ++nextPendingToken,
                sessionEpoch,
                lifecycleEpoch,
                requestId);
        // Registered before handleHotspot runs, so a completion posted from inside the call finds
        // its entry.
        pendingHotspotResponses.put(pending.token, pending);
        BleCommandHandler.HotspotDispatch dispatch;
        try {
            dispatch = commandHandler.handleHotspot(
                    messageType,
                    body,
                    matchedClientId,
                    requestId,
                    result -> callbacks.postToOwner(
                            () -> completeHotspotOnOwner(pending, result)));
        } catch (Throwable failure) {
            pendingHotspotResponses.remove(pending.token);
            sendError(15, requestId, "hotspot dispatch failed");
            return;
        }
        if (dispatch == null) {
            pendingHotspotResponses.remove(pending.token);
            sendError(15, requestId, "hotspot null dispatch");
        } else if (dispatch.pending) {
            // Kept so closeState can cancel work still running when the session closes.
            pending.cancelPending = dispatch.cancelPending;
        } else {
            pendingHotspotResponses.remove(pending.token);
            emitHotspotResult(requestId, dispatch.immediateResult);
        }
    }

    /**
     * Removing by token and checking identity drops a result whose entry is already gone. Example:
     * the session closes, the map is cleared and lifecycleEpoch goes from 1 to 2; a late result
     * then finds nothing and returns. The epoch and state checks drop the rest.
     */
    private void completeHotspotOnOwner(
            PendingHotspotResponse pending,
            BleCommandHandler.HotspotResult result) {
        PendingHotspotResponse active = pendingHotspotResponses.remove(pending.token);
        if (active != pending) return;
        if (active.sessionEpoch != sessionEpoch
                || active.lifecycleEpoch != lifecycleEpoch
                || state != State.AUTHENTICATED) {
            return;
        }
        try {
            emitHotspotResult(active.requestId, result);
        } catch (ProtocolException e) {
            fatal(e.errorCode, "async hotspot response: " + e.getMessage());
        }
    }

    /**
     * A success is sealed under the handler's own response type. A failure uses the handler's
     * error code, so sendError closes the session when that code is outside 8 and 10–15.
     */
    private void emitHotspotResult(long requestId, BleCommandHandler.HotspotResult result)
            throws ProtocolException {
        if (result == null) {
            sendError(15, requestId, "hotspot null result");
        } else if (result.success) {
            sendEncrypted(result.responseMessageType, requestId, result.responsePayload);
        } else {
            sendError(result.errorCode, requestId, result.errorDetail);
        }
    }

    /**
     * RTC signalling, gated by capability 0x10: 48 carries the client's offer
     * {"t":"offer","att","sdp"} and the agent's answer {"t":"answer","sdp","fp","mac"}, 64 the
     * candidates {"cand","mid","mline"} of the current ticket both ways, 65 the ticket's end from
     * the client and the agent's errors {"t":"error","error"}. An offer is refused unless its att
     * is the locked ATT payload size, at least 182.
     */
    private void dispatchRtc(int messageType, byte[] body, long requestId) throws ProtocolException {
        // Capability bit 0x10 of the device identity; without it, any RTC message is fatal.
        if ((credentialProvider.deviceIdentity().capabilityBits & 0x10) == 0) {
            fatal(3, "rtc unsupported");
            return;
        }
        // Bodies over 8192 bytes get a non-fatal PROTO error and leave any ticket as it is.
        if (body.length > 8192) {
            sendRtcError(requestId, "PROTO");
            return;
        }
        Map<String, Object> message;
        try {
            message = SyncProtocol.parseJsonObject(new String(body, StandardCharsets.UTF_8));
        } catch (IOException e) {
            message = null;
        }
        if (messageType == 48) {
            // A new offer ends the ticket in progress, so its candidates cannot mix with the new one.
            endRtc();
            String sdp = SyncProtocol.getStringOr(message, "sdp", "");
            // The request id becomes the ticket, and 0 means no ticket, so an offer must carry a
            // nonzero id.
            if (requestId == 0 || !"offer".equals(SyncProtocol.getStringOr(message, "t", "")) || sdp.isEmpty()) {
                sendRtcError(requestId, "PROTO");
            } else if (SyncProtocol.getLongOr(message, "att", 0) != attPayloadMax) {
                sendRtcError(requestId, "att-mismatch");
            } else if (attPayloadMax < 182) {
                sendRtcError(requestId, "rtc-unavailable");
            } else {
                rtcTicket = requestId;
                rtcPendingCandidates = new ArrayList<>();
                // Captured so the answer thread's result can be checked against a close that
                // happens meanwhile.
                long epoch = lifecycleEpoch;
                Thread answer = new Thread(() -> answerRtcOffer(requestId, epoch, sdp), "ble-rtc-signal-answer");
                // A daemon thread, so a pending answer does not keep the process alive.
                answer.setDaemon(true);
                answer.start();
            }
        } else if (rtcTicket != 0 && requestId == rtcTicket) {
            // Anything for another ticket is ignored.
            if (messageType == 65) {
                // A client end notice closes the ticket and gets no reply.
                endRtc();
            } else if (!SyncProtocol.getStringOr(message, "cand", "").isEmpty()) {
                // Candidates that arrive before the answer are buffered; after it, they go
                // straight to the peer.
                if (rtcPeer == null) rtcPendingCandidates.add(message);
                else addRtcCandidate(message);
            }
        }
    }

    /**
     * Runs on its own thread, as the answer waits on WebRTC; the result is taken on the owner only
     * while the ticket and the session are still the ones that asked.
     */
    private void answerRtcOffer(long ticket, long epoch, String sdp) {
        PeerObserver peer = null;
        AnswerResult answer = null;
        // Kept when createRtcPeer returns null or no answer comes back; a RuntimeException
        // replaces it with its message.
        String error = "rtc-unavailable";
        try {
            // The RtcOutput is bound to this ticket and epoch, so the peer's later output is
            // filtered the same way.
            peer = commandHandler.createRtcPeer(matchedClientId, matchedSecret, new RtcOutput(ticket, epoch));
            if (peer != null) answer = peer.onOfferReceived(sdp);
        } catch (RuntimeException failed) {
            error = "answer failed: " + failed.getMessage();
        }
        PeerObserver created = peer;
        AnswerResult answered = answer;
        String failure = error;
        // On the owner: if the ticket went stale or the answer failed, any created peer is
        // disconnected, and only a still-current ticket gets an error and is ended. On success the
        // peer is installed, buffered candidates are replayed in arrival order, and then the type
        // 48 answer is sent under the ticket.
        callbacks.postToOwner(() -> {
            boolean current = isCurrentRtc(ticket, epoch);
            if (!current || answered == null) {
                if (created != null) created.onDisconnected();
                if (current) {
                    endRtc();
                    sendRtcErrorOnOwner(ticket, failure);
                }
                return;
            }
            rtcPeer = created;
            for (Map<String, Object> candidate : rtcPendingCandidates) addRtcCandidate(candidate);
            rtcPendingCandidates.clear();
            try {
                sendEncrypted(48, ticket, SyncProtocol.answerJson(answered).getBytes(StandardCharsets.UTF_8));
            } catch (ProtocolException e) {
                fatal(e.errorCode, "rtc answer: " + e.getMessage());
            }
        });
    }

    /**
     * Accepted tickets are never 0, so after endRtc no callback can match.
     */
    private boolean isCurrentRtc(long ticket, long epoch) {
        return ticket == rtcTicket && epoch == lifecycleEpoch && state == State.AUTHENTICATED;
    }

    /**
     * Missing fields default to mline 0, mid null and cand "". rtcPeer must already be set, which
     * both callers ensure.
     */
    private void addRtcCandidate(Map<String, Object> candidate) {
        rtcPeer.addRemoteCandidate((int) SyncProtocol.getLongOr(candidate, "mline", 0),
                SyncProtocol.getStringOr(candidate, "mid", null), SyncProtocol.getStringOr(candidate, "cand", ""));
    }

    /**
     * The fields are cleared before onDisconnected runs, so the session already shows no ticket
     * during that call. With nothing in progress it only resets the fields.
     */
    private void endRtc() {
        PeerObserver peer = rtcPeer;
        rtcTicket = 0;
        rtcPeer = null;
        rtcPendingCandidates = null;
        if (peer != null) peer.onDisconnected();
    }

    /**
     * Sent sealed on type 65 under the given request id, which is the ticket for ticket errors.
     */
    private void sendRtcError(long requestId, String error) throws ProtocolException {
        sendEncrypted(65, requestId, ("{\"t\":\"error\",\"error\":" + SyncProtocol.quoteJson(error) + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Variant for owner tasks, which cannot throw: an encode failure becomes fatal.
     */
    private void sendRtcErrorOnOwner(long ticket, String error) {
        try {
            sendRtcError(ticket, error);
        } catch (ProtocolException e) {
            fatal(e.errorCode, "rtc error: " + e.getMessage());
        }
    }

    /**
     * The peer's local candidates go to the client on 64 and an ICE failure on 65 as error
     * "ice-failed", each through the owner while its ticket is current.
     */
    private final class RtcOutput implements OutputListener {
        /**
         * The ticket and epoch this listener belongs to; output for any other ticket or epoch is
         * dropped.
         */
        final long ticket;
        final long epoch;

        RtcOutput(long ticket, long epoch) {
            this.ticket = ticket;
            this.epoch = epoch;
        }

        @Override public void onOutput(int sdpMLineIndex, String sdpMid, String candidate) {
            callbacks.postToOwner(() -> {
                if (!isCurrentRtc(ticket, epoch)) return;
                try {
                    // The keys cand, mid and mline are the same ones addRtcCandidate reads from
                    // the client.
                    sendEncrypted(64, ticket, ("{\"cand\":" + SyncProtocol.quoteJson(candidate) + ",\"mid\":"
                            + SyncProtocol.quoteJson(sdpMid) + ",\"mline\":" + sdpMLineIndex + "}")
                            .getBytes(StandardCharsets.UTF_8));
                } catch (ProtocolException e) {
                    fatal(e.errorCode, "rtc candidate: " + e.getMessage());
                }
            });
        }

        @Override public void onDone() {
            callbacks.postToOwner(() -> {
                if (!isCurrentRtc(ticket, epoch)) return;
                endRtc();
                sendRtcErrorOnOwner(ticket, "ice-failed");
            });
        }
    }

    /**
     * Read fresh from the provider on each type 16 request.
     */
    private byte[] encodeCapabilities() throws ProtocolException {
        BleCredentialProvider.DeviceIdentity identity = credentialProvider.deviceIdentity();
        return AgentBluetoothProtocol.encodeCapabilities(new Capabilities(
                identity.capabilityBits,
                identity.buildFlavor,
                identity.serial,
                identity.deviceName));
    }

    /**
     * A missing snapshot is non-fatal error 15, and the session stays open.
     */
    private void sendNetworkSnapshotResponse(int responseType, long requestId) throws ProtocolException {
        NetworkSnapshot snapshot = commandHandler.networkSnapshot();
        if (snapshot == null) {
            sendError(15, requestId, "snapshot unavailable");
            return;
        }
        sendEncrypted(responseType, requestId, AgentBluetoothProtocol.encodeNetworkSnapshot(snapshot));
    }

    /**
     * Unsolicited type 32 with request id 0. It does nothing before authentication or when no
     * snapshot is available.
     */
    void pushNetworkSnapshot() {
        if (state != State.AUTHENTICATED) {
            return;
        }
        try {
            NetworkSnapshot snapshot = commandHandler.networkSnapshot();
            if (snapshot == null) return;
            sendEncrypted(32,
                    0,
                    AgentBluetoothProtocol.encodeNetworkSnapshot(snapshot));
        } catch (ProtocolException e) {
            fatal(e.errorCode, "push snapshot: " + e.getMessage());
        }
    }

    /**
     * Only valid after authentication, because it needs sessionKeys. Each call takes the next
     * outgoing sequence.
     */
    private void sendEncrypted(int messageType, long requestId, byte[] body) throws ProtocolException {
        byte[] envelope = AgentBluetoothProtocol.seal(
                messageType,
                requestId,
                nextOutgoingSequence(),
                2,
                sessionKeys.androidToMac,
                body,
                attPayloadMax);
        callbacks.sendEnvelope(envelope);
    }

    /**
     * The error goes out before termination, so the client receives it. Example: code 15 leaves
     * the session open, while code 3 terminates with "error 3" and closes.
     */
    private void sendError(int errorCode, long requestId, String detail) throws ProtocolException {
        byte[] body = AgentBluetoothProtocol.encodeError(
                new ErrorBody(errorCode, requestId, detail == null ? "" : detail));
        // Every error code outside this set ends the session.
        boolean fatal = errorCode != 8
                && errorCode != 10
                && errorCode != 11
                && errorCode != 12
                && errorCode != 13
                && errorCode != 14
                && errorCode != 15;
        sendEncrypted(127, requestId, body);
        if (fatal) {
            callbacks.terminate("error " + errorCode);
            closeState();
        }
    }

    /**
     * Once closed it does nothing, so a chain of failures sends one error. The error is sealed
     * when authenticated with keys, otherwise plaintext. The detail goes only into the terminate
     * reason; the error body carries an empty detail. Encode failures are ignored, so termination
     * always follows.
     */
    private void fatal(int code, String detail) {
        if (state == State.CLOSED) {
            return;
        }
        try {
            byte[] body = AgentBluetoothProtocol.encodeError(new ErrorBody(code, 0, ""));
            byte[] envelope = state == State.AUTHENTICATED && sessionKeys != null
                    ? AgentBluetoothProtocol.seal(
                    127,
                    0,
                    nextOutgoingSequence(),
                    2,
                    sessionKeys.androidToMac,
                    body,
                    attPayloadMax)
                    : AgentBluetoothProtocol.encodePlaintextEnvelope(
                    127,
                    0,
                    nextOutgoingSequence(),
                    body,
                    attPayloadMax);
            callbacks.sendEnvelope(envelope);
        } catch (ProtocolException ignored) {
        }
        callbacks.terminate(detail);
        closeState();
    }

    /**
     * Package-visible route into fatal for callers outside the session.
     */
    void terminateFatal(int code, String detail) {
        fatal(code, detail);
    }

    /**
     * Closes the session and cancels any pending hotspot responses.
     */
    void close() {
        closeState();
    }

    /**
     * Idempotent. State and epoch change before the cancel hooks run, so anything a hook triggers
     * already sees the session closed. It also disconnects any RTC peer.
     */
    private void closeState() {
        if (state == State.CLOSED) return;
        state = State.CLOSED;
        lifecycleEpoch++;
        for (PendingHotspotResponse pending : pendingHotspotResponses.values()) {
            if (pending.cancelPending != null) {
                try {
                    pending.cancelPending.run();
                } catch (Throwable ignored) {
                    // Cancellation is advisory; the session epoch already fences completion.
                }
            }
        }
        pendingHotspotResponses.clear();
        endRtc();
    }

    int pendingHotspotResponseCount() {
        return pendingHotspotResponses.size();
    }

    /**
     * Shared by plaintext and sealed sends, so the sequence rises across both phases.
     */
    private long nextOutgoingSequence() {
        return ++outgoingSequence;
    }

    private byte[] randomBytes(int length) {
        byte[] out = new byte[length];
        random.nextBytes(out);
        return out;
    }

    /**
     * Stores a copy; null unbinds. The length is checked only when the Hello is built.
     */
    void bindAdvertNonce(byte[] advertNonce) {
        advertNonceHolder = advertNonce == null ? null : advertNonce.clone();
    }

    /**
     * Returns a copy. Any length other than 4 throws code 15.
     */
    private byte[] currentAdvertNonce() throws ProtocolException {
        byte[] nonce = advertNonceHolder;
        if (nonce == null || nonce.length != 4) {
            throw new ProtocolException(15, "advertNonce unbound");
        }
        return nonce.clone();
    }

    /**
     * The secret is the copy made in matchCandidateBatch.
     */
    private static final class Match {
        final String clientId;
        final byte[] secret;

        Match(String clientId, byte[] secret) {
            this.clientId = clientId;
            this.secret = secret;
        }
    }

    /**
     * Its token and epochs are what completeHotspotOnOwner checks. cancelPending is set only for
     * pending dispatches and is run by closeState.
     */
    private static final class PendingHotspotResponse {
        final long token;
        final long sessionEpoch;
        final long lifecycleEpoch;
        final long requestId;
        Runnable cancelPending;

        PendingHotspotResponse(long token, long sessionEpoch, long lifecycleEpoch, long requestId) {
            this.token = token;
            this.sessionEpoch = sessionEpoch;
            this.lifecycleEpoch = lifecycleEpoch;
            this.requestId = requestId;
        }
    }
}
