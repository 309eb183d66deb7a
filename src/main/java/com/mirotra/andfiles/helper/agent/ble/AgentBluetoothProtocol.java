package com.mirotra.andfiles.helper.agent.ble;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The BLE control channel's wire format: the 34-byte envelope header (version, message type,
 * flags, fragment count, two zero bytes, 32-bit request id, 64-bit sequence, 32-bit payload
 * length, 12-byte nonce), AES-256-GCM sealing with the whole header as associated data, ATT
 * fragments ([count, index, data]), TLV bodies, the candidate-proof handshake and the replay
 * window. Error codes: 3 malformed, 4 version, 5 replay, 6 authentication, 7 size, 15 internal.
 */
final class AgentBluetoothProtocol {

    static final int HEADER_LENGTH = 34;
    static final int TAG_LENGTH = 16;
    static final int MAX_FRAGMENTS = 160;
    static final int MAX_PLAINTEXT_BODY = 4096;
    static final int MAX_ENCRYPTED_BODY = 65_536;

    private static final byte[] CLIENT_PROOF = ascii("client-proof");
    private static final byte[] SERVER_PROOF = ascii("server-proof");
    private static final byte[] KEY_SALT = ascii("DraveTix-BLE-v1-salt");
    private static final byte[] KEY_MAC_TO_ANDROID = ascii("DraveTix-BLE-v1-key-mac-to-android");
    private static final byte[] KEY_ANDROID_TO_MAC = ascii("DraveTix-BLE-v1-key-android-to-mac");

    private AgentBluetoothProtocol() {
    }

    static final class ProtocolException extends Exception {
        final int errorCode;

        ProtocolException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    static final class EnvelopeHeader {
        final int messageType;
        final boolean encrypted;
        final int fragmentCount;
        final long requestId;
        final long sequence;
        final int payloadLength;
        final byte[] nonce;

        EnvelopeHeader(int messageType, boolean encrypted, int fragmentCount, long requestId,
                long sequence, int payloadLength, byte[] nonce) {
            this.messageType = messageType;
            this.encrypted = encrypted;
            this.fragmentCount = fragmentCount;
            this.requestId = requestId;
            this.sequence = sequence;
            this.payloadLength = payloadLength;
            this.nonce = nonce;
        }
    }

    static final class Envelope {
        final EnvelopeHeader header;
        final byte[] plaintext;

        Envelope(EnvelopeHeader header, byte[] plaintext) {
            this.header = header;
            this.plaintext = plaintext;
        }
    }

    /** The server's challenge: flags, the advertised 4-byte nonce, a server nonce and a challenge id. */
    static final class Hello {
        final int flags;
        final byte[] advertNonce;
        final byte[] serverNonce;
        final byte[] challengeId;

        Hello(int flags, byte[] advertNonce, byte[] serverNonce, byte[] challengeId) {
            this.flags = flags;
            this.advertNonce = advertNonce;
            this.serverNonce = serverNonce;
            this.challengeId = challengeId;
        }
    }

    static final class ServerProof {
        final byte[] proof;
        final int batchIndex;

        ServerProof(byte[] proof, int batchIndex) {
            this.proof = proof;
            this.batchIndex = batchIndex;
        }
    }

    static final class ErrorBody {
        final int code;
        final long requestId;
        final String detail;

        ErrorBody(int code, long requestId, String detail) {
            this.code = code;
            this.requestId = requestId;
            this.detail = detail;
        }
    }

    static final class Capabilities {
        final int capabilityBits;
        final int buildFlavor;
        final String serial;
        final String deviceName;

        Capabilities(int capabilityBits, int buildFlavor, String serial, String deviceName) {
            this.capabilityBits = capabilityBits;
            this.buildFlavor = buildFlavor;
            this.serial = serial;
            this.deviceName = deviceName;
        }
    }

    static final class CandidateProofBatch {
        final byte[] macNonce;
        final int batchIndex;
        final boolean last;
        final List<byte[]> proofs;

        CandidateProofBatch(byte[] macNonce, int batchIndex, boolean last, List<byte[]> proofs) {
            this.macNonce = macNonce;
            this.batchIndex = batchIndex;
            this.last = last;
            this.proofs = proofs;
        }
    }

    /** At most three batches, numbered 0..2 in order, sharing one macNonce; batch 2 must be the last. */
    static final class CandidateBatchTracker {
        private int nextIndex;
        private boolean finished;
        private byte[] macNonce;

