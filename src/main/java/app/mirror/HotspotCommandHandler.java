/*
 * Turns hotspot start and stop results into DragOwner responses and passes each to
 * ConnectionListener.deliverResponse for the owning DragBatch. Both handlers switch on a result
 * code: 1 builds a TLV success body, 2 maps to a fixed failure, and any other code fails with text
 * taken from the result.
 */
package app.mirror;

public final class HotspotCommandHandler {
    public final app.connection.ConnectionListener controller;
    public final DragBatch owner;

    public HotspotCommandHandler(app.connection.ConnectionListener controller, DragBatch owner) {
        this.controller = controller;
        this.owner = owner;
    }

    public void handleStartHotspot(final app.ble.peer.StartResult result) {
        DragOwner response;
        switch (result.code) {
            case 1: {
                try {
                    String ssid = result.ssid;
                    String password = result.hostSsid;
                    String nonce = result.shortId;
                    int version = result.protocolVersion;
                    // All three strings must be non-empty and the version within 0..2; otherwise
                    // EnvelopeException code 3 is thrown, and the catch below turns it into
                    // failure(3, ...), e.g. for version 3.
                    if (ssid.isEmpty() || password.isEmpty() || nonce.isEmpty() || version < 0 || version > 2) {
                        throw new app.ble.peer.EnvelopeException(3, "start hotspot response");
                    }
                    // Body is TLV tags 1 to 4 in this order, the version written as a single byte
                    // under tag 4.
                    byte[] body = app.ble.peer.EnvelopeProtocol.encodeTlv(java.util.Arrays.asList(
                            app.ble.peer.EnvelopeProtocol.stringTlv(1, ssid),
                            app.ble.peer.EnvelopeProtocol.stringTlv(2, password),
                            app.ble.peer.EnvelopeProtocol.stringTlv(3, nonce),
                            app.ble.peer.EnvelopeProtocol.byteTlv(4, version)));
                    // Success responses carry type 23 for start, and 27 for stop below, with an
                    // empty message.
                    response = new DragOwner(true, 23, body, 0, "");
                } catch (app.ble.peer.EnvelopeException error) {
                    response = app.mirror.DragOwner.failure(error.code, "start hotspot encoding");
                }
                break;
            }
            case 2:
                response = app.mirror.DragOwner.failure(11, "external active");
                break;
            default:
                // Unknown codes fail with 13 and use result.passphrase as the message text.
                response = app.mirror.DragOwner.failure(13, result.passphrase);
                break;
        }
        app.connection.ConnectionListener.deliverResponse(owner, response);
    }

    public void handleStopHotspot(final app.mirror.JsonParser result) {
        DragOwner response;
        switch (result.position) {
            case 1: {
                try {
                    // Stop success body is a single TLV, tag 1 holding the one byte 1.
                    byte[] body = app.ble.peer.EnvelopeProtocol.encodeTlv(java.util.Collections.singletonList(new app.ble.peer.TlvField(1, new byte[]{1})));
                    response = new DragOwner(true, 27, body, 0, "");
                } catch (app.ble.peer.EnvelopeException e) {
                    response = app.mirror.DragOwner.failure(e.code, "stop hotspot encoding");
                }
                break;
            }
            case 2:
                response = app.mirror.DragOwner.failure(12, "not owner");
                break;
            default:
                // Unknown stop codes fail with 14 and carry result.input as the message.
                response = app.mirror.DragOwner.failure(14, result.input);
                break;
        }
        app.connection.ConnectionListener.deliverResponse(owner, response);
    }
}
