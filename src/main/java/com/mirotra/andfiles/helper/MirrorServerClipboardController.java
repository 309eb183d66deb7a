package com.mirotra.andfiles.helper;

import android.app.KeyguardManager;
import android.content.Context;

import com.mirotra.andfiles.clipboard.SystemClipboardCompat;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

/**
 * Keeps one mirrored clipboard binding per user and device, watches it for changes, and reports
 * only changes the remote side has not already seen. Writes that this controller makes itself are
 * recorded first, so the listener does not echo them back.
 */
final class MirrorServerClipboardController {
    private static final int DEFAULT_DEVICE_ID = 0;

    private final BindingProvider bindingProvider;
    private final MirrorClipboardImageStore imageStore;
    private final MirrorClipboardRouteHint routeHint;
    private final MirrorClipboardImeFallback imeFallback;
    private final OutputSink outputSink;
    private final ClipboardSideEffects sideEffects;

    private volatile MirrorClipboardDirectAccess directAccess;
    private volatile SystemClipboardCompat.ListenerRegistration clipboardListenerRegistration;
    private volatile int clipboardUserId = -1;
    private volatile int clipboardDeviceId = DEFAULT_DEVICE_ID;
    /**
     * Insertion order matters: when the active virtual device is gone, the earliest added one
     * still present becomes the preferred device. Guarded by this object's monitor.
     */
    private final LinkedHashSet<Integer> virtualClipboardDeviceIds = new LinkedHashSet<Integer>();
    private MirrorImeProtocol.ClipboardPayload lastReportedClipboardPayload = MirrorClipboardBridge.emptyPayload();
    private String lastReportedClipboardImageToken;
    /**
     * Set after this controller writes an image itself, so the next image seen on the clipboard is
     * recorded but not reported back as pending. It clears on the first image it absorbs and on
     * any non-image snapshot.
     */
    private volatile boolean suppressNextImageClipboardPendingSignal;

    MirrorServerClipboardController(
            BindingProvider bindingProvider,
            MirrorClipboardImageStore imageStore,
            MirrorClipboardRouteHint routeHint,
            MirrorClipboardImeFallback imeFallback,
            OutputSink outputSink,
            ClipboardSideEffects sideEffects) {
        this.bindingProvider = bindingProvider;
        this.imageStore = imageStore;
        this.routeHint = routeHint;
        this.imeFallback = imeFallback;
        this.outputSink = outputSink;
        this.sideEffects = sideEffects;
    }

    int clipboardUserId() {
        return clipboardUserId;
    }

    int clipboardDeviceId() {
        return clipboardDeviceId;
    }

    /**
     * Binds first and then stops any old listener. If binding throws, the existing registration
     * stays in place. An image clip found at start is reported only as a pending signal; the image
     * itself is fetched later through the read-clipboard activity.
     */
    void startMonitoring() throws Exception {
        MirrorClipboardDirectAccess access = ensureBindingForPreferredUser("start clipboard monitoring");
        stopMonitoring();
        clipboardListenerRegistration = access.addPrimaryClipChangedListener(this::handlePrimaryClipChanged);
        MirrorServerMain.log("CLIPBOARD_DIAG clipboard monitoring started user="
                + clipboardUserId
                + " device="
                + clipboardDeviceId);
        if (access.primaryClipDescriptionIndicatesImage()) {
            if (suppressNextImageClipboardPendingSignal) {
                suppressNextImageClipboardPendingSignal = false;
            } else {
                MirrorServerMain.log("CLIPBOARD_DIAG clipboard monitoring saw image clipboard on start user="
                        + clipboardUserId
                        + " device="
                        + clipboardDeviceId);
                outputSink.sendAndroidImageClipboardPendingSignal();
            }
            lastReportedClipboardPayload = MirrorClipboardBridge.emptyPayload();
            // The image's own description token, so an unforced publish of the same image is not
            // announced again; the fixed token stands in when the description cannot be read.
            String imageToken = access.primaryClipImageDescriptionToken();
            lastReportedClipboardImageToken = imageToken != null ? imageToken : "description:image";
            return;
        }
        publishClipboardSnapshotIfChanged(true, false);
    }