        void accept(CandidateProofBatch batch) throws ProtocolException {
            if (finished || batch.batchIndex != nextIndex) {
                throw new ProtocolException(3, "candidate batch sequence");
            }
            if (macNonce == null) {
                macNonce = batch.macNonce.clone();
            } else if (!MessageDigest.isEqual(macNonce, batch.macNonce)) {
                throw new ProtocolException(3, "candidate macNonce changed");
            }
            nextIndex++;
            finished = batch.last;
        }

        boolean isFinished() {
            return finished;
        }
    }

    static final class SessionKeys {
        final byte[] macToAndroid;
        final byte[] androidToMac;

        SessionKeys(byte[] macToAndroid, byte[] androidToMac) {
            this.macToAndroid = macToAndroid;
            this.androidToMac = androidToMac;
        }
    }

    /** Sliding 64-entry window over inbound sequences; 0 and anything seen or 64 behind are refused. */
    static final class ReplayWindow {
        private long highest;
        private long seen;

        void accept(long sequence) throws ProtocolException {
            if (sequence <= 0) {
                throw new ProtocolException(5, "sequence zero/negative");
            }
            if (highest == 0 || sequence > highest) {
                long delta = sequence - highest;
                seen = highest == 0 || delta >= 64 ? 1 : (seen << delta) | 1;
                highest = sequence;
                return;
            }
            long delta = highest - sequence;
            if (delta >= 64 || (seen & (1L << delta)) != 0) {
                throw new ProtocolException(5, "duplicate/out-of-window sequence");
            }
            seen |= 1L << delta;
        }
    }

    /**
     * Joins the ATT writes of one envelope: fragments arrive in order, each carrying the same
     * count; the envelope is handed out when the last one arrives.
     */
    static final class Reassembler {
        private final int attPayloadMax;
        private ByteArrayOutputStream pending;
        private int expectedCount;
        private int nextIndex;

        Reassembler(int attPayloadMax) {
            this.attPayloadMax = attPayloadMax;
        }

        byte[] accept(byte[] fragment, boolean authenticated) throws ProtocolException {
            if (fragment == null || fragment.length < 3 || fragment.length > attPayloadMax) {
                throw new ProtocolException(3, "fragment length");
            }
            int count = fragment[0] & 255;
            int index = fragment[1] & 255;
            if (count < 1 || count > MAX_FRAGMENTS) {
                throw new ProtocolException(3, "fragment count");
            }
            if (pending == null) {
                if (index != 0) throw new ProtocolException(3, "fragment index");
                pending = new ByteArrayOutputStream();
                expectedCount = count;
                nextIndex = 0;
            } else if (count != expectedCount || index != nextIndex) {
                pending = null;
                throw new ProtocolException(3, "fragment sequence");
            }
            pending.write(fragment, 2, fragment.length - 2);
            long limit = HEADER_LENGTH + (authenticated ? MAX_ENCRYPTED_BODY + TAG_LENGTH : MAX_PLAINTEXT_BODY);
            if (pending.size() > limit) {
                pending = null;
                throw new ProtocolException(7, "envelope too large");
            }
            if (++nextIndex < expectedCount) {
                return null;
            }
            byte[] envelope = pending.toByteArray();
            pending = null;
            return envelope;
        }
    }

    static final class ScanResponse {
        final int capabilityBits;
        final byte[] advertNonce;

        ScanResponse(int capabilityBits, byte[] advertNonce) {
            this.capabilityBits = capabilityBits;
            this.advertNonce = advertNonce;
        }
    }

    /** NONE, the agent's own hotspot (with its gateway), or another app's hotspot. */
    enum HotspotState {
        NONE(0), DRAVETIX(1), EXTERNAL(2);

        final int value;

        HotspotState(int value) {
            this.value = value;
        }
    }

    /** kind 0 Wi-Fi, 1 tunnel, 2 cellular. */
    static final class Endpoint {
        final int kind;
        final String addr;

        Endpoint(int kind, String addr) {
            this.kind = kind;
            this.addr = addr;
        }

        @Override public boolean equals(Object other) {
            return other instanceof Endpoint && ((Endpoint) other).kind == kind
                    && Objects.equals(((Endpoint) other).addr, addr);
        }

        @Override public int hashCode() {
            return kind * 31 + Objects.hashCode(addr);
        }
    }

    static final class NetworkSnapshot {
        final boolean wifiPresent;
        final String wifiSsid;
        final List<String> wifiAddresses;
        final boolean cellular;
        final HotspotState hotspotState;
        final String hotspotGateway;
        final int amdpPort;
        final List<Endpoint> endpoints;

