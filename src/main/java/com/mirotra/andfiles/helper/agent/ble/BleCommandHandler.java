/*
 * Defines the interface a BLE control session uses for hotspot commands, the network snapshot and
 * creating an RTC peer, along with the value types hotspot handling returns. handleHotspot answers
 * in one of two ways. It can return a HotspotDispatch carrying an immediate HotspotResult. Or it
 * can return one marked pending, with a cancel hook, and the HotspotCompletion it was given can
 * later carry a HotspotResult.
 */
package com.mirotra.andfiles.helper.agent.ble;

import agent.admin.OutputListener;
import agent.admin.PeerObserver;

public interface BleCommandHandler {
    boolean supportsHotspot();

    HotspotDispatch handleHotspot(int messageType, byte[] payloadJson, String address,
                                  long generation, HotspotCompletion completion);

    AgentBluetoothProtocol.NetworkSnapshot networkSnapshot();

    /**
     * The agent's RTC peer for a client's offer, its local candidates going to output; null when
     * WebRTC is unavailable. Called only when capability 0x10 is set.
     */
    PeerObserver createRtcPeer(String clientId, byte[] bleSecret, OutputListener output);

    interface HotspotCompletion { void complete(HotspotResult result); }

    final class HotspotDispatch {
        public final boolean pending;
        public final HotspotResult immediateResult;
        public final Runnable cancelPending;
        private HotspotDispatch(boolean p, HotspotResult r, Runnable c) {
            pending = p; immediateResult = r; cancelPending = c;
        }
        public static HotspotDispatch immediate(HotspotResult r) {
            // A null result is rejected, so an immediate dispatch always carries a result and only
            // a pending one has a null immediateResult.
            if (r == null) throw new IllegalArgumentException("result");
            return new HotspotDispatch(false, r, null);
        }
        public static HotspotDispatch pending(Runnable c) {
            // A null cancel hook becomes a no-op, so callers can run cancelPending on any pending
            // dispatch without a null check.
            return new HotspotDispatch(true, null, c != null ? c : () -> {});
        }
    }

    final class HotspotResult {
        public final boolean success;
        public final int responseMessageType;
        public final byte[] responsePayload;
        public final int errorCode;
        public final String errorDetail;

        private HotspotResult(boolean success, int responseMessageType, byte[] responsePayload,
                              int errorCode, String errorDetail) {
            this.success = success;
            this.responseMessageType = responseMessageType;
            this.responsePayload = responsePayload;
            this.errorCode = errorCode;
            this.errorDetail = errorDetail;
        }

        public static HotspotResult ok(int responseMessageType, byte[] responsePayload) {
            // Success always reports errorCode 0 and an empty detail string.
            return new HotspotResult(true, responseMessageType, responsePayload, 0, "");
        }

        public static HotspotResult error(int errorCode, String errorDetail) {
            // Failure carries no response type or payload, and a null detail is normalised to an
            // empty string.
            return new HotspotResult(false, 0, null, errorCode, errorDetail != null ? errorDetail : "");
        }
    }
}