    void stopMonitoring() {
        if (clipboardListenerRegistration != null) {
            clipboardListenerRegistration.unregister();
        }
        clipboardListenerRegistration = null;
    }

    /**
     * Re-reads the clipboard after unlock, because reads made while locked may have come back
     * empty. Does nothing unless monitoring is active.
     */
    void handleDeviceUnlocked() {
        if (clipboardListenerRegistration == null) {
            return;
        }
        publishClipboardSnapshotIfChanged(true, false);
    }

    /**
     * Negative user ids are clamped to 0. The route hint is updated even when the binding already
     * matches, so the IME fallback follows the user.
     */
    void rebindMonitoringToUser(int userId, String reason) {
        int targetUserId = Math.max(0, userId);
        updateFallbackRouteUserId(targetUserId);
        int targetDeviceId = preferredClipboardDeviceId();
        if (directAccess != null
                && clipboardUserId == targetUserId
                && clipboardDeviceId == targetDeviceId) {
            return;
        }
        rebindMonitoring(targetUserId, targetDeviceId, reason);
    }

    /**
     * Device 0 is the default clipboard and is never tracked as virtual. Adding the same id twice
     * does nothing. Monitoring moves only while it is still on the default device. The rebind runs
     * outside the lock because it calls out to the binder.
     */
    void addVirtualClipboardDeviceId(int deviceId) {
        int normalizedDeviceId = Math.max(0, deviceId);
        if (normalizedDeviceId == DEFAULT_DEVICE_ID) {
            return;
        }
        boolean activeDeviceMustMove;
        synchronized (this) {
            if (!virtualClipboardDeviceIds.add(normalizedDeviceId)) {
                return;
            }
            activeDeviceMustMove = clipboardDeviceId == DEFAULT_DEVICE_ID;
        }
        MirrorServerMain.log("CLIPBOARD_DIAG virtual clipboard device added device="
                + normalizedDeviceId
                + " activeDevice="
                + clipboardDeviceId);
        if (activeDeviceMustMove) {
            rebindMonitoringToPreferredDevice("virtual device clipboard added");
        }
    }

    /**
     * Rebinds only when the removed device was the active one. Removing other devices leaves the
     * current binding alone.
     */
    void removeVirtualClipboardDeviceId(int deviceId) {
        int normalizedDeviceId = Math.max(0, deviceId);
        if (normalizedDeviceId == DEFAULT_DEVICE_ID) {
            return;
        }
        boolean activeDeviceIsStale;
        synchronized (this) {
            if (!virtualClipboardDeviceIds.remove(normalizedDeviceId)) {
                return;
            }
            activeDeviceIsStale = clipboardDeviceId == normalizedDeviceId;
        }
        MirrorServerMain.log("CLIPBOARD_DIAG virtual clipboard device removed device="
                + normalizedDeviceId
                + " activeDevice="
                + clipboardDeviceId);
        if (activeDeviceIsStale) {
            rebindMonitoringToPreferredDevice("virtual device clipboard removed");
        }
    }

    /**
     * Wire order: clipboard payload, then a length-prefixed file name, then one paste flag byte,
     * where any nonzero value means paste into the current window.
     */
    void handleSetClipboardControl(DataInputStream input) throws Exception {
        MirrorImeProtocol.ClipboardPayload payload = MirrorImeProtocol.readClipboardPayload(input);
        String imageFileName = readSuggestedImageFileName(input);
        boolean shouldPaste = input.readUnsignedByte() != 0;
        MirrorServerMain.log("CLIPBOARD_DIAG CONTROL_IME_SET_CLIPBOARD kind="
                + payload.kind
                + " shouldPaste="
                + shouldPaste
                + " preferredUser="
                + bindingProvider.preferredUserId()
                + " route="
                + routeHint);
        if (!shouldPaste) {
            handleBackgroundSetClipboard(payload, imageFileName);
            return;
        }
        handleCurrentWindowPaste(payload, imageFileName);
    }