        NetworkSnapshot(boolean wifiPresent, String wifiSsid, List<String> wifiAddresses,
                boolean cellular, HotspotState hotspotState, String hotspotGateway, int amdpPort,
                List<Endpoint> endpoints) {
            this.wifiPresent = wifiPresent;
            this.wifiSsid = wifiSsid;
            this.wifiAddresses = wifiAddresses;
            this.cellular = cellular;
            this.hotspotState = hotspotState;
            this.hotspotGateway = hotspotGateway;
            this.amdpPort = amdpPort;
            this.endpoints = endpoints;
        }
    }

    // ---- envelopes ----

    static byte[] encodePlaintextEnvelope(int messageType, long requestId, long sequence, byte[] body,
            int attPayloadMax) throws ProtocolException {
        checkIdentifiers(messageType, requestId, sequence);
        if (body.length > MAX_PLAINTEXT_BODY) throw new ProtocolException(7, "plaintext body");
        int fragments = fragmentCount(attPayloadMax, HEADER_LENGTH + (long) body.length);
        byte[] header = header(messageType, false, fragments, requestId, sequence, body.length, new byte[12]);
        return concat(header, body);
    }

    /** direction 2 is agent to client, 1 client to agent; the nonce is direction and sequence. */
    static byte[] seal(int messageType, long requestId, long sequence, int direction, byte[] key,
            byte[] body, int attPayloadMax) throws ProtocolException {
        checkIdentifiers(messageType, requestId, sequence);
        requireLength("AES-256 key", 32, key);
        if (body.length > MAX_ENCRYPTED_BODY) throw new ProtocolException(7, "encrypted body");
        int fragments = fragmentCount(attPayloadMax, HEADER_LENGTH + TAG_LENGTH + (long) body.length);
        byte[] nonce = nonce(direction, sequence);
        byte[] header = header(messageType, true, fragments, requestId, sequence, body.length, nonce);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(header);
            return concat(header, cipher.doFinal(body));
        } catch (GeneralSecurityException e) {
            throw new ProtocolException(15, "AES-GCM seal failed");
        }
    }

    /** Checks the header against the frame's length and the expected phase, without decrypting. */
    static EnvelopeHeader preflightEnvelope(byte[] frame, int attPayloadMax, boolean encrypted)
            throws ProtocolException {
        if (frame == null || frame.length < HEADER_LENGTH) {
            throw new ProtocolException(3, "truncated envelope header");
        }
        ByteBuffer in = ByteBuffer.wrap(frame);
        int version = in.get() & 255;
        int messageType = in.get() & 255;
        int flags = in.get() & 255;
        int fragments = in.get() & 255;
        int reserved = in.getShort();
        long requestId = in.getInt() & 0xffffffffL;
        long sequence = in.getLong();
        long payloadLength = in.getInt() & 0xffffffffL;
        byte[] nonce = new byte[12];
        in.get(nonce);
        if (version != 1) throw new ProtocolException(4, "envelope version");
        if ((flags & ~1) != 0 || reserved != 0 || fragments < 1 || fragments > MAX_FRAGMENTS) {
            throw new ProtocolException(3, "envelope header fields");
        }
        boolean sealed = (flags & 1) != 0;
        if (sealed != encrypted) throw new ProtocolException(3, "encryption phase");
        if (!sealed && !MessageDigest.isEqual(nonce, new byte[12])) {
            throw new ProtocolException(3, "plaintext nonce");
        }
        if (payloadLength > (sealed ? MAX_ENCRYPTED_BODY : MAX_PLAINTEXT_BODY)) {
            throw new ProtocolException(7, "payload length");
        }
        long expected = HEADER_LENGTH + payloadLength + (sealed ? TAG_LENGTH : 0);
        if (expected != frame.length) throw new ProtocolException(3, "envelope length");
        if (fragmentCount(attPayloadMax, expected) != fragments) {
            throw new ProtocolException(3, "fragment count mirror");
        }
        return new EnvelopeHeader(messageType, sealed, fragments, requestId, sequence,
                (int) payloadLength, nonce);
    }

