/*
 * Forwards clipboard writes to an optional MirrorImeServerBridge when input-method routing is
 * supported, first pushing the current display and user from the shared route hint. The last
 * values sent are cached per bridge so only changed fields are resent, and a new bridge resets the
 * cache. With routing unsupported the bridge is dropped and every send returns false.
 */
package com.mirotra.andfiles.helper;

final class MirrorClipboardImeFallback {
    private final MirrorClipboardRouteHint routeHint;
    private final boolean supportsInputMethodRouting;
    private MirrorImeServerBridge imeBridge;
    /**
     * MIN_VALUE can never equal a route hint value, which is clamped to zero or more, so the first
     * sync after a reset sends both fields.
     */
    private int lastAppliedDisplayId = Integer.MIN_VALUE;
    private int lastAppliedUserId = Integer.MIN_VALUE;

    MirrorClipboardImeFallback(MirrorClipboardRouteHint routeHint,
                               boolean supportsInputMethodRouting) {
        this.routeHint = routeHint;
        this.supportsInputMethodRouting = supportsInputMethodRouting;
    }

    /**
     * Resetting the last applied values when the bridge is cleared or replaced makes a later bridge
     * receive the full route again.
     */
    void setImeBridge(MirrorImeServerBridge bridge) {
        if (!supportsInputMethodRouting) {
            imeBridge = null;
            lastAppliedDisplayId = Integer.MIN_VALUE;
            lastAppliedUserId = Integer.MIN_VALUE;
            return;
        }
        boolean bridgeChanged = bridge != imeBridge;
        imeBridge = bridge;
        if (bridgeChanged) {
            lastAppliedDisplayId = Integer.MIN_VALUE;
            lastAppliedUserId = Integer.MIN_VALUE;
        }
        syncBridgeRouteHint();
    }

    void syncBridgeRouteHint() {
        if (!supportsInputMethodRouting) {
            return;
        }
        MirrorImeServerBridge bridge = imeBridge;
        if (bridge == null) {
            return;
        }
        int targetDisplayId = routeHint.displayId();
        int targetUserId = routeHint.userId();
        boolean displayChanged = lastAppliedDisplayId != targetDisplayId;
        boolean userChanged = lastAppliedUserId != targetUserId;
        if (!displayChanged && !userChanged) {
            return;
        }
        // The cache is updated before the bridge is called, so if a bridge call throws, that value
        // is not resent on the next sync.
        lastAppliedDisplayId = targetDisplayId;
        lastAppliedUserId = targetUserId;
        if (displayChanged) {
            bridge.setTargetDisplayId(targetDisplayId);
        }
        if (userChanged) {
            bridge.setPreferredClientUserId(targetUserId);
        }
    }

    /**
     * False when routing is unsupported or no bridge is set; otherwise the route is synced first
     * and the bridge's own result is returned.
     */
    boolean sendSetClipboard(MirrorImeProtocol.ClipboardPayload payload,
                             String operationToken,
                             boolean includeStoredImagePath) {
        if (!supportsInputMethodRouting) {
            return false;
        }
        MirrorImeServerBridge bridge = imeBridge;
        if (bridge == null) {
            return false;
        }
        syncBridgeRouteHint();
        return bridge.sendSetClipboard(payload, operationToken, includeStoredImagePath);
    }
}