    void handleReadAndroidImageClipboardControl(DataInputStream input) throws Exception {
        int targetDisplayId = Math.max(0, input.readInt());
        MirrorServerMain.log("Received request to read Android image clipboard on display " + targetDisplayId);
        sideEffects.launchReadClipboardActivity(targetDisplayId);
    }

    /**
     * Kind 2 is treated as an image here, as in the write paths. Images are not stored as the last
     * payload, so a later text snapshot is never suppressed as equal to them.
     */
    void handleReadClipboardActivityResult(MirrorImeProtocol.ClipboardPayload payload) {
        MirrorImeProtocol.ClipboardPayload safePayload = payload == null
                ? MirrorClipboardBridge.emptyPayload()
                : payload;
        if (safePayload.kind == 2) {
            lastReportedClipboardPayload = MirrorClipboardBridge.emptyPayload();
        } else {
            lastReportedClipboardPayload = safePayload;
        }
        lastReportedClipboardImageToken = null;
        MirrorServerMain.log("Received Android image clipboard snapshot from helper activity, kind="
                + safePayload.kind);
        outputSink.sendInputMethodClipboardSnapshot(safePayload);
    }

    void updateFallbackRouteDisplayId(int displayId) {
        routeHint.setDisplayId(displayId);
        imeFallback.syncBridgeRouteHint();
        MirrorServerMain.log("CLIPBOARD_DIAG fallback route hint updated route=" + routeHint);
    }

    void updateFallbackRouteUserId(int userId) {
        routeHint.setUserId(userId);
        imeFallback.syncBridgeRouteHint();
    }

    void setImeBridge(MirrorImeServerBridge imeBridge) {
        imeFallback.setImeBridge(imeBridge);
    }

    void cleanup() {
        stopMonitoring();
        imageStore.cleanup();
        imeFallback.setImeBridge((MirrorImeServerBridge) null);
        directAccess = null;
        clipboardUserId = -1;
        clipboardDeviceId = DEFAULT_DEVICE_ID;
        synchronized (this) {
            virtualClipboardDeviceIds.clear();
        }
        lastReportedClipboardPayload = MirrorClipboardBridge.emptyPayload();
        lastReportedClipboardImageToken = null;
        suppressNextImageClipboardPendingSignal = false;
    }

    /**
     * Listener callback. It reads the volatile directAccess once so a concurrent cleanup cannot
     * null it in the middle of the call.
     */
    private void handlePrimaryClipChanged() {
        MirrorClipboardDirectAccess access = directAccess;
        if (access == null) {
            return;
        }
        if (access.primaryClipDescriptionIndicatesImage()) {
            if (suppressNextImageClipboardPendingSignal) {
                suppressNextImageClipboardPendingSignal = false;
                lastReportedClipboardPayload = MirrorClipboardBridge.emptyPayload();
                lastReportedClipboardImageToken = "description:image";
                return;
            }
            lastReportedClipboardPayload = MirrorClipboardBridge.emptyPayload();
            lastReportedClipboardImageToken = "description:image";
            MirrorServerMain.log("CLIPBOARD_DIAG clipboard listener saw image clipboard user="
                    + clipboardUserId
                    + " device="
                    + clipboardDeviceId);
            outputSink.sendAndroidImageClipboardPendingSignal();
            return;
        }
        publishClipboardSnapshotIfChanged(false, true);
    }