    static Envelope open(byte[] frame, byte[] key, int direction, int attPayloadMax, boolean encrypted)
            throws ProtocolException {
        EnvelopeHeader header = preflightEnvelope(frame, attPayloadMax, encrypted);
        if (!header.encrypted) {
            return new Envelope(header, Arrays.copyOfRange(frame, HEADER_LENGTH, frame.length));
        }
        requireLength("AES-256 key", 32, key);
        if (!MessageDigest.isEqual(nonce(direction, header.sequence), header.nonce)) {
            throw new ProtocolException(6, "nonce direction/sequence mismatch");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, header.nonce));
            cipher.updateAAD(frame, 0, HEADER_LENGTH);
            return new Envelope(header, cipher.doFinal(frame, HEADER_LENGTH, frame.length - HEADER_LENGTH));
        } catch (GeneralSecurityException e) {
            throw new ProtocolException(6, "AES-GCM authentication failed");
        }
    }

    /** Splits an envelope into notifications of at most attPayloadMax bytes, [count, index, data]. */
    static List<byte[]> fragment(byte[] envelope, int attPayloadMax) throws ProtocolException {
        if (envelope.length < HEADER_LENGTH) throw new ProtocolException(3, "truncated envelope");
        int count = fragmentCount(attPayloadMax, envelope.length);
        if ((envelope[3] & 255) != count) throw new ProtocolException(3, "fragment count");
        int chunk = attPayloadMax - 2;
        List<byte[]> out = new ArrayList<>(count);
        for (int index = 0, offset = 0; index < count; index++, offset += chunk) {
            int length = Math.min(chunk, envelope.length - offset);
            byte[] fragment = new byte[length + 2];
            fragment[0] = (byte) count;
            fragment[1] = (byte) index;
            System.arraycopy(envelope, offset, fragment, 2, length);
            out.add(fragment);
        }
        return out;
    }

    static int fragmentCount(int attPayloadMax, long frameLength) throws ProtocolException {
        if (attPayloadMax < 3 || attPayloadMax > 512) throw new ProtocolException(3, "attPayloadMax");
        long count = (frameLength + attPayloadMax - 3) / (attPayloadMax - 2);
        if (count > MAX_FRAGMENTS) throw new ProtocolException(7, "too many fragments");
        return (int) count;
    }

    private static byte[] header(int messageType, boolean encrypted, int fragments, long requestId,
            long sequence, int payloadLength, byte[] nonce) {
        return ByteBuffer.allocate(HEADER_LENGTH)
                .put((byte) 1).put((byte) messageType).put((byte) (encrypted ? 1 : 0))
                .put((byte) fragments).putShort((short) 0)
                .putInt((int) requestId).putLong(sequence).putInt(payloadLength).put(nonce)
                .array();
    }

    private static void checkIdentifiers(int messageType, long requestId, long sequence)
            throws ProtocolException {
        if (messageType < 0 || messageType > 255 || requestId < 0 || requestId > 0xffffffffL
                || sequence <= 0) {
            throw new ProtocolException(3, "envelope identifiers");
        }
    }

    private static byte[] nonce(int direction, long sequence) throws ProtocolException {
        if ((direction != 1 && direction != 2) || sequence <= 0) {
            throw new ProtocolException(3, "nonce inputs");
        }
        return ByteBuffer.allocate(12).put((byte) direction).putLong(sequence).put(new byte[3]).array();
    }

    // ---- handshake ----

    /** 40 bytes: version 1, flags, two zero bytes, advertNonce (4), serverNonce (16), challengeId (16). */
    static byte[] encodeHello(Hello hello) throws ProtocolException {
        requireLength("advertNonce", 4, hello.advertNonce);
        requireLength("serverNonce", 16, hello.serverNonce);
        requireLength("challengeId", 16, hello.challengeId);
        return ByteBuffer.allocate(40).put((byte) 1).put((byte) hello.flags).putShort((short) 0)
                .put(hello.advertNonce).put(hello.serverNonce).put(hello.challengeId).array();
    }

    /** macNonce (16), batchIndex, count, flags (bit 0: last), a zero byte, then count 32-byte proofs. */
    static CandidateProofBatch decodeCandidateProofBatch(byte[] body) throws ProtocolException {
        if (body.length < 52 || (body.length - 20) % 32 != 0) {
            throw new ProtocolException(3, "candidate batch length");
        }
        ByteBuffer in = ByteBuffer.wrap(body);
        byte[] macNonce = new byte[16];
        in.get(macNonce);
        int batchIndex = in.get() & 255;
        int count = in.get() & 255;
        int flags = in.get() & 255;
        int reserved = in.get() & 255;
        if (batchIndex > 2 || count < 1 || count > 16 || body.length != 20 + count * 32
                || (flags & ~1) != 0 || reserved != 0 || (batchIndex == 2 && (flags & 1) == 0)) {
            throw new ProtocolException(3, "candidate batch fields");
        }
        List<byte[]> proofs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            byte[] proof = new byte[32];
            in.get(proof);
            proofs.add(proof);
        }
        return new CandidateProofBatch(macNonce, batchIndex, (flags & 1) != 0, proofs);
    }

    static boolean verifyCandidateProof(byte[] secret, Hello hello, byte[] macNonce, byte[] proof)
            throws ProtocolException {
        return MessageDigest.isEqual(transcriptMac(secret, CLIENT_PROOF, hello, macNonce), proof);
    }

    static byte[] serverProof(byte[] secret, Hello hello, byte[] macNonce) throws ProtocolException {
        return transcriptMac(secret, SERVER_PROOF, hello, macNonce);
    }

    static byte[] encodeServerProof(ServerProof proof) throws ProtocolException {
        requireLength("serverProof", 32, proof.proof);
        if (proof.batchIndex < 0 || proof.batchIndex > 2) throw new ProtocolException(3, "batchIndex");
        return concat(proof.proof, new byte[] {(byte) proof.batchIndex, 0});
    }

    /** HKDF-SHA256 over the bleSecret, one key per direction, bound to the handshake transcript. */
    static SessionKeys deriveSessionKeys(byte[] secret, Hello hello, byte[] macNonce)
            throws ProtocolException {
        requireLength("bleSecret", 32, secret);
        byte[] transcript = transcript(hello, macNonce);
        byte[] prk = hmac(KEY_SALT, secret);
        return new SessionKeys(
                hmac(prk, concat(KEY_MAC_TO_ANDROID, transcript, new byte[] {1})),
                hmac(prk, concat(KEY_ANDROID_TO_MAC, transcript, new byte[] {1})));
    }

    private static byte[] transcriptMac(byte[] secret, byte[] label, Hello hello, byte[] macNonce)
            throws ProtocolException {
        requireLength("bleSecret", 32, secret);
        return hmac(secret, concat(label, transcript(hello, macNonce)));
    }

    private static byte[] transcript(Hello hello, byte[] macNonce) throws ProtocolException {
        requireLength("macNonce", 16, macNonce);
        return concat(hello.advertNonce, hello.serverNonce, macNonce, new byte[] {1}, hello.challengeId);
    }

    // ---- bodies ----

    /** code (2), request id (4), detail length (2), detail (at most 256 bytes). */
    static byte[] encodeError(ErrorBody error) throws ProtocolException {
        byte[] detail = error.detail.getBytes(StandardCharsets.UTF_8);
        if (detail.length > 256 || error.requestId < 0 || error.requestId > 0xffffffffL) {
            throw new ProtocolException(3, "error body");
        }
        return ByteBuffer.allocate(8 + detail.length).putShort((short) error.code)
                .putInt((int) error.requestId).putShort((short) detail.length).put(detail).array();
    }

    static byte[] encodeCapabilities(Capabilities capabilities) throws ProtocolException {
        Tlv out = new Tlv();
        out.add(1, ByteBuffer.allocate(4).putInt(capabilities.capabilityBits).array());
        out.add(2, new byte[] {(byte) capabilities.buildFlavor});
        out.add(3, utf8(capabilities.serial));
        out.add(4, utf8(capabilities.deviceName));
        return out.bytes();
    }

    /** TLV 1 holds the token the client wants echoed, at most 1024 bytes. */
    static byte[] decodePing(byte[] body) throws ProtocolException {
        byte[] token = null;
        int offset = 0;
        while (offset < body.length) {
            if (body.length - offset < 3) throw new ProtocolException(3, "truncated TLV header");
            int type = body[offset] & 255;
            int length = ((body[offset + 1] & 255) << 8) | (body[offset + 2] & 255);
            if (length > body.length - offset - 3) throw new ProtocolException(3, "truncated TLV value");
            if (type == 1) {
                if (token != null) throw new ProtocolException(3, "duplicate TLV 1");
                token = Arrays.copyOfRange(body, offset + 3, offset + 3 + length);
            }
            offset += 3 + length;
        }
        if (token == null) throw new ProtocolException(3, "missing TLV 1");
        if (token.length > 1024) throw new ProtocolException(7, "ping echo");
        return token;
    }

    static byte[] encodePing(byte[] token) throws ProtocolException {
        Tlv out = new Tlv();
        out.add(1, token);
        return out.bytes();
    }

    /**
     * TLV 1 wifi, 2 ssid, 3 addresses, 4 cellular, 5 hotspot state, 6 hotspot gateway, 7 amdp
     * port, 8 endpoints (at most 8, each kind byte then address); lists nest entries of type 1.
     */
    static byte[] encodeNetworkSnapshot(NetworkSnapshot snapshot) throws ProtocolException {
        Tlv out = new Tlv();
        out.add(1, new byte[] {(byte) (snapshot.wifiPresent ? 1 : 0)});
        if (snapshot.wifiPresent) {
            out.add(2, utf8(snapshot.wifiSsid));
            Tlv addresses = new Tlv();
            for (String address : snapshot.wifiAddresses) addresses.addRepeated(1, utf8(address));
            out.add(3, addresses.bytes());
        }
        out.add(4, new byte[] {(byte) (snapshot.cellular ? 1 : 0)});
        out.add(5, new byte[] {(byte) snapshot.hotspotState.value});
        if (snapshot.hotspotGateway != null) out.add(6, utf8(snapshot.hotspotGateway));
        out.add(7, new byte[] {(byte) (snapshot.amdpPort >>> 8), (byte) snapshot.amdpPort});
        if (snapshot.endpoints != null && !snapshot.endpoints.isEmpty()) {
            if (snapshot.endpoints.size() > 8) throw new ProtocolException(3, "endpoint array overflow");
            Tlv endpoints = new Tlv();
            for (Endpoint endpoint : snapshot.endpoints) {
                endpoints.addRepeated(1, concat(new byte[] {(byte) endpoint.kind}, utf8(endpoint.addr)));
            }
            out.add(8, endpoints.bytes());
        }
        return out.bytes();
    }

    /** Start answer: TLV 1 ssid, 2 password, 3 gateway, 4 band. */
    static byte[] encodeHotspotStart(String ssid, String password, String gateway, int band)
            throws ProtocolException {
        Tlv out = new Tlv();
        out.add(1, utf8(ssid));
        out.add(2, utf8(password));
        out.add(3, utf8(gateway));
        out.add(4, new byte[] {(byte) band});
        return out.bytes();
    }

    /** State answer: TLV 1 state (0 none, 1 the agent's, 2 external), 2 owned by the asker, 3 gateway. */
    static byte[] encodeHotspotState(int state, boolean owned, String gateway) throws ProtocolException {
        Tlv out = new Tlv();
        out.add(1, new byte[] {(byte) state});
        out.add(2, new byte[] {(byte) (owned ? 1 : 0)});
        if (state == 1 && gateway != null) out.add(3, utf8(gateway));
        return out.bytes();
    }

    /** Stop answer: TLV 1 holding the byte 1. */
    static byte[] encodeHotspotStopped() throws ProtocolException {
        Tlv out = new Tlv();
        out.add(1, new byte[] {1});
        return out.bytes();
    }

    /** Service data: version 1, the low byte of the capability bits, the 4-byte advertNonce. */
    static byte[] encodeScanResponse(int capabilityBits, byte[] advertNonce) throws ProtocolException {
        requireLength("advertNonce", 4, advertNonce);
        return concat(new byte[] {1, (byte) capabilityBits}, advertNonce);
    }

    static ScanResponse decodeScanResponse(byte[] data) throws ProtocolException {
        if (data.length != 6 || data[0] != 1) throw new ProtocolException(3, "scan response");
        return new ScanResponse(data[1] & 255, Arrays.copyOfRange(data, 2, 6));
    }

    /** Canonical TLV: types strictly ascending (except repeated list entries), values up to 65535 bytes. */
    private static final class Tlv {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int lastType;

        void add(int type, byte[] value) throws ProtocolException {
            if (type <= lastType) throw new ProtocolException(3, "non-canonical TLV");
            addRepeated(type, value);
        }

        void addRepeated(int type, byte[] value) throws ProtocolException {
            if (value.length > 65_535) throw new ProtocolException(3, "TLV length");
            out.write(type);
            out.write(value.length >>> 8);
            out.write(value.length);
            out.write(value, 0, value.length);
            lastType = type;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    // ---- helpers ----

    private static byte[] hmac(byte[] key, byte[] data) throws ProtocolException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new ProtocolException(15, "HMAC failed");
        }
    }

    private static void requireLength(String name, int length, byte[] value) throws ProtocolException {
        if (value == null || value.length != length) throw new ProtocolException(3, name + " length");
    }

    private static byte[] utf8(String value) throws ProtocolException {
        if (value == null) throw new ProtocolException(3, "missing string");
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
