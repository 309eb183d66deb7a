/*
 * Wraps one mirror display, either a VirtualDisplay or an opaque SurfaceControl display token,
 * with an optional owner that is closed along with it. The factories throw on a null display and
 * the constructor is private, so a handle holds exactly one of the two. Virtual-device features
 * are forwarded only when the owner is a MirrorVirtualDeviceBridge. These features are night mode,
 * device id, input method binding, the media bridge, and microphone and camera input. For any
 * other owner they fall back to false, the default device id or a silent return. close() releases
 * the display first and then the owner.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

final class MirrorDisplayHandle implements AutoCloseable {

    private final VirtualDisplay virtualDisplay;
    private final Object surfaceControlDisplayToken;
    /**
     * Only the virtual-display factory can set this, so SurfaceControl handles never have an
     * owner.
     */
    private final AutoCloseable owner;

    private MirrorDisplayHandle(
            VirtualDisplay virtualDisplay,
            Object surfaceControlDisplayToken,
            AutoCloseable owner) {
        this.virtualDisplay = virtualDisplay;
        this.surfaceControlDisplayToken = surfaceControlDisplayToken;
        this.owner = owner;
    }

    static MirrorDisplayHandle forVirtualDisplay(VirtualDisplay display) {
        return forVirtualDisplay(display, null);
    }

    static MirrorDisplayHandle forVirtualDisplay(VirtualDisplay display, AutoCloseable owner) {
        if (display == null) {
            throw new IllegalStateException("Could not create virtual display");
        }
        return new MirrorDisplayHandle(display, null, owner);
    }

    static MirrorDisplayHandle forSurfaceControlDisplay(Object display) {
        if (display == null) {
            throw new IllegalStateException("Could not create SurfaceControl display");
        }
        // No owner here, so for these handles close() only destroys the token.
        return new MirrorDisplayHandle(null, display, null);
    }

    VirtualDisplay virtualDisplay() {
        return virtualDisplay;
    }

    /**
     * Throws for SurfaceControl handles, which have no VirtualDisplay to resize.
     */
    void resizeVirtualDisplay(int width, int height, int densityDpi) {
        if (virtualDisplay == null) {
            throw new IllegalStateException("Virtual display is not available");
        }
        virtualDisplay.resize(width, height, densityDpi);
    }

    /**
     * Returns true only if the owning bridge accepts the UI mode for this display's id; each
     * missing prerequisite is logged and yields false.
     */
    boolean setDisplayNightModeEnabled(boolean enabled) {
        if (virtualDisplay == null) {
            MirrorServerMain.log("Fusion VDM bridge: cannot set display UI mode without virtual display");
            return false;
        }
        if (!(owner instanceof MirrorVirtualDeviceBridge)) {
            MirrorServerMain.log("Fusion VDM bridge: ignoring display UI mode because display is not virtual-device-owned");
            return false;
        }
        Display display = virtualDisplay.getDisplay();
        if (display == null) {
            MirrorServerMain.log("Fusion VDM bridge: cannot set display UI mode before display is ready");
            return false;
        }
        // Enabled maps to UI_MODE_NIGHT_YES and disabled to UI_MODE_NIGHT_NO, passed to the bridge
        // as its uiModeType.
        int uiModeType = enabled ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
        return ((MirrorVirtualDeviceBridge) owner).setDisplayUiMode(display.getDisplayId(), uiModeType);
    }

    /**
     * Handles not owned by a virtual device report Context.DEVICE_ID_DEFAULT.
     */
    int virtualDeviceId() {
        if (!(owner instanceof MirrorVirtualDeviceBridge)) {
            return Context.DEVICE_ID_DEFAULT;
        }
        return ((MirrorVirtualDeviceBridge) owner).deviceId();
    }

    boolean imeBoundToVirtualDevice() {
        if (!(owner instanceof MirrorVirtualDeviceBridge)) {
            return false;
        }
        return ((MirrorVirtualDeviceBridge) owner).imeBoundToDevice();
    }

    /**
     * Unlike the plain owner checks, this one also requires a VirtualDisplay.
     */
    boolean isVirtualDeviceOwned() {
        return owner instanceof MirrorVirtualDeviceBridge && virtualDisplay != null;
    }

    /**
     * Needs both the bridge owner and the VirtualDisplay, which is handed to the bridge.
     */
    boolean startFusionMediaBridge(MirrorFusionMediaController.OutputSink outputSink) {
        if (!(owner instanceof MirrorVirtualDeviceBridge) || virtualDisplay == null) {
            return false;
        }
        return ((MirrorVirtualDeviceBridge) owner).startFusionMediaBridge(virtualDisplay, outputSink);
    }

    /**
     * Audio for any other owner is dropped silently.
     */
    void handleFusionMicrophonePcm(byte[] pcm, int length) {
        if (!(owner instanceof MirrorVirtualDeviceBridge)) {
            return;
        }
        ((MirrorVirtualDeviceBridge) owner).handleFusionMicrophonePcm(pcm, length);
    }

    void handleFusionCameraJpeg(int cameraId, long timestampUs, byte[] jpeg, int length) {
        if (!(owner instanceof MirrorVirtualDeviceBridge)) {
            return;
        }
        ((MirrorVirtualDeviceBridge) owner).handleFusionCameraJpeg(cameraId, timestampUs, jpeg, length);
    }

    void setSurface(Surface surface) {
        if (virtualDisplay == null) {
            throw new IllegalStateException("Virtual display is not available");
        }
        virtualDisplay.setSurface(surface);
    }

    @Override
    public void close() {
        // The finally closes the owner even if release throws, and that exception still
        // propagates. The return skips the token path, whose token is always null for these
        // handles.
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } finally {
                closeOwner();
            }
            return;
        }
        if (surfaceControlDisplayToken != null) {
            try {
                // Errors destroying the token are swallowed so closeOwner still runs.
                SurfaceControlMirrorBridge.destroyDisplay(surfaceControlDisplayToken);
            } catch (Throwable ignored) {
            }
        }
        closeOwner();
    }

    private void closeOwner() {
        if (owner == null) {
            return;
        }
        try {
            // Errors from the owner are swallowed, so they never escape close().
            owner.close();
        } catch (Throwable ignored) {
        }
    }
}