    /**
     * force sends even when unchanged. relockClipboardOnBlocked, set only from the listener, also
     * re-sends an unchanged image token and reports a lock signal when a locked device returns an
     * empty payload.
     */
    private void publishClipboardSnapshotIfChanged(boolean force, boolean relockClipboardOnBlocked) {
        MirrorClipboardDirectAccess access = directAccess;
        if (access == null) {
            return;
        }
        String imageToken = access.primaryClipImageDescriptionToken();
        if (imageToken != null) {
            if (suppressNextImageClipboardPendingSignal) {
                suppressNextImageClipboardPendingSignal = false;
                lastReportedClipboardImageToken = imageToken;
                lastReportedClipboardPayload = MirrorClipboardBridge.emptyPayload();
                return;
            }
            // Startup and unlock pass force, and the listener passes relock, so in practice only a
            // call with both false would be deduplicated here.
            if (!force && !relockClipboardOnBlocked && imageToken.equals(lastReportedClipboardImageToken)) {
                return;
            }
            lastReportedClipboardImageToken = imageToken;
            lastReportedClipboardPayload = MirrorClipboardBridge.emptyPayload();
            MirrorServerMain.log("CLIPBOARD_DIAG clipboard snapshot resolved to image user="
                    + clipboardUserId
                    + " device="
                    + clipboardDeviceId);
            outputSink.sendAndroidImageClipboardPendingSignal();
            return;
        }
        suppressNextImageClipboardPendingSignal = false;
        lastReportedClipboardImageToken = null;
        MirrorImeProtocol.ClipboardPayload payload = access.readPrimaryClip(false);
        // Kind 0 is an empty read. On a locked device this likely means access was blocked rather
        // than the clipboard being empty.
        if (relockClipboardOnBlocked
                && payload.kind == 0
                && isDeviceLocked()) {
            outputSink.sendClipboardAccessBlockedByLockSignal();
        }
        if (!force && MirrorClipboardBridge.payloadEquals(lastReportedClipboardPayload, payload)) {
            return;
        }
        lastReportedClipboardPayload = payload;
        outputSink.sendInputMethodClipboardSnapshot(payload);
    }

    /**
     * Tries a direct write first. If binding or the write fails, the IME fallback is used; images
     * must first be staged to a file for it. Only a successful write updates the echo-suppression
     * state.
     */
    private void handleBackgroundSetClipboard(MirrorImeProtocol.ClipboardPayload payload, String suggestedFileName) {
        if (payload.kind == 1) {
            MirrorServerMain.log("CLIPBOARD_DIAG background text direct write start displayIndependent=true route="
                    + routeHint);
        }
        MirrorClipboardDirectAccess access = ensureDirectAccessForWrite("direct clipboard write");
        boolean imageSuppressionArmed = access != null && payload.kind == 2;
        if (imageSuppressionArmed) {
            suppressNextImageClipboardPendingSignal = true;
        }
        if (access != null && access.writePrimaryClip(payload, suggestedFileName)) {
            if (payload.kind == 2) {
                lastReportedClipboardImageToken = "description:image";
                lastReportedClipboardPayload = MirrorClipboardBridge.emptyPayload();
            } else {
                markSelfReportedTextPayload(payload);
                outputSink.sendInputMethodClipboardSnapshot(payload);
            }
            return;
        }
        if (imageSuppressionArmed) {
            suppressNextImageClipboardPendingSignal = false;
        }

        String imagePath = null;
        if (payload.kind == 2) {
            imagePath = stageImageForImeFallback(payload, suggestedFileName);
            if (imagePath == null) {
                return;
            }
        }
        boolean delivered = imeFallback.sendSetClipboard(payload, imagePath, false);
        MirrorServerMain.log("CLIPBOARD_DIAG background set fallback via IME success="
                + delivered
                + " kind="
                + payload.kind
                + " route="
                + routeHint);
        if (!delivered) {
            sideEffects.requestImeBridgeRebroadcast("clipboard fallback could not reach IME client");
            return;
        }
        if (payload.kind == 2) {
            markSelfReportedImageWrite();
            return;
        }
        markSelfReportedTextPayload(payload);
        outputSink.sendInputMethodClipboardSnapshot(payload);
    }

