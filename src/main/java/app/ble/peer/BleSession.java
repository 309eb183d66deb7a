/*
 * Runs one BLE peer's session, from the proof handshake through encrypted request handling to
 * teardown. handleCandidateBatch takes up to three plaintext batches of 32-byte proofs that share
 * one 16-byte nonce and checks them against local candidate digests. On a match it derives a
 * receive key and a send key, sets state to 4 and updates the manager's list of authenticated
 * devices. handleRequest then opens only encrypted packets and answers through sendMessage, which
 * seals each reply under a fresh nextCounter value. reset and disconnect set state 5, bump epoch,
 * close RTC peers, cancel pending requests and then drop the GATT connection.
 */
package app.ble.peer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.os.SystemClock;

import androidx.datastore.preferences.protobuf.k_2;
import auth.HandshakeParams;
import callback.BoundCallback;
import com.google.android.gms.internal.firebase_auth_api.I1_2;
import common.Pair;
import device.Capabilities;
import dispatch.DispatchResult;
import hub.ServiceHub;
import rtc.RtcConfig;
import rtc.RtcPeer;
import service.AnswerCallback;
import service.HotspotResult;
import shared.BuildInfo;
import shared.CandidateQueue;
import shared.Json;
import shared.PeerHandle;
import shared.PeerRegistry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class BleSession {
    /**
     * Shared by every session; incrementAndGet makes the first session's id 1.
     */
    public static final AtomicLong idCounter = new AtomicLong();
    public final long sessionId = idCounter.incrementAndGet();
    /**
     * Each PendingRequest records the epoch current when it was created. Because reset increments
     * it, a request made before a reset carries an older value than the session's.
     */
    public long epoch = 1L;
    /**
     * Source of local handles for pendingRequests; it is pre-incremented, so the first handle is
     * 1.
     */
    public long requestCounter;
    /**
     * One counter covers every outgoing packet, plaintext or sealed, and is advanced only through
     * nextCounter.
     */
    public long messageCounter;
    public k_2 protoState;
    public Channel rtcSession;
    public HandshakeParams handshake;
    public SessionKeys sessionKeys;
    public String remoteId;
    public byte[] bleSecret;
    public byte[] macNonce;
    public byte[] extraData;
    /**
     * Keyed by local handle, not by the peer's request id; insertion order makes reset run cancel
     * actions oldest first.
     */
    public final LinkedHashMap<Long, PendingRequest> pendingRequests = new LinkedHashMap<>();
    /**
     * -1 means unset; it is passed into every envelope encode and open, and the capabilities reply
     * clamps it to 0.
     */
    public int attPayloadMax = -1;
    public final FrameAssembler assembler = new FrameAssembler();
    public final CandidateState candidateState = new CandidateState();
    /**
     * Values used here: 1 at start, 4 once keys are derived, and 5 after reset, which is terminal
     * because reset and sendError return early on it.
     */
    public int state = 1;
    public final I1_2 channel;
    public final I1_2 localConfig;
    public final ServiceHub hub;
    public final SecureRandom random;

    public BleSession(I1_2 channel, I1_2 localConfig, ServiceHub hub, SecureRandom random) {
        this.channel = channel;
        this.localConfig = localConfig;
        this.hub = hub;
        this.random = random;
    }

    public final void reset() {
        // Makes reset idempotent, so disconnect after an earlier reset does not bump epoch twice.
        if (state == 5) return;
        state = 5; epoch++;
        Channel rtc = rtcSession;
        if (rtc != null) {
            // Marking the channel closed makes handleRequest drop any later signalling that
            // reaches this instance.
            rtc.closed = true;
            rtc.peer = null;
            rtc.ticketId = 0L;
            rtc.candidateQueue = null;
            PeerRegistry registry = rtc.registry;
            if (registry != null) {
                long now = System.currentTimeMillis();
                ArrayList<PeerHandle> drained = new ArrayList<>();
                // Handles are collected while holding the registry's monitor and closed only after
                // it is released, so close() never runs under that lock.
                synchronized (registry) {
                    registry.drainInto(now, drained);
                }
                for (PeerHandle handle : drained) {
                    // Each close is isolated, so one throwing peer does not stop the rest from
                    // closing.
                    try { ((RtcPeer) handle).close(); } catch (Throwable ignored) {}
                }
            }
            rtcSession = null;
        }
        for (PendingRequest p : pendingRequests.values()) {
            // Each cancel action runs before the map is cleared, and a throwing action does not
            // stop the others.
            if (p.cancelAction != null) { try { p.cancelAction.run(); } catch (Throwable ignored) {} }
        }
        pendingRequests.clear();
    }

    /**
     * A null result becomes error code 15, which sendErrorMessage treats as non-fatal, so the link
     * stays up. A successful result is answered with its own message type and payload, and a
     * failed one with its own message and code.
     */
    public final void handleHotspotResult(long requestId, HotspotResult result) throws EnvelopeException {
        if (result == null) { sendErrorMessage(requestId, "hotspot null result", 15); return; }
        if (result.ok) sendMessage(requestId, result.messageType, (byte[]) result.payload);
        else sendErrorMessage(requestId, (String) result.message, result.code);
    }

    /**
     * Always ends in disconnect. The error envelope is sealed only in state 4 with keys present
     * and is plaintext otherwise. If encoding throws, packet stays null and the link is still
     * dropped, just without a reply.
     */
    public final void sendError(int code) {
        if (state == 5) return;
        byte[] packet = null;
        try {
            byte[] bytes = "".getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 256) throw new EnvelopeException(3, "error body");
            // error body: code, request id, message length, message
            ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 8).order(ByteOrder.BIG_ENDIAN);
            // Request id is written as 0 here; for an n-byte message the body is n + 8 bytes.
            buffer.putShort((short) code).putInt(0).putShort((short) bytes.length).put(bytes);
            byte[] body = buffer.array();
            long counter = nextCounter();
            packet = state == 4 && sessionKeys != null ? EnvelopeProtocol.sealEnvelope(127, 0L, counter, sessionKeys.sendKey, body, attPayloadMax) : EnvelopeProtocol.encodePlaintext(127, attPayloadMax, counter, body);
        } catch (EnvelopeException ignored) {}
        disconnect(packet);
    }

    /**
     * Pre-increment gives 1 first; no value repeats within a session.
     */
    public final long nextCounter() { return ++messageCounter; }

    public final void handleRequest(DecryptResult result, byte[] packet) throws EnvelopeException {
        // Any plaintext packet after the handshake is fatal.
        if (!result.encrypted) { sendError(3); return; }
        Pair opened = EnvelopeProtocol.openEnvelope(packet, sessionKeys.receiveKey, 1, attPayloadMax, true);
        I1_2 link = channel;
        GattHost host = (GattHost) link.c;
        BleManager manager = host.manager;
        BluetoothDevice device = ((GattConnection) link.b).device;
        // Refreshes the activity time only for devices already in the authenticated map and only
        // on the active host; containsKey keeps this path from adding new entries.
        if (host == manager.activeHost) {
            String address = device.getAddress();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            Map<String, Long> authenticated = manager.authTracker.authenticated;
            if (authenticated.containsKey(address)) authenticated.put(address, elapsedRealtime);
        }
        byte[] body = (byte[]) opened.second;
        // The decrypt counter serves as the request id echoed in every reply to this packet.
        long requestId = result.counter;
        switch (result.messageType) {
            case 16: {
                Capabilities caps = (Capabilities) localConfig.c;
                int flags = caps.flags;
                String name = caps.name;
                String version = caps.version;
                // An unset -1 becomes 0, and field 6 is then left out; for 247 it is written
                // big-endian as the bytes 0x00 and 0xF7.
                int max = Math.max(attPayloadMax, 0);
                String buildTag = BuildInfo.INSTANCE.buildTag;
                if (max < 0 || max > 512) throw new EnvelopeException(3, "capabilities attPayloadMax");
                List<TlvField> fixed = Arrays.asList(new TlvField[]{EnvelopeProtocol.intField(1, flags), EnvelopeProtocol.intField(2, 1), EnvelopeProtocol.intField(3, 0), EnvelopeProtocol.stringField(4, name), EnvelopeProtocol.stringField(5, version)});
                ArrayList<TlvField> fields = new ArrayList<>(fixed);
                if (max > 0) fields.add(new TlvField(6, new byte[]{(byte) (max >>> 8), (byte) max}));
                if (buildTag != null) fields.add(EnvelopeProtocol.stringField(7, buildTag));
                sendMessage(requestId, 17, EnvelopeProtocol.encodeTlv(fields));
                break;
            }
            case 18:
                // Types 18 and 20 get the same status encoding, but their reply types differ: 19
                // and 21.
                sendMessage(requestId, 19, EnvelopeProtocol.encodeNetworkConfig(((StatusMonitor) hub.status).buildStatus()));
                break;
            case 20:
                sendMessage(requestId, 21, EnvelopeProtocol.encodeNetworkConfig(((StatusMonitor) hub.status).buildStatus()));
                break;
            case 22:
            case 24:
            case 26:
            case 30: {
                // When hotspot support is unavailable, a hotspot request ends the session instead
                // of getting a per-request error.
                if (!((HotspotSupport) hub.hotspot).available) { sendError(3); return; }
                // The local handle is separate from the peer's requestId, which only labels the
                // reply.
                long handle = requestCounter + 1;
                requestCounter = handle;
                PendingRequest info = new PendingRequest(handle, sessionId, epoch, requestId);
                pendingRequests.put(handle, info);
                DispatchResult cr;
                // A throwing dispatch removes the entry and gets a non-fatal code 15 reply, so the
                // session continues.
                try { cr = hub.dispatch(result.messageType, body, remoteId, requestId, new SessionPair(this, info)); } catch (Throwable t) { pendingRequests.remove(info.id); sendErrorMessage(requestId, "hotspot dispatch failed", 15); return; }
                // An accepted dispatch completes later, so its cancel action is kept for reset.
                // Otherwise the result is already there: the entry is dropped and the answer goes
                // out at once.
                if (cr.accepted) { info.cancelAction = (Runnable) cr.cancelAction; } else { pendingRequests.remove(handle); handleHotspotResult(requestId, (HotspotResult) cr.result); }
                break;
            }
            case 28: {
                Integer tokenType = 1;
                Set<Integer> known = Collections.singleton(tokenType);
                ArrayList<TlvField> parsed = new ArrayList<>();
                // Indexed by the one-byte field type, so 256 slots cover every value.
                boolean[] seen = new boolean[256];
                int offset = 0;
                int lastType = 0;
                // TLV: 1-byte type, 2-byte big-endian length, value
                while (offset < body.length) {
                    // Example: bytes 01 00 02 AA BB decode to type 1, length 2 and value AA BB,
                    // leaving offset at 5.
                    if (body.length - offset < 3) throw new EnvelopeException(3, "truncated TLV header");
                    int fieldType = body[offset] & 0xff;
                    int valueStart = offset + 3;
                    int length = (body[offset + 1] & 0xff) << 8 | body[offset + 2] & 0xff;
                    if (length > body.length - valueStart) throw new EnvelopeException(3, "truncated TLV value");
                    offset = length + valueStart;
                    byte[] value = Arrays.copyOfRange(body, valueStart, offset);
                    // Unknown types are length-checked and skipped; known ones must appear at most
                    // once, in ascending type order.
                    if (known.contains(fieldType)) {
                        if (seen[fieldType] || fieldType <= lastType) throw new EnvelopeException(3, "known TLV order/duplicate");
                        seen[fieldType] = true;
                        parsed.add(new TlvField(fieldType, value));
                        lastType = fieldType;
                    }
                }
                LinkedHashMap<Integer, byte[]> tlvs = new LinkedHashMap<>();
                for (TlvField field : parsed) tlvs.put(field.type, field.value);
                byte[] token = tlvs.get(tokenType);
                if (token == null) throw new EnvelopeException(3, "missing TLV 1");
                // The token, up to 1024 bytes, is echoed back unchanged as TLV 1 in a type 29
                // reply.
                if (token.length > 1024) throw new EnvelopeException(7, "ping echo");
                if (token.length > 1024) throw new EnvelopeException(7, "ping echo");
                byte[] response = EnvelopeProtocol.encodeTlv(Collections.singletonList(new TlvField(1, token)));
                sendMessage(requestId, 29, response);
                break;
            }
            case 48:
            case 64:
            case 65: {
                // RTC signalling requires bit 0x10 in the local capability flags.
                if ((0x10 & ((Capabilities) localConfig.c).flags) == 0) { sendError(3); return; }
                Channel rtc = rtcSession;
                // The channel is created lazily on the first signalling message. That needs
                // rtcConfig and bleSecret, and bleSecret is set only by a successful candidate
                // match.
                if (rtc == null) {
                    RtcConfig config = (RtcConfig) hub.rtcConfig;
                    if (config != null && bleSecret != null) {
                        rtc = new Channel(new BoundCallback(this, 22), config, attPayloadMax, remoteId, bleSecret, (PeerRegistry) hub.peerRegistry);
                        rtcSession = rtc;
                    }
                }
                if (rtc == null) {
                    byte[] body2 = Json.errorJson("rtc-unavailable").getBytes(StandardCharsets.UTF_8);
                    // This is answered only in state 4, with reply type 65, and the link stays up.
                    if (state == 4) { try { sendMessage(requestId, 65, body2); } catch (EnvelopeException ignored) {} }
                    return;
                }
                if (rtc.closed) return;
                // Bodies over 8192 bytes are answered with a PROTO error instead of being parsed.
                if (body.length > 8192) { rtc.emitError(requestId, "PROTO"); return; }
                switch (result.messageType) {
                    case 48:
                        // An offer needs a nonzero id because it becomes ticketId, where 0 means
                        // no active offer.
                        if (requestId == 0) { rtc.emitError(requestId, "PROTO"); return; }
                        // A new offer tears down any offer still in progress before setting up its
                        // own.
                        if (rtc.ticketId != 0) rtc.reset();
                        Map<String, Object> o;
                        try { o = Json.parseObject(new String(body, StandardCharsets.UTF_8)); } catch (IOException e) { rtc.emitError(requestId, "PROTO"); return; }
                        if (!"offer".equals(Json.getString(o, "t", ""))) { rtc.emitError(requestId, "PROTO"); return; }
                        long att = Json.getLong(o, "att", 0L);
                        // The offer's att must equal the channel's payload limit, and the answer
                        // is refused when that limit is below 182.
                        if (att != rtc.attPayloadMax) { rtc.emitError(requestId, "att-mismatch"); return; }
                        if (rtc.attPayloadMax < 182) { rtc.emitError(requestId, "rtc-unavailable"); return; }
                        String sdp = Json.getString(o, "sdp", "");
                        if (sdp.isEmpty()) { rtc.emitError(requestId, "PROTO"); return; }
                        if (rtc.config == null || rtc.rawKey == null || rtc.rawKey.length == 0) { rtc.emitError(requestId, "rtc-unavailable"); return; }
                        rtc.ticketId = requestId;
                        // The queue is created before the answer thread starts, so candidates that
                        // arrive before a peer exists are buffered rather than lost.
                        rtc.candidateQueue = new CandidateQueue(0);
                        PeerHandle[] handles = new PeerHandle[1];
                        AnswerCallback sx = new AnswerCallback(rtc, requestId, handles);
                        try {
                            SessionTask task = new SessionTask(rtc, sx, sdp, requestId, handles);
                            // The answer is built on a daemon thread, so this handler returns
                            // without waiting and the thread does not keep the process alive.
                            Thread thread = new Thread(task, "ble-rtc-signal-answer");
                            thread.setDaemon(true);
                            thread.start();
                        } catch (Throwable t) {
                            // If the thread cannot start, the ticket and queue are cleared so
                            // later candidates for this id are not buffered.
                            rtc.ticketId = 0;
                            rtc.candidateQueue = null;
                            rtc.emitError(requestId, "rtc-unavailable");
                        }
                        break;
                    case 64: {
                        // Candidates and closes are dropped silently unless rtc.isCurrent accepts
                        // this requestId.
                        if (!rtc.isCurrent(requestId)) return;
                        IceCandidate2 c = null;
                        // Bad JSON or an empty cand value drops the message silently; mid may be
                        // null and mline defaults to 0.
                        try { Map<String, Object> ci = Json.parseObject(new String(body, StandardCharsets.UTF_8)); String cand = Json.getString(ci, "cand", ""); if (!cand.isEmpty()) { String mid = Json.getString(ci, "mid", null); int mline = (int) Json.getLong(ci, "mline", 0L); c = new IceCandidate2(mid, mline, cand); } } catch (IOException ignored) {}
                        if (c == null) return;
                        RtcPeer pa = rtc.peer;
                        // Before the peer exists, candidates are queued; after that they are
                        // applied directly.
                        if (pa == null) {
                            CandidateQueue ca = rtc.candidateQueue;
                            if (ca != null) ca.offer(c);
                        } else {
                            rtc.applyCandidate(pa, c);
                        }
                        break;
                    }
                    case 65:
                        if (!rtc.isCurrent(requestId)) return;
                        rtc.reset();
                        break;
                }
                break;
            }
            default:
                // Any unknown message type ends the session.
                sendError(3);
                break;
        }
    }

    public final void handleCandidateBatch(DecryptResult result, byte[] packet) throws EnvelopeException {
        // Handshake batches must be plaintext with type 2; anything else is fatal.
        if (result.encrypted) { sendError(3); return; }
        if (result.messageType != 2) { sendError(3); return; }
        byte[] body = (byte[]) EnvelopeProtocol.openEnvelope(packet, null, 0, attPayloadMax, false).second;
        // 16-byte nonce, 4 header bytes, then 32-byte proofs
        if (body.length < 52 || (body.length - 20) % 32 != 0) throw new EnvelopeException(3, "candidate batch length");
        ByteBuffer bb = ByteBuffer.wrap(body);
        byte[] nonce = new byte[16]; bb.get(nonce);
        int batchIndex = bb.get() & 0xFF; int count = bb.get() & 0xFF; int flags = bb.get() & 0xFF; int reserved = bb.get() & 0xFF;
        // batchIndex must be 0 to 2 and count 1 to 16. Only flag bit 0, marking the last batch,
        // may be set, reserved must be 0, and batch 2 must carry the last flag.
        if (batchIndex >= 3 || count < 1 || count > 16 || body.length != count * 32 + 20 || (flags & ~1) != 0 || reserved != 0 || (batchIndex == 2 && (flags & 1) == 0)) throw new EnvelopeException(3, "candidate batch fields");
        ArrayList<byte[]> received = new ArrayList<>();
        for (int i = 0; i < count; i++) { byte[] v = new byte[32]; bb.get(v); received.add(v); }
        boolean lastBatch = (flags & 1) != 0;
        CandidateState cs = candidateState;
        // Batches must arrive as 0, 1, 2 in order, and nothing is accepted after one marked last.
        if (cs.ready || batchIndex != cs.kind || cs.kind >= 3) throw new EnvelopeException(3, "candidate batch sequence");
        byte[] seenNonce = (byte[]) cs.macNonce;
        // The first batch fixes the nonce; later batches must repeat it, compared with the
        // constant-time MessageDigest.isEqual.
        if (seenNonce == null) {
            cs.macNonce = Arrays.copyOf(nonce, 16);
        } else if (!MessageDigest.isEqual(seenNonce, nonce)) {
            throw new EnvelopeException(3, "candidate macNonce changed");
        }
        cs.kind++;
        cs.ready = lastBatch;
        if (cs.kind == 3 && !lastBatch) throw new EnvelopeException(3, "third candidate batch must be final");
        if (macNonce == null) macNonce = nonce.clone();
        Candidate matched = null;
        // Every candidate with a 32-byte digest is tested against every proof; the first match in
        // list order is kept.
        for (Candidate cand : (List<Candidate>) localConfig.h()) {
            if (cand.digest.length != 32) continue;
            for (byte[] proof : received) {
                byte[] expected = EnvelopeProtocol.computeMac(cand.digest, EnvelopeProtocol.clientProof, handshake, macNonce);
                if (MessageDigest.isEqual(expected, proof) && matched == null) matched = new Candidate(cand.label, cand.digest.clone());
            }
        }
        I1_2 link = channel;
        if (matched != null) {
            byte[] bleSecret = matched.digest;
            // The reply is the 32-byte server proof plus batchIndex and a zero byte, 34 bytes in
            // all, sent as plaintext type 3.
            byte[] serverProof = EnvelopeProtocol.computeMac(bleSecret, EnvelopeProtocol.serverProof, handshake, macNonce);
            EnvelopeProtocol.requireLength("serverProof", 32, serverProof);
            if (batchIndex < 0 || batchIndex > 2) throw new EnvelopeException(3, "matchedBatchIndex");
            byte[] response = EnvelopeProtocol.concat(serverProof, new byte[]{(byte) batchIndex, 0});
            long counter = nextCounter();
            byte[] out = EnvelopeProtocol.encodePlaintext(3, attPayloadMax, counter, response);
            HandshakeParams params = handshake;
            byte[] nonceCopy = macNonce;
            EnvelopeProtocol.requireLength("bleSecret", 32, bleSecret);
            EnvelopeProtocol.requireLength("macNonce", 16, nonceCopy);
            // The transcript is handshake first, handshake second, the nonce, a 0x01 byte and
            // handshake third.
            byte[] transcript = EnvelopeProtocol.concat((byte[]) params.first, (byte[]) params.second, nonceCopy, new byte[]{1}, (byte[]) params.third);
            // One extract from keySalt and bleSecret feeds two expansions with different labels,
            // giving separate receive and send keys.
            byte[] prk = EnvelopeProtocol.extract(EnvelopeProtocol.keySalt, bleSecret);
            byte[] receiveKey = EnvelopeProtocol.expand(prk, EnvelopeProtocol.concat(EnvelopeProtocol.receiveKeyLabel, transcript));
            byte[] sendKey = EnvelopeProtocol.expand(prk, EnvelopeProtocol.concat(EnvelopeProtocol.sendKeyLabel, transcript));
            sessionKeys = new SessionKeys(receiveKey, sendKey);
            remoteId = matched.label;
            this.bleSecret = bleSecret;
            // Keys and state 4 are set before the reply goes to link.v, so sealed replies are
            // possible from the next packet on.
            state = 4;
            link.v(out);
            GattHost host = (GattHost) link.c;
            BluetoothDevice device = ((GattConnection) link.b).device;
            BleManager manager = host.manager;
            if (host == manager.activeHost) {
                manager.markAuthenticated(device);
                String address = device.getAddress();
                long elapsedRealtime = SystemClock.elapsedRealtime();
                AuthTracker tracker = manager.authTracker;
                int pendingAuths = tracker.pendingAuths;
                // The pending count is decremented but never below 0.
                if (pendingAuths > 0) tracker.pendingAuths = pendingAuths - 1;
                LinkedHashMap<String, Long> authenticated = tracker.authenticated;
                // Removing before putting moves this address to the end of the insertion order
                // with a fresh time.
                authenticated.remove(address);
                authenticated.put(address, elapsedRealtime);
                // keep at most four authenticated devices, dropping the oldest other one
                String evicted = null;
                // Example: with five entries, the one with the oldest time other than this device
                // is removed. If it is still connected to a running host, its GATT connection is
                // cancelled.
                if (authenticated.size() > 4) {
                    long oldest = Long.MAX_VALUE;
                    for (Map.Entry<String, Long> entry : authenticated.entrySet()) {
                        if (entry.getKey().equals(address) || entry.getValue() >= oldest) continue;
                        oldest = entry.getValue();
                        evicted = entry.getKey();
                    }
                    if (evicted != null) authenticated.remove(evicted);
                }
                if (evicted != null && !host.stopped && host.gattServer != null) {
                    GattConnection other = (GattConnection) host.connections.get(evicted);
                    if (other != null) {
                        BluetoothDevice otherDevice = other.device;
                        BluetoothGattServer server = host.gattServer;
                        if (server != null) {
                            try { server.cancelConnection(otherDevice); } catch (Throwable ignored) {}
                        }
                    }
                }
            }
            // Pushed unsolicited, with request id 0 and type 32, right after authentication.
            sendStatusReport();
        } else {
            // With no match on a batch that is not last, the session silently waits for the next
            // one. After the last batch it records a failure and disconnects with plaintext error
            // code 1.
            if (cs.ready) {
                byte[] err = null;
                try {
                    byte[] bytes = "".getBytes(StandardCharsets.UTF_8);
                    if (bytes.length > 256) throw new EnvelopeException(3, "error body");
                    ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 8).order(ByteOrder.BIG_ENDIAN);
                    buffer.putShort((short) 1).putInt(0).putShort((short) bytes.length).put(bytes);
                    byte[] errBody = buffer.array();
                    long counter = nextCounter();
                    err = EnvelopeProtocol.encodePlaintext(127, attPayloadMax, counter, errBody);
                } catch (EnvelopeException ignored) {}
                BleManager manager = ((GattHost) link.c).manager;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                AuthTracker tracker = manager.authTracker;
                ArrayDeque<Long> failures = tracker.failureTimes;
                failures.addLast(elapsedRealtime);
                // failures within the last minute; ten of them block for a minute
                while (!failures.isEmpty() && elapsedRealtime - failures.peekFirst() > 60000L) failures.pollFirst();
                // Example: a tenth failure within 60000 ms sets blockedUntil to now + 60000.
                if (failures.size() >= 10) tracker.blockedUntil = elapsedRealtime + 60000L;
                disconnect(err);
            }
        }
    }

    public final void sendStatusReport() {
        // Sent only in state 4; an encoding failure becomes a fatal sendError carrying the
        // exception's code.
        if (state != 4) return;
        try { sendMessage(0L, 32, EnvelopeProtocol.encodeNetworkConfig(((StatusMonitor) hub.status).buildStatus())); } catch (EnvelopeException e) { e.getMessage(); sendError(e.code); }
    }

    public final void sendMessage(long requestId, int messageType, byte[] body) throws EnvelopeException {
        // Needs sessionKeys to be set; every call uses up one counter value, even if sealing
        // throws.
        byte[] packet = EnvelopeProtocol.sealEnvelope(messageType, requestId, nextCounter(), sessionKeys.sendKey, body, attPayloadMax);
        channel.v(packet);
    }

    public final void sendErrorMessage(long requestId, String message, int code) throws EnvelopeException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        // Request ids must fit in an unsigned 32-bit field because they are written with putInt;
        // messages are capped at 256 bytes.
        if (bytes.length > 256 || requestId < 0L || requestId > 4294967295L) throw new EnvelopeException(3, "error body");
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 8).order(ByteOrder.BIG_ENDIAN);
        buffer.putShort((short) code).putInt((int) requestId).putShort((short) bytes.length).put(bytes);
        byte[] body = buffer.array();
        // Codes 8 and 10 to 15 go out as ordinary replies and keep the link; every other code
        // seals the error and disconnects.
        if (code == 8 || code == 10 || code == 11 || code == 12 || code == 13 || code == 14 || code == 15) sendMessage(requestId, 127, body);
        else disconnect(EnvelopeProtocol.sealEnvelope(127, requestId, nextCounter(), sessionKeys.sendKey, body, attPayloadMax));
    }

    public final void disconnect(byte[] packet) {
        // reset runs first, so state is already 5 when the final packet goes to link.v, and the
        // GATT connection is cancelled last.
        reset();
        I1_2 link = channel;
        if (packet != null) link.v(packet);
        BluetoothDevice device = ((GattConnection) link.b).device;
        BluetoothGattServer server = ((GattHost) link.c).gattServer;
        if (server != null) {
            try { server.cancelConnection(device); } catch (Throwable ignored) {}
        }
    }
}
