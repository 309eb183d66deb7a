package app.dradenex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One web window session: a MirrorServerMain child per window, spoken to over its stdin
 * ({@link #control}) and read from its stdout, with at most one media socket attached.
 * MirrorServerMain is another area and not in this build: {@link #launch} fails, so the gateway
 * answers open-window with a failed start. What is here is the state the gateway and the media
 * socket read, and the pure parts (codec string, stdout packet skipping).
 */
public final class MediaSession2 {
    public final WebGatewayService gateway;
    public final String clientId;
    public final String sessionId;
    public final int slot;
    public final String tag;
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final Object writeLock = new Object();
    public final DataOutputStream control;
    public final HashMap<Integer, Long> pendingCameraFrames = new HashMap<>();
    public volatile String state = "opening";
    public volatile String finalState;
    public volatile String finalReason;
    public volatile boolean ready;
    public volatile String displayName = "";
    public volatile int displayId;
    public volatile int widgetDisplayId;
    public volatile int width;
    public volatile int height;
    public volatile int taskId;
    public volatile String videoHeader;
    public volatile Boolean taskAway;
    public volatile String windowMessage;
    public volatile String stateMessage;
    public volatile boolean hasExtraState;
    public volatile boolean hasOverlayState;
    public volatile boolean displayPowerOff;
    public volatile String viewport;
    public volatile boolean inputRequested;
    public volatile boolean audioEnabled;
    public volatile boolean cameraEnabled;
    public MediaSocketHandler handler;

    private MediaSession2(WebGatewayService gateway, String clientId, String sessionId, int slot, String tag,
            DataOutputStream control) {
        this.gateway = gateway;
        this.clientId = clientId;
        this.sessionId = sessionId;
        this.slot = slot;
        this.tag = tag;
        this.control = control;
    }

    public static void log(String message) {
        System.err.println("[DraveTix Web Fusion] " + message);
    }

    /** Starts the MirrorServerMain child of a window; not in this build. */
    public static MediaSession2 launch(WebGatewayService gateway, String clientId, String sessionId, int slot,
            String title, CaptureOptions options, int width, int height, int density, float scale, String origin,
            boolean remote, File downloadDir) throws IOException {
        throw new IOException("mirror server (MirrorServerMain) is not in this build");
    }

    /**
     * The RFC 6381 codec string ("avc1.PPCCLL") of an H.264 SPS NAL unit, with or without an
     * Annex B start code; "" when the unit is too short.
     */
    public static String avcCodecString(byte[] sps) {
        int offset = 0;
        if (sps.length >= 4 && sps[0] == 0 && sps[1] == 0 && sps[2] == 0 && sps[3] == 1) offset = 4;
        else if (sps.length >= 3 && sps[0] == 0 && sps[1] == 0 && sps[2] == 1) offset = 3;
        // NAL header, then profile_idc, constraint flags, level_idc.
        if (sps.length < offset + 4) return "";
        return String.format(Locale.US, "avc1.%02x%02x%02x", sps[offset + 1] & 0xff, sps[offset + 2] & 0xff,
                sps[offset + 3] & 0xff);
    }

    /**
     * Skips the body of a mirror-server stdout packet the web session does not forward: 7
     * restricted content (1 byte), 29 audio route (2 bytes), 30 drag-out envelope (int length,
     * 1..512 KiB, then the body), 31 heartbeat ack (no body). False for any other tag.
     */
    public static boolean consumePacket(DataInputStream in, int tag) throws IOException {
        switch (tag) {
            case 7:
                in.readUnsignedByte();
                return true;
            case 29:
                in.readUnsignedByte();
                in.readUnsignedByte();
                return true;
            case 30: {
                int length = in.readInt();
                if (length <= 0 || length > 512 * 1024) throw new IOException("bad drag-out envelope length " + length);
                in.readFully(new byte[length]);
                return true;
            }
            case 31:
                return true;
            default:
                return false;
        }
    }

    public synchronized MediaSocketHandler currentHandler() {
        return handler;
    }

    public synchronized MediaSocketHandler mediaSocket() {
        return handler;
    }

    public synchronized boolean tryAttach(MediaSocketHandler next) {
        if (stopped.get() || handler != null) return false;
        handler = next;
        return true;
    }

    public synchronized boolean releaseHandler(MediaSocketHandler current) {
        if (handler != current) return false;
        handler = null;
        return true;
    }

    public synchronized MediaSocketHandler detachHandler() {
        MediaSocketHandler current = handler;
        handler = null;
        return current;
    }

    public void close(String reason) {
        if (!stopped.compareAndSet(false, true)) return;
        log("session " + sessionId + " closed: " + reason);
        gateway.destroySession(this, reason);
    }

    public void applyPanelOption(boolean value) {
    }

    public void applyViewport(String value) {
        viewport = value;
    }

    public void applyControl(Map<String, Object> control) {
    }

    public void requestKeyFrame() {
    }

    public void sendExtraState(MediaSocketHandler target) {
    }

    public void sendOverlayState(MediaSocketHandler target) {
    }
}