    /**
     * Pasting always goes through the IME, because only the client can paste into the focused
     * window. If the IME cannot be reached, the bridge is asked to rebroadcast, and images fall
     * back to a share sheet.
     */
    private void handleCurrentWindowPaste(MirrorImeProtocol.ClipboardPayload payload, String suggestedFileName) {
        String imagePath = null;
        if (payload.kind == 2) {
            imagePath = stageImageForImeFallback(payload, suggestedFileName);
            if (imagePath == null) {
                return;
            }
        } else if (payload.kind == 1) {
            MirrorServerMain.log("CLIPBOARD_DIAG current-window paste requested for text route=" + routeHint);
        }
        boolean delivered = imeFallback.sendSetClipboard(payload, imagePath, true);
        MirrorServerMain.log("CLIPBOARD_DIAG current-window paste via IME success="
                + delivered
                + " kind="
                + payload.kind
                + " route="
                + routeHint);
        if (delivered) {
            if (payload.kind == 2) {
                markSelfReportedImageWrite();
            } else {
                markSelfReportedTextPayload(payload);
            }
            return;
        }

        sideEffects.requestImeBridgeRebroadcast("current-window paste could not reach IME client");
        // imagePath cannot be null for kind 2 here, since staging failure returned early; this
        // check only guards the share call.
        if (payload.kind != 2 || imagePath == null) {
            return;
        }
        try {
            sideEffects.shareImageViaProxyActivity(imagePath);
        } catch (Throwable fallbackFailure) {
            MirrorServerMain.log(
                    "CLIPBOARD_DIAG image share fallback failed: "
                            + LogRedaction.redactMessageWithKnownPaths(
                            fallbackFailure.getMessage(),
                            imagePath));
        }
    }

    private MirrorClipboardDirectAccess ensureBindingForPreferredUser(String reason) throws Exception {
        return ensureBindingForUserAndDevice(
                bindingProvider.preferredUserId(),
                preferredClipboardDeviceId(),
                reason);
    }

    /**
     * The requested device is first mapped to one that is still tracked. For example, a request
     * for removed device 5 with virtual devices {7, 9} binds device 7.
     */
    private MirrorClipboardDirectAccess ensureBindingForUserAndDevice(
            int userId,
            int deviceId,
            String reason) throws Exception {
        int targetUserId = Math.max(0, userId);
        int targetDeviceId = resolveBindableClipboardDeviceId(deviceId);
        if (directAccess != null
                && clipboardUserId == targetUserId
                && clipboardDeviceId == targetDeviceId) {
            return directAccess;
        }
        directAccess = bindingProvider.bindForUserAndDevice(targetUserId, targetDeviceId, reason);
        clipboardUserId = targetUserId;
        clipboardDeviceId = targetDeviceId;
        MirrorServerMain.log("CLIPBOARD_DIAG clipboard binding ready user="
                + targetUserId
                + " device="
                + targetDeviceId
                + " reason="
                + reason);
        return directAccess;
    }

    /**
     * Always stops the listener first. It restarts only if it was running before, so a rebind
     * never begins monitoring that was off. Failures are logged and leave monitoring stopped.
     */
    private void rebindMonitoring(int userId, int deviceId, String reason) {
        int targetUserId = Math.max(0, userId);
        int targetDeviceId = resolveBindableClipboardDeviceId(deviceId);
        boolean wasMonitoring = clipboardListenerRegistration != null;
        stopMonitoring();
        try {
            ensureBindingForUserAndDevice(targetUserId, targetDeviceId, reason);
            if (wasMonitoring) {
                startMonitoring();
            }
        } catch (Throwable throwable) {
            MirrorServerMain.log("CLIPBOARD_DIAG failed to rebind clipboard monitoring user="
                    + targetUserId
                    + " device="
                    + targetDeviceId
                    + " reason="
                    + reason
                    + ": "
                    + throwable.getMessage());
        }
    }

    private void rebindMonitoringToPreferredDevice(String reason) {
        rebindMonitoring(bindingProvider.preferredUserId(), preferredClipboardDeviceId(), reason);
    }

    private MirrorClipboardDirectAccess ensureDirectAccessForWrite(String reason) {
        try {
            return ensureBindingForPreferredUser(reason);
        } catch (Throwable bindFailure) {
            MirrorServerMain.log(
                    "CLIPBOARD_DIAG failed to bind clipboard for write: "
                            + LogRedaction.redactMessage(bindFailure.getMessage()));
            return null;
        }
    }

    private String stageImageForImeFallback(MirrorImeProtocol.ClipboardPayload payload, String suggestedFileName) {
        try {
            return imageStore.storeForImeFallback(payload, suggestedFileName);
        } catch (Throwable storeFailure) {
            MirrorServerMain.log(
                    "CLIPBOARD_DIAG image store for fallback failed: "
                            + LogRedaction.redactMessageWithKnownPaths(
                            storeFailure.getMessage(),
                            suggestedFileName,
                            MirrorImeClipboardStore.clipboardImageFileNameFor(suggestedFileName)));
            return null;
        }
    }

    private void markSelfReportedImageWrite() {
        suppressNextImageClipboardPendingSignal = true;
        lastReportedClipboardImageToken = "description:image";
        lastReportedClipboardPayload = MirrorClipboardBridge.emptyPayload();
    }

    private void markSelfReportedTextPayload(MirrorImeProtocol.ClipboardPayload payload) {
        suppressNextImageClipboardPendingSignal = false;
        lastReportedClipboardImageToken = null;
        lastReportedClipboardPayload = payload == null
                ? MirrorClipboardBridge.emptyPayload()
                : payload;
    }

    private boolean isDeviceLocked() {
        try {
            KeyguardManager keyguardManager =
                    (KeyguardManager) MirrorShellContext.get().getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager == null) {
                return false;
            }
            // Either flag counts as locked. Any lookup failure is treated as unlocked, so no lock
            // signal is sent.
            return keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
        } catch (Throwable throwable) {
            MirrorServerMain.log("CLIPBOARD_DIAG failed to check keyguard state: " + throwable.getMessage());
            return false;
        }
    }

    private int preferredClipboardDeviceId() {
        synchronized (this) {
            return preferredClipboardDeviceIdLocked();
        }
    }

    /**
     * Caller must hold this object's monitor. Order of preference: the current device if it is
     * still virtual, then the earliest added virtual device, then the default device.
     */
    private int preferredClipboardDeviceIdLocked() {
        if (clipboardDeviceId != DEFAULT_DEVICE_ID
                && virtualClipboardDeviceIds.contains(Integer.valueOf(clipboardDeviceId))) {
            return clipboardDeviceId;
        }
        if (!virtualClipboardDeviceIds.isEmpty()) {
            return virtualClipboardDeviceIds.iterator().next().intValue();
        }
        return DEFAULT_DEVICE_ID;
    }

    /**
     * A request for the default device is redirected to a virtual device whenever one exists. For
     * example, with virtual devices {3}, a request for 0 resolves to 3.
     */
    private int resolveBindableClipboardDeviceId(int requestedDeviceId) {
        int normalizedDeviceId = Math.max(0, requestedDeviceId);
        synchronized (this) {
            if (normalizedDeviceId == DEFAULT_DEVICE_ID) {
                return virtualClipboardDeviceIds.isEmpty()
                        ? DEFAULT_DEVICE_ID
                        : preferredClipboardDeviceIdLocked();
            }
            return virtualClipboardDeviceIds.contains(Integer.valueOf(normalizedDeviceId))
                    ? normalizedDeviceId
                    : preferredClipboardDeviceIdLocked();
        }
    }

    private static String readSuggestedImageFileName(DataInputStream input) throws IOException {
        // A negative length is treated as 0, meaning no name. A large length allocates that many
        // bytes before reading.
        int fileNameLength = Math.max(0, input.readInt());
        if (fileNameLength == 0) {
            return null;
        }
        byte[] bytes = new byte[fileNameLength];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    interface BindingProvider {
        int preferredUserId();

        MirrorClipboardDirectAccess bindForUserAndDevice(
                int userId,
                int deviceId,
                String reason) throws Exception;
    }

    interface OutputSink {
        void sendClipboardAccessBlockedByLockSignal();

        void sendAndroidImageClipboardPendingSignal();

        void sendInputMethodClipboardSnapshot(MirrorImeProtocol.ClipboardPayload payload);
    }

    interface ClipboardSideEffects {
        void launchReadClipboardActivity(int displayId) throws Exception;

        void requestImeBridgeRebroadcast(String reason);

        void shareImageViaProxyActivity(String imagePath) throws Exception;
    }
}
