package com.mirotra.andfiles.helper;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import app.mirror.ImeStateFiles;
import app.mirror.MirrorUtils;
import app.mirror.SessionValueUpdate;
import app.task.SignalRequest;
import task.ReleaseMirrorImePolicy;
import common.Support;

/**
 * The mirror server: one session per run, started by the agent with app_process as the shell user
 * (web windows: MediaSession2; device audio: WebAudioSession). stdout carries the binary wire to
 * the host, stdin the host's control packets; logs go to stderr only.
 *
 * <p>Arguments: max size, bitrate, source display id, display mode, session token, source kind
 * ({@code video} or {@code device-audio}), user id, secure, IME-managed, input control, target
 * ({@code mirror}, {@code camera}, {@code call}), frame rate, max bitrate, PCM route; a
 * {@code video} session adds width, height, density and the package to show.
 *
 * <p>Wire to the host: handshake (int magic "ADMR", int version, long uptime, byte session-kind
 * code), then packets: 1 video config, 2 video frame, 4 audio format, 5 audio frame, 10 clipboard
 * snapshot, 12 image clipboard pending, 15 clipboard blocked by lock, 30 drag-out envelope, 31
 * heartbeat ack. Control from the host: 4 sync frame, 5 audio forwarding, 7 IME commit text, 8 set
 * clipboard, 9 IME editor command, 10 heartbeat, 11 stop, 12 read image clipboard, 13 import files, 16 request IME bridge,
 * 17 keep awake, 24 IME switching supported, 26 mic PCM, 27 camera JPEG, 31 headphone exception,
 * 32 drag-out control (wire at the top of MirrorDragOutSession) (those without an action here are
 * read and dropped).
 *
 * <p>Input (1, 2, 3, 6, 20, 33-35), power (17, 18, 21), resize and launch (14, 15), the headphone
 * exception (31) and the reports of the session's monitors (6, 7, 13, 14, 29): MirrorSessionControl.
 */
public final class MirrorServerMain {
    static final int MAGIC = 0x41444D52;
    static final int VERSION = 37;

    private final String[] args;
    private final DataInputStream input;
    private final DataOutputStream output;
    /** Serialises packets on the shared output. */
    private final Object stateLock = new Object();
    private volatile boolean running = true;
    private volatile File heartbeatFile;
    private MirrorFusionDecorInsetController decorInsets;
    private int fusionDecorInsetPx;
    private volatile boolean forwarding;
    private boolean stopped;
    private volatile MediaCodec encoder;
    private MirrorDisplayHandle display;
    private volatile MirrorImeServerBridge imeBridge;
    private volatile MirrorServerClipboardController clipboard;
    /** Input, power, monitors, audio gate and route, resize and launch. */
    private MirrorSessionControl session;

    private MirrorServerMain(String[] args, InputStream in, OutputStream out) {
        this.args = args;
        this.input = new DataInputStream(new BufferedInputStream(in));
        this.output = new DataOutputStream(new BufferedOutputStream(out, 65536));
    }

    public static void log(String message) {
        System.err.println("[DraveTix Mirror] " + message);
    }

    public static void logInfo(String message) {
        log(message);
    }

    public static void main(String[] args) {
        // stdout is the wire: keep it, and send anything else printed to stderr.
        InputStream control = System.in;
        PrintStream wire = System.out;
        System.setOut(System.err);
        if (args.length < 14) {
            log("usage: MirrorServerMain <14 session arguments>");
            return;
        }
        MirrorRuntimeWorkarounds.prepareMainLooper();
        MirrorRuntimeWorkarounds.apply();
        new MirrorServerMain(args, control, wire).run();
    }

    private void run() {
        String source = args[5];
        int kind = "camera".equals(args[10]) ? 2 : "call".equals(args[10]) ? 3 : 1;
        try {
            synchronized (stateLock) {
                output.writeInt(MAGIC);
                output.writeInt(VERSION);
                output.writeLong(SystemClock.uptimeMillis());
                output.writeByte(Support.codeOf(kind));
                output.flush();
            }
            log("session " + args[4] + " started: " + source + " " + Support.nameOf(kind) + " " + args[13]);
            if (Boolean.parseBoolean(args[8])) startImeBridge();
            // Clipboard packets (10, 12, 15) go to auxiliary sessions: the web window host (MediaSession2) ends on them.
            if ("device-auxiliary".equals(source)) startClipboard();
            startBridges(source);
            // After each display task state (14) a pending decor inset is applied to the display's task.
            session = new MirrorSessionControl(args, (tag, body) -> {
                write(tag, body);
                if (tag == 14) applyFusionDecorInset();
            }, () -> display, () -> {
                MirrorServerClipboardController controller = clipboard;
                if (controller != null) controller.handleDeviceUnlocked();
            });
            session.start();
            if ("device-audio".equals(source)) {
                startThread(this::captureAudio, "mirror-audio");
            } else if ("video".equals(source)) {
                startThread(this::captureVideo, "mirror-video");
            }
            controlLoop();
        } catch (EOFException e) {
            log("control channel closed");
        } catch (IOException e) {
            if (running) log("session failed: " + e);
        } finally {
            stop();
        }
    }

    private static void startThread(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void controlLoop() throws IOException {
        startCleanupWatchdog();
        while (running) {
            int tag = input.readUnsignedByte();
            switch (tag) {
                case 4: {
                    MediaCodec codec = encoder;
                    if (codec != null) {
                        Bundle request = new Bundle();
                        request.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        codec.setParameters(request);
                    }
                    break;
                }
                case 5:
                    forwarding = input.readUnsignedByte() != 0;
                    break;
                case 10:
                    writeHeartbeat();
                    write(31, null);
                    break;
                case 11:
                    log("host stop");
                    return;
                case 13:
                    importFiles();
                    break;
                case 23:
                    notificationCommand();
                    break;
                case 22:
                case 30:
                    hostAnswer(input.readLong(), input.readUnsignedByte() != 0);
                    break;
                case 7:
                case 9:
                case 16:
                case 24:
                    handleImeControl(tag);
                    break;
                case 8:
                case 12:
                    handleClipboardControl(tag);
                    break;
                case 1:
                case 2:
                case 3:
                case 6:
                case 14:
                case 15:
                case 17:
                case 18:
                case 20:
                case 21:
                case 31:
                case 33:
                case 34:
                case 35:
                    session.handle(tag, input);
                    break;
                case 25:
                case 26:
                case 27:
                case 28:
                    handleFusionControl(tag);
                    break;
                case 32:
                    handleDragControl();
                    break;
                case 37:
                case 38:
                    handleCallAudioControl(tag);
                    break;
                default:
                    // Unknown types are taken to carry no body, as the control loop of app/mirror does.
                    log("Ignoring unknown control packet type: " + tag);
            }
        }
    }

    private void skip(int length) throws IOException {
        if (length < 0) throw new IOException("bad control length " + length);
        input.readFully(new byte[length]);
    }

    /**
     * Writes the session's heartbeat file and starts MirrorCleanupWatchdogMain detached (setsid),
     * which releases the session's IME, browser-role and file-save leases once the heartbeat
     * stops; a watchdog that already runs keeps the lock and the new one exits.
     */
    private void startCleanupWatchdog() {
        heartbeatFile = new File(MirrorCleanupWatchdogMain.heartbeatDir, "anddrive-mirror-watchdog-heartbeat-"
                + MirrorSessionIdentity.sanitizeSessionToken(args[4]) + ".txt");
        writeHeartbeat();
        MirrorCleanupWatchdogMain.runCleanupCommand(10_000L, "setsid /system/bin/app_process / "
                + "--nice-name=com.mirotra.andfiles.helper:mirror_watchdog "
                + "com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain </dev/null >/dev/null 2>&1 &");
    }

    /** The user whose browser role / file-save activity this session leases ("" when none), for the heartbeat. */
    private volatile String fusionLinkUsers = "", fileSaveUsers = "";

    /** (Re)writes the heartbeat: now, a 90 s timeout, this pid, the token, kind, IME and lease users. */
    private void writeHeartbeat() {
        File file = heartbeatFile;
        if (file == null) return;
        int kind = "camera".equals(args[10]) ? 2 : "call".equals(args[10]) ? 3 : 1;
        boolean imeManaged = Boolean.parseBoolean(args[8]);
        try {
            MirrorUtils.writeFileAtomically(file.getPath(), MirrorUtils.buildWatchdogHeartbeat(SystemClock.uptimeMillis(),
                    90_000L, android.os.Process.myPid(), args[4], kind, imeManaged, imeManaged ? args[6] : "", fusionLinkUsers, fileSaveUsers));
        } catch (IOException e) {
            log("Failed to write cleanup watchdog heartbeat: " + e);
        }
    }

    /** A stopped session removes its heartbeat, so the watchdog releases its leases at once. */
    private void deleteHeartbeat() {
        File file = heartbeatFile;
        heartbeatFile = null;
        if (file != null) file.delete();
    }

    /**
     * Own-content extras from the host: 25 night mode (byte), 26 microphone PCM (int length, 16-bit
     * PCM), 27 camera JPEG (int camera id, long timestamp us, int length, JPEG), 28 forwarded decor
     * insets (int top inset px). They act on an own-content display; otherwise they are read and
     * dropped.
     */
    private void handleFusionControl(int tag) throws IOException {
        MirrorDisplayHandle handle = display;
        switch (tag) {
            case 25: {
                boolean night = input.readUnsignedByte() != 0;
                if (handle != null) handle.setDisplayNightModeEnabled(night);
                break;
            }
            case 26: {
                byte[] pcm = readBody();
                if (handle != null) handle.handleFusionMicrophonePcm(pcm, pcm.length);
                break;
            }
            case 27: {
                int cameraId = input.readInt();
                long timestampUs = input.readLong();
                byte[] jpeg = readBody();
                if (handle != null) handle.handleFusionCameraJpeg(cameraId, timestampUs, jpeg, jpeg.length);
                break;
            }
            default: {
                int top = input.readInt();
                synchronized (this) {
                    fusionDecorInsetPx = top;
                }
                applyFusionDecorInset();
            }
        }
    }

    /**
     * Call audio from the host: 37 command, 38 state (one byte each). The call-audio bridge of a
     * call-target session (app/mirror CallStateListener's CallAudioBridge) is not in this build, so
     * the byte is read, keeping the stream in step, and logged.
     */
    private void handleCallAudioControl(int tag) throws IOException {
        int value = input.readUnsignedByte();
        log((tag == 37 ? "call audio command " : "call audio state ") + value + ": no call audio session");
    }

    private byte[] readBody() throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("bad control length " + length);
        byte[] body = new byte[length];
        input.readFully(body);
        return body;
    }

    /**
     * Reserves the forwarded decor inset at the top of the own-content display's foreground task
     * (MirrorFusionDecorInsetController); 0 clears it.
     */
    private synchronized void applyFusionDecorInset() {
        MirrorDisplayHandle handle = display;
        if (stopped || handle == null || handle.virtualDisplay() == null
                || SessionDisplayMode.parse(args[3]) != SessionDisplayMode.OWN_CONTENT) {
            log("Fusion decor inset " + fusionDecorInsetPx + "px: no own-content display");
            return;
        }
        if (decorInsets == null) decorInsets = MirrorFusionDecorInsetController.createIfSupported();
        int top = fusionDecorInsetPx;
        decorInsets.apply(handle.virtualDisplay().getDisplay(), top,
                applied -> log("Fusion decor inset " + top + "px " + (applied ? "reserved" : "not reserved")));
    }

    /**
     * A virtual-device-owned own-content display gets its virtual camera and microphone
     * (MirrorFusionMediaController). The host's packets for the media state and camera frame
     * requests are not known here, so both are logged.
     */
    private static void startFusionMedia(MirrorDisplayHandle handle) {
        boolean started = handle.startFusionMediaBridge(new MirrorFusionMediaController.OutputSink() {
            @Override
            public void sendFusionMediaState(int mediaType, boolean active, String reason) {
                log("Fusion media " + mediaType + (active ? " active: " : " inactive: ") + reason);
            }

            @Override
            public void sendFusionCameraFrameRequest(int streamId, long frameId) {
                log("Fusion camera frame request " + streamId + "/" + frameId);
            }
        });
        log("Fusion media bridge " + (started ? "started" : "unavailable: display is not virtual-device-owned"));
    }

    /** Writes tag and body as one packet; a failed write ends the session. */
    private void write(int tag, byte[] body) {
        try {
            synchronized (stateLock) {
                output.writeByte(tag);
                if (body != null) output.write(body);
                output.flush();
            }
        } catch (IOException e) {
            if (running) log("host stream closed: " + e);
            running = false;
        }
    }

    /** Device audio: 48 kHz stereo PCM from the remote submix, sent while forwarding is on. */
    private void captureAudio() {
        int rate = 48000;
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT), 3840 * 4);
        AudioRecord record;
        try {
            record = MirrorAudioWorkarounds.createAudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, rate, 2,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            record.startRecording();
        } catch (Exception e) {
            log("audio capture failed: " + e);
            stop();
            return;
        }
        try {
            ByteBuffer format = ByteBuffer.allocate(12).putInt(rate).putInt(2).putInt(AudioFormat.ENCODING_PCM_16BIT);
            write(4, format.array());
            byte[] pcm = new byte[3840];
            while (running) {
                int read = record.read(pcm, 0, pcm.length);
                if (read < 0) {
                    log("audio read failed: " + read);
                    break;
                }
                if (read == 0 || !forwarding || !session.audioAllowed()) continue;
                ByteBuffer frame = ByteBuffer.allocate(12 + read).putLong(SystemClock.elapsedRealtimeNanos() / 1000)
                        .putInt(read).put(pcm, 0, read);
                write(5, frame.array());
            }
        } finally {
            record.release();
        }
    }

    /**
     * Video: a display made by DisplayBridge (an own-content display of the given size showing the
     * package's launcher activity, or a mirror of the source display scaled to the max size), which
     * an H.264 encoder renders.
     */
    private void captureVideo() {
        MediaCodec codec;
        int width;
        int height;
        try {
            MirrorSessionIdentity identity = new MirrorSessionIdentity(Integer.parseInt(args[2]), args[4]);
            SessionDisplayMode mode = SessionDisplayMode.parse(args[3]);
            DisplayBridge bridge = new DisplayBridge(MirrorServerMain::runShell);
            DisplaySnapshot source = bridge.currentDisplay(identity.displayId);
            DisplaySnapshot target;
            if (mode == SessionDisplayMode.OWN_CONTENT) {
                target = new DisplaySnapshot(Integer.parseInt(args[14]) & ~1, Integer.parseInt(args[15]) & ~1,
                        Integer.parseInt(args[16]));
            } else {
                float scale = Math.min(1f, Integer.parseInt(args[0]) / (float) Math.max(source.width, source.height));
                target = new DisplaySnapshot(Math.round(source.width * scale) & ~1,
                        Math.round(source.height * scale) & ~1, source.densityDpi);
            }
            width = target.width;
            height = target.height;
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, Integer.parseInt(args[1]));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, Integer.parseInt(args[11]));
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = codec.createInputSurface();
            codec.start();
            encoder = codec;
            display = bridge.createDisplay(identity.sessionScopedIdentifier(null), identity.sessionToken, source,
                    target, identity.displayId, mode, surface);
            session.displayReady();
            startFusionLink(identity, display.virtualDisplay() != null && mode == SessionDisplayMode.OWN_CONTENT
                    ? display.virtualDisplay().getDisplay().getDisplayId() : identity.displayId);
            if (mode == SessionDisplayMode.OWN_CONTENT && args.length > 17 && !args[17].isEmpty()
                    && display.virtualDisplay() != null) {
                launch(args[17], Integer.parseInt(args[6]), display.virtualDisplay().getDisplay().getDisplayId());
            }
            if (mode == SessionDisplayMode.OWN_CONTENT) startFusionMedia(display);
        } catch (Exception e) {
            log("video capture failed: " + e);
            stop();
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            drain(codec, info, width, height);
        } catch (IllegalStateException e) {
            if (running) log("encoder failed: " + e);
        }
    }

    private void drain(MediaCodec codec, MediaCodec.BufferInfo info, int width, int height) {
        while (running) {
            int index = codec.dequeueOutputBuffer(info, 100_000);
            if (index < 0) continue;
            ByteBuffer data = codec.getOutputBuffer(index);
            byte[] bytes = new byte[info.size];
            data.position(info.offset);
            data.get(bytes);
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                write(1, ByteBuffer.allocate(12 + bytes.length).putInt(width).putInt(height).putInt(bytes.length)
                        .put(bytes).array());
            } else {
                boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                write(2, ByteBuffer.allocate(13 + bytes.length).putLong(info.presentationTimeUs).put((byte) (key ? 1 : 0))
                        .putInt(bytes.length).put(bytes).array());
            }
        }
    }

    /** Runs a shell command as this process's user; its output, or "" when it cannot run. */
    private static String runShell(String command) {
        try {
            Process process = new ProcessBuilder("/system/bin/sh", "-c", command).redirectErrorStream(true).start();
            byte[] output = process.getInputStream().readAllBytes();
            process.waitFor();
            return new String(output, java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /** Starts the package's launcher activity for the user on the display. */
    private static void launch(String pkg, int userId, int displayId) {
        Intent intent = MirrorShellContext.get().getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null || intent.getComponent() == null) {
            log("no launcher activity for " + pkg);
            return;
        }
        log(runShell("am start --display " + displayId + " --user " + userId + " -n "
                + intent.getComponent().flattenToShortString()).trim());
    }

    /**
     * An IME-managed session publishes its IME bridge to the app's input method
     * (MirrorImeServerBridge: broadcast BIND_MIRROR_IME_BRIDGE to the session's user).
     */
    private void startImeBridge() {
        activateInputMethod(Integer.parseInt(args[6]));
        MirrorSessionIdentity identity = new MirrorSessionIdentity(Integer.parseInt(args[2]), args[4]);
        MirrorImeServerBridge bridge = new MirrorImeServerBridge(MirrorShellContext.get(), identity,
                new MirrorImeServerBridge.Listener() {
                    @Override public void onInputMethodStatusUpdated(int userId, MirrorImeProtocol.StatusUpdate status) {
                        log("IME status user=" + userId + " active=" + status.active + " display=" + status.displayId);
                    }
                    @Override public void onInputMethodSwitchedAway(int userId) {
                        log("IME switched away user=" + userId);
                    }
                    @Override public void onInputMethodUserClosed(int userId) {
                        log("IME closed by the user " + userId);
                    }
                    @Override public void onInputMethodBridgeStale(int userId, String reason) {
                        log("IME bridge stale user=" + userId + ": " + reason);
                    }
                    // Drag-out to the host: MirrorDragOutSession, packet 30.
                    @Override public void onDragCatcherReady(String token, int displayId, int userId, long transactionId,
                            String catcherToken, android.graphics.Rect bounds, int dragAction) {
                        dragCatcherReady(new MirrorDragOutSession.Route(token, displayId, userId, transactionId),
                                catcherToken, bounds, dragAction);
                    }
                    @Override public boolean onDragMetadata(String token, int displayId, int userId, long transactionId,
                            String catcherToken, String leaseId, java.util.List<MirrorDragOutSession.Metadata> items,
                            android.os.IBinder writer) {
                        return dragMetadata(new MirrorDragOutSession.Route(token, displayId, userId, transactionId),
                                catcherToken, leaseId, items, writer);
                    }
                    @Override public void onDragEvent(String token, int displayId, int userId, long transactionId,
                            String catcherToken, int action, int x, int itemCount, int dragAction) {
                        dragEvent(new MirrorDragOutSession.Route(token, displayId, userId, transactionId),
                                catcherToken, action, itemCount, dragAction);
                    }
                    @Override public void onDragTerminal(String token, int displayId, int userId, long transactionId,
                            String catcherToken, int state) {
                        failDragRoute(new MirrorDragOutSession.Route(token, displayId, userId, transactionId), state);
                    }
                    @Override public void onDragBridgeUnavailable(int userId) {
                        synchronized (dragLock) {
                            for (MirrorDragOutSession drag : new java.util.ArrayList<>(activeDrags.values())) {
                                if (drag.userId() == userId) terminateDrag(drag, MirrorDragOutSession.STATUS_DEVICE_DISCONNECTED);
                            }
                        }
                    }
                }, true, true, true);
        bridge.start();
        imeBridge = bridge;
        bridge.setPreferredClientUserId(Integer.parseInt(args[6]));
    }

    /** Drags out to the host by route (MirrorDragOutSession); DropCheckTask ends stuck ones. */
    public final Object dragLock = new Object();
    public final java.util.Map<MirrorDragOutSession.Route, MirrorDragOutSession> activeDrags = new java.util.HashMap<>();
    private long lastDragTransactionId;
    private final java.util.concurrent.ScheduledExecutorService dragTimers =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "mirror-drag-timer");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Control 32 (wire at the top of MirrorDragOutSession): 1 arms a drag-out and prepares the
     * input method's catcher, 2 pulls the dropped items to the host, 3 cancels.
     */
    private void handleDragControl() throws IOException {
        ByteBuffer body = ByteBuffer.wrap(readBody());
        int command = body.remaining() > 0 ? body.get() & 0xff : 0;
        long transactionId = body.remaining() >= 8 ? body.getLong() : 0L;
        MirrorImeServerBridge bridge = imeBridge;
        MirrorDragOutSession drag = null;
        synchronized (dragLock) {
            for (MirrorDragOutSession active : activeDrags.values()) {
                if (active.transactionId() == transactionId) drag = active;
            }
            if (command == 1 && bridge != null) {
                lastDragTransactionId = MirrorDragOutSession.nextTransactionId(lastDragTransactionId);
                drag = new MirrorDragOutSession(new MirrorSessionIdentity(Integer.parseInt(args[2]), args[4]).sessionToken,
                        Integer.parseInt(args[2]), bridge.preferredClientUserId(), lastDragTransactionId);
                activeDrags.put(drag.route, drag);
            }
        }
        if (command == 1) {
            if (drag == null || !bridge.prepareDragCatcher(drag.userId(), drag.transactionId())) {
                if (drag != null) terminateDrag(drag, MirrorDragOutSession.STATUS_CAPABILITY_UNAVAILABLE);
                else write(30, new MirrorDragOutSession("", 0, 0, 0L).envelope(MirrorDragOutSession.ENVELOPE_TERMINAL,
                        new app.mirror.ImeReconciler(MirrorDragOutSession.STATUS_CAPABILITY_UNAVAILABLE, 8)));
                return;
            }
            dragTimers.schedule(new app.mirror.DropCheckTask(this, drag, 0), MirrorDragOutSession.READY_HARD_CAP_MS,
                    java.util.concurrent.TimeUnit.MILLISECONDS);
        } else if (command == 2 && drag != null) {
            MirrorDragOutSession transfer = drag;
            synchronized (dragLock) {
                if (transfer.state != MirrorDragOutSession.State.AWAITING_MAC_DROP) return;
                transfer.state = MirrorDragOutSession.State.TRANSFERRING;
            }
            startThread(() -> transferDrag(transfer), "mirror-drag-transfer");
        } else if (command == 3 && drag != null) {
            terminateDrag(drag, MirrorDragOutSession.STATUS_CANCELLED);
        }
    }

    private MirrorDragOutSession activeDrag(MirrorDragOutSession.Route route) {
        synchronized (dragLock) {
            MirrorDragOutSession drag = activeDrags.get(route);
            return drag != null && !drag.isTerminal() ? drag : null;
        }
    }

    /** Code 15: the catcher is laid out; the host gets its rect to drop the held pointer on. */
    private void dragCatcherReady(MirrorDragOutSession.Route route, String catcherToken, android.graphics.Rect rect, int bottomInsetDp) {
        MirrorDragOutSession drag = activeDrag(route);
        if (drag == null || rect == null) return;
        synchronized (dragLock) {
            if (drag.state != MirrorDragOutSession.State.ARMING && !drag.readyTokenMatches(catcherToken)) return;
            drag.readyToken = catcherToken;
            drag.catcherRectDp = rect;
            drag.catcherBottomInsetDp = bottomInsetDp;
            if (drag.state == MirrorDragOutSession.State.ARMING) drag.state = MirrorDragOutSession.State.CATCHER_READY;
        }
        write(30, drag.envelope(MirrorDragOutSession.ENVELOPE_CATCHER_READY, out -> {
            out.writeInt(rect.left);
            out.writeInt(rect.top);
            out.writeInt(rect.right);
            out.writeInt(rect.bottom);
            out.writeInt(bottomInsetDp);
        }));
    }

    /** Code 16: the catcher took (or refused) the drag, then the drop with its item count. */
    private void dragEvent(MirrorDragOutSession.Route route, String catcherToken, int action, int itemCount, int status) {
        MirrorDragOutSession drag = activeDrag(route);
        if (drag == null || !drag.readyTokenMatches(catcherToken)) return;
        if (status != MirrorDragOutSession.STATUS_OK) {
            terminateDrag(drag, status);
            return;
        }
        synchronized (dragLock) {
            if (action == android.view.DragEvent.ACTION_DRAG_STARTED && drag.state == MirrorDragOutSession.State.CATCHER_READY) {
                drag.state = MirrorDragOutSession.State.ANDROID_DRAG_LIVE;
            } else if (action == android.view.DragEvent.ACTION_DROP && drag.state == MirrorDragOutSession.State.ANDROID_DRAG_LIVE) {
                drag.state = MirrorDragOutSession.State.DROP_PENDING;
                dragTimers.schedule(new app.mirror.DropCheckTask(this, drag, 1), MirrorDragOutSession.metadataDeadlineMs(itemCount),
                        java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Code 17: the drop's items and the writer binder that reads them; the host gets each item's metadata. */
    private boolean dragMetadata(MirrorDragOutSession.Route route, String catcherToken, String leaseId,
            java.util.List<MirrorDragOutSession.Metadata> items, android.os.IBinder writer) {
        MirrorDragOutSession drag = activeDrag(route);
        synchronized (dragLock) {
            if (drag == null || !drag.readyTokenMatches(catcherToken) || !drag.leaseId.isEmpty()
                    || drag.state.ordinal() < MirrorDragOutSession.State.CATCHER_READY.ordinal()
                    || drag.state.ordinal() > MirrorDragOutSession.State.DROP_PENDING.ordinal()) {
                return false;
            }
            drag.leaseId = leaseId;
            drag.metadata = new java.util.ArrayList<>(items);
            drag.dragTransferBinder = writer;
            drag.state = MirrorDragOutSession.State.AWAITING_MAC_DROP;
        }
        for (MirrorDragOutSession.Metadata item : items) {
            write(30, drag.envelope(MirrorDragOutSession.ENVELOPE_METADATA, out -> {
                out.writeInt(item.itemIndex);
                out.writeInt(items.size());
                MirrorDragOutSession.writeString(out, item.displayName);
                MirrorDragOutSession.writeString(out, item.mimeType);
                out.writeLong(item.size);
            }));
        }
        return true;
    }

    /**
     * Pulls each item from the input method's writer binder (19 start, 20 acknowledge and read on,
     * 21 terminal) in chunks of MAX_CHUNK_BYTES and sends them on as envelopes.
     */
    private void transferDrag(MirrorDragOutSession drag) {
        int status = MirrorDragOutSession.STATUS_OK;
        try {
            for (int index = 0; index < drag.metadata.size() && status == MirrorDragOutSession.STATUS_OK; index++) {
                long requestId = drag.transactionId() + index + 1;
                MirrorDragOutSession.TransferRequest request = new MirrorDragOutSession.TransferRequest(requestId, index);
                synchronized (dragLock) {
                    drag.transfersByRequestId.put(requestId, request);
                }
                int code = MirrorImeProtocol.BRIDGE_DRAG_TRANSFER_START;
                while (status == MirrorDragOutSession.STATUS_OK && !request.itemDone) {
                    if (activeDrag(drag.route) != drag) return;
                    android.os.Parcel data = android.os.Parcel.obtain();
                    android.os.Parcel reply = android.os.Parcel.obtain();
                    try {
                        MirrorImeProtocol.writeDragRoute(data, drag.route);
                        data.writeString(drag.readyToken);
                        data.writeString(drag.leaseId);
                        data.writeLong(requestId);
                        data.writeInt(index);
                        data.writeLong(request.expectedAckOffset);
                        data.writeInt(MirrorDragOutSession.MAX_CHUNK_BYTES);
                        drag.dragTransferBinder.transact(code, data, reply, 0);
                        app.mirror.ParcelableMessage message = app.mirror.ParcelableMessage.readFromParcel(reply);
                        if (message.kind == MirrorImeProtocol.DRAG_TRANSFER_CHUNK) {
                            write(30, drag.envelope(MirrorDragOutSession.ENVELOPE_CHUNK, new app.mirror.PacketWriter(request, message, 1)));
                            request.expectedAckOffset = message.timeoutNanos + message.data.length;
                        } else if (message.kind == MirrorImeProtocol.DRAG_TRANSFER_ITEM_DONE) {
                            request.itemDone = true;
                            write(30, drag.envelope(MirrorDragOutSession.ENVELOPE_ITEM_DONE, new app.mirror.PacketWriter(request, message, 0)));
                        } else if (message.kind != MirrorImeProtocol.DRAG_TRANSFER_DUPLICATE_ACK) {
                            status = message.kind == MirrorImeProtocol.DRAG_TRANSFER_FAILED ? message.code : MirrorDragOutSession.STATUS_INTERNAL;
                        }
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                    code = MirrorImeProtocol.BRIDGE_DRAG_TRANSFER_ACK;
                }
            }
        } catch (Exception e) {
            log("drag-out transfer failed: " + e);
            status = MirrorDragOutSession.STATUS_DEVICE_DISCONNECTED;
        }
        terminateDrag(drag, status);
    }

    /** A terminal status from the input method (code 18) ends its route's drag. */
    public void failDragRoute(MirrorDragOutSession.Route route, int status) {
        MirrorDragOutSession drag = activeDrag(route);
        if (drag != null) terminateDrag(drag, status);
    }

    /**
     * Ends a drag once: the host gets its terminal envelope, the input method's lease is released
     * (code 21) and its catcher cancelled.
     */
    public void terminateDrag(MirrorDragOutSession drag, int status) {
        android.os.IBinder writer;
        synchronized (dragLock) {
            if (drag.terminalSent) return;
            drag.terminalSent = true;
            activeDrags.remove(drag.route);
            status = drag.markTerminal(status);
            writer = drag.dragTransferBinder;
        }
        int terminal = status;
        write(30, drag.envelope(MirrorDragOutSession.ENVELOPE_TERMINAL, new app.mirror.ImeReconciler(terminal, 8)));
        if (writer != null) {
            android.os.Parcel data = android.os.Parcel.obtain();
            android.os.Parcel reply = android.os.Parcel.obtain();
            try {
                MirrorImeProtocol.writeDragRoute(data, drag.route);
                data.writeString(drag.readyToken);
                data.writeString(drag.leaseId);
                data.writeInt(terminal);
                writer.transact(MirrorImeProtocol.BRIDGE_DRAG_TRANSFER_TERMINAL, data, reply, 0);
            } catch (Exception e) {
                log("drag-out release failed: " + e);
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
        MirrorImeServerBridge bridge = imeBridge;
        if (bridge != null && status != MirrorDragOutSession.STATUS_OK) bridge.cancelDragCatcher(drag.userId(), drag.transactionId());
    }

    private static final String MIRROR_IME = "com.mirotra.andfiles.helper/.MirrorInputMethodService";

    /**
     * An IME-managed session makes the mirror input method its user's default while it runs: what
     * stale sessions left is released first (SignalRequest's input-method cleanup), then the user's
     * IME state file (ImeStateFiles) records the session and keeps the previous default
     * (SessionValueUpdate), and the mirror input method is enabled and selected.
     */
    private void activateInputMethod(int userId) {
        String token = args[4];
        try {
            ImeStateFiles.runExclusive(userId, new SignalRequest(userId, token));
            ImeStateFiles.runExclusive(userId, () -> {
                String previous = MirrorCleanupWatchdogMain.normalizeSetting(MirrorCleanupWatchdogMain.getDefaultInputMethod(userId));
                ImeStateFiles.withStateLock(userId, token, new SessionValueUpdate(0, previous, token, MIRROR_IME));
                String user = MirrorCleanupWatchdogMain.userArg(userId), ime = MirrorCleanupWatchdogMain.shellQuote(MIRROR_IME);
                MirrorCleanupWatchdogMain.runShell(10_000L, "ime enable" + user + " " + ime);
                MirrorCleanupWatchdogMain.runShell(10_000L, "ime set" + user + " " + ime);
                return null;
            });
        } catch (Throwable t) {
            log("Failed to activate the mirror input method for user " + userId + ": " + t);
        }
    }

    /**
     * At stop the session leaves the user's IME state (ReleaseMirrorImePolicy): when no other
     * session holds the mirror input method, the saved default is restored and the mirror disabled.
     */
    private void releaseInputMethod(int userId) {
        try {
            ImeStateFiles.runExclusive(userId, new ReleaseMirrorImePolicy(userId, args[4]));
        } catch (Throwable t) {
            log("Failed to restore the input method for user " + userId + ": " + t);
        }
    }

    /**
     * Clipboard sync with the session user's clipboard through the clipboard service: changes go to
     * the host as packets 10 (snapshot: kind, int length, data), 12 (image pending) and 15 (blocked
     * while locked); the host's control 8 sets it, 12 asks for the image.
     */
    private void startClipboard() {
        android.content.Context context = MirrorShellContext.get();
        // The clip labels are the helper APK's strings: this process runs from it.
        android.content.Context helper;
        try {
            helper = context.createPackageContext(MirrorImeProtocol.BRIDGE_TARGET_PACKAGE, 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            helper = context;
        }
        android.content.Context resolver = helper;
        int userId = Integer.parseInt(args[6]);
        MirrorClipboardRouteHint routeHint = new MirrorClipboardRouteHint();
        routeHint.setUserId(userId);
        routeHint.setDisplayId(Integer.parseInt(args[2]));
        MirrorClipboardImeFallback fallback = new MirrorClipboardImeFallback(routeHint, imeBridge != null);
        MirrorServerClipboardController controller = new MirrorServerClipboardController(
                new MirrorServerClipboardController.BindingProvider() {
                    @Override public int preferredUserId() {
                        return imeBridge != null ? imeBridge.preferredClientUserId() : userId;
                    }
                    @Override public MirrorClipboardDirectAccess bindForUserAndDevice(int user, int device, String reason) {
                        return new MirrorClipboardDirectAccess(
                                com.mirotra.andfiles.clipboard.SystemClipboardCompat.create(context, user, device), resolver);
                    }
                },
                new MirrorClipboardImageStore(context, args[4]), routeHint, fallback,
                new MirrorServerClipboardController.OutputSink() {
                    @Override public void sendClipboardAccessBlockedByLockSignal() {
                        write(15, null);
                    }
                    @Override public void sendAndroidImageClipboardPendingSignal() {
                        write(12, null);
                    }
                    @Override public void sendInputMethodClipboardSnapshot(MirrorImeProtocol.ClipboardPayload payload) {
                        write(10, ByteBuffer.allocate(5 + payload.data.length).put(payload.kind)
                                .putInt(payload.data.length).put(payload.data).array());
                    }
                },
                new MirrorServerClipboardController.ClipboardSideEffects() {
                    @Override public void launchReadClipboardActivity(int displayId) throws Exception {
                        MirrorServerMain.this.launchReadClipboardActivity(context, displayId, userId);
                    }
                    @Override public void requestImeBridgeRebroadcast(String reason) {
                        MirrorImeServerBridge bridge = imeBridge;
                        if (bridge != null) bridge.reconcileUserBridge(bridge.preferredClientUserId(), reason, true);
                    }
                    @Override public void shareImageViaProxyActivity(String imagePath) throws Exception {
                        // ShareActivity finds the staged image by its name in the mirror file store.
                        java.util.ArrayList<String> names = new java.util.ArrayList<>();
                        names.add(new File(imagePath).getName());
                        Intent intent = new Intent().setClassName(MirrorImeProtocol.BRIDGE_TARGET_PACKAGE,
                                ShareActivity.class.getName())
                                .putStringArrayListExtra("anddrive_share_local_file_names", names)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat.create()
                                .startActivityAsUser(context, intent, null, userId);
                    }
                });
        controller.setImeBridge(imeBridge);
        try {
            controller.startMonitoring();
            clipboard = controller;
        } catch (Exception e) {
            log("clipboard monitoring failed: " + e);
        }
    }

    /** Control 8 (payload, int-length file name, paste byte) and 12 (display id); read and dropped without a clipboard. */
    private void handleClipboardControl(int tag) throws IOException {
        MirrorServerClipboardController controller = clipboard;
        if (controller == null) {
            if (tag == 8) {
                MirrorImeProtocol.readClipboardPayload(input);
                skip(Math.max(0, input.readInt()));
                input.readUnsignedByte();
            } else {
                input.readInt();
            }
            return;
        }
        try {
            if (tag == 8) controller.handleSetClipboardControl(input);
            else controller.handleReadAndroidImageClipboardControl(input);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            log("clipboard control " + tag + " failed: " + e);
        }
    }

    /**
     * The app's ReadClipboardActivity reads the clipboard on the display (an app in front may read
     * images the shell cannot) and hands the result to this binder: 9 kind and bytes, 10 a staged
     * image path.
     */
    private void launchReadClipboardActivity(android.content.Context context, int displayId, int userId)
            throws Exception {
        android.os.IBinder result = new android.os.Binder() {
            @Override
            protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                    throws android.os.RemoteException {
                if (code != 9 && code != 10) return super.onTransact(code, data, reply, flags);
                MirrorImeProtocol.ClipboardPayload payload = code == 10
                        ? MirrorClipboardBridge.readStoredImagePayload(data.readString())
                        : new MirrorImeProtocol.ClipboardPayload(data.readByte(), data.createByteArray());
                MirrorServerClipboardController controller = clipboard;
                if (controller != null) controller.handleReadClipboardActivityResult(payload);
                return true;
            }
        };
        Intent intent = new Intent().setClassName(MirrorImeProtocol.BRIDGE_TARGET_PACKAGE,
                ReadClipboardActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra(MirrorImeProtocol.BRIDGE_EXTRA_BINDER, MirrorImeBridgeBinderParcel.forSending(result));
        Bundle options = android.app.ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle();
        com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat.create()
                .startActivityAsUser(context, intent, options, userId);
    }

    /** Before a launch as the user (AppLauncher): the IME bridge and the clipboard follow that user. */
    void prepareUser(int userId) {
        MirrorImeServerBridge bridge = imeBridge;
        if (bridge != null) bridge.setPreferredClientUserId(userId);
        MirrorServerClipboardController controller = clipboard;
        if (controller != null && controller.clipboardUserId() != Math.max(0, userId)) {
            controller.rebindMonitoringToUser(userId, "launch as user");
        }
    }

    /**
     * IME controls from the host: 7 commit text (int length, UTF-8), 9 editor command (byte),
     * 16 request the IME bridge for a user (int), 24 IME bridge enabled (byte).
     */
    private void handleImeControl(int tag) throws IOException {
        MirrorImeServerBridge bridge = imeBridge;
        switch (tag) {
            case 7: {
                int length = input.readInt();
                if (length < 0) throw new IOException("bad control length " + length);
                byte[] text = new byte[length];
                input.readFully(text);
                if (bridge != null) bridge.sendCommitText(new String(text, java.nio.charset.StandardCharsets.UTF_8));
                break;
            }
            case 9: {
                byte command = input.readByte();
                if (bridge != null) bridge.sendEditorCommand(command);
                break;
            }
            case 16: {
                int userId = input.readInt();
                if (bridge != null) bridge.setPreferredClientUserId(userId);
                break;
            }
            default: {
                boolean enabled = input.readUnsignedByte() != 0;
                if (bridge != null) bridge.updateImeSwitchingSupported(enabled);
            }
        }
    }

    private synchronized void stop() {
        if (stopped) return;
        stopped = true;
        running = false;
        if (session != null) session.stop();
        MediaCodec codec = encoder;
        encoder = null;
        dragTimers.shutdownNow();
        if (imeBridge != null) imeBridge.close();
        if (imeBridge != null) releaseInputMethod(Integer.parseInt(args[6]));
        if (clipboard != null) clipboard.cleanup();
        stopBridges();
        if (display != null) display.close();
        display = null;
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
        }
        try {
            output.close();
        } catch (IOException ignored) {
        }
        deleteHeartbeat();
        if (decorInsets != null) decorInsets.release();
        decorInsets = null;
        log("session " + args[4] + " stopped");
    }

    /**
     * Control 13, import files (host to Android): int count, then per file a string name and an
     * int length with the bytes (strings are an int length and UTF-8). The files go through
     * MirrorFileShareServerBridge to the app's MirrorFileShareBridgeReceiver, which writes them
     * to Download and has them scanned.
     */
    private void importFiles() throws IOException {
        int count = input.readInt();
        java.util.List<MirrorFileShareServerBridge.PendingFile> files = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            String name = readString();
            int length = input.readInt();
            if (length < 0) throw new IOException("bad control length " + length);
            byte[] data = new byte[length];
            input.readFully(data);
            android.os.ParcelFileDescriptor[] pipe = android.os.ParcelFileDescriptor.createPipe();
            startThread(() -> {
                try (OutputStream out = new android.os.ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                    out.write(data);
                } catch (IOException e) {
                    log("import write failed: " + e);
                }
            }, "mirror-import-write");
            files.add(new MirrorFileShareServerBridge.PendingFile(name, pipe[0]));
        }
        startThread(() -> {
            try (MirrorFileShareServerBridge bridge = new MirrorFileShareServerBridge(
                    new MirrorSessionIdentity(Integer.parseInt(args[2]), args[4]), Integer.parseInt(args[6]),
                    Integer.parseInt(args[2]))) {
                log("import of " + files.size() + " files " + (bridge.shareFiles(files) ? "done" : "failed"));
            } finally {
                for (MirrorFileShareServerBridge.PendingFile file : files) file.close();
            }
        }, "mirror-import");
    }

    private String readString() throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("bad control length " + length);
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    private FusionLinkServerBridge fusionLink;
    private AndroidFileSaveServerBridge fileSave;
    private java.util.concurrent.ExecutorService saveQueue;
    /** Requests waiting for the host's yes or no (controls 22 and 30), by request id: {answered, yes}. */
    private final java.util.Map<Long, boolean[]> hostRequests = new java.util.HashMap<>();
    private long nextHostRequest = 1;

    /**
     * File save (Android to host), in device-auxiliary and video sessions: the lease enables the
     * app's AndroidFileSaveActivity (share target) for the user, and AndroidFileSaveServerBridge
     * takes the files it shares (protocol 2). Each file is offered to the host as packet 40 (long
     * request id, string name, string MIME type, long size or -1, string batch token, int source
     * kind); the host answers with control 30 (long request id, byte accept), and an accepted file
     * follows as packets 41 (long request id, int length, bytes), ended by a length of 0 (-1 when
     * reading failed).
     */
    private void startBridges(String source) {
        if (!"device-auxiliary".equals(source) && !"video".equals(source)) return;
        int userId = Integer.parseInt(args[6]);
        MirrorSessionIdentity identity = new MirrorSessionIdentity(Integer.parseInt(args[2]), args[4]);
        if ("device-auxiliary".equals(source)) startNotifications(userId);
        try {
            AndroidFileSaveComponentLeaseStore.registerSession(userId, identity.sessionToken,
                    enabled -> setFileSaveActivityEnabled(userId, enabled));
            fileSaveUsers = args[6];
            writeHeartbeat();
        } catch (Exception e) {
            log("file save lease failed: " + e);
        }
        saveQueue = java.util.concurrent.Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "mirror-file-save");
            thread.setDaemon(true);
            return thread;
        });
        fileSave = new AndroidFileSaveServerBridge(identity, userId, identity.displayId, "video".equals(source),
                (name, mime, size, batch, sourceKind, descriptor) -> {
                    try {
                        saveQueue.execute(() -> offerSave(name, mime, size, batch, sourceKind, descriptor));
                        return true;
                    } catch (java.util.concurrent.RejectedExecutionException e) {
                        return false;
                    }
                });
        fileSave.start();
    }

    private MirrorServerNotificationController notifications;

    /**
     * Notification mirroring, in device-auxiliary sessions: the user's notifications go to the
     * host as packet 23 (int length, UTF-8 snapshot JSON) on every change; control 23 carries the
     * host's commands (MirrorServerNotificationController.handleControl: refresh, dismiss, snooze,
     * delete recent, open, action, reply).
     */
    private void startNotifications(int userId) {
        notifications = new MirrorServerNotificationController(MirrorShellContext.get(), userId,
                new MirrorServerNotificationController.OutputSink() {
                    @Override
                    public void sendNotificationSnapshot(String payloadJSON) {
                        byte[] json = payloadJSON.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                        write(23, ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array());
                    }

                    @Override
                    public void logNotificationMessage(String message) {
                        log(message);
                    }
                }, new MirrorNotificationSideEffects(SessionDisplayMode.parse(args[3]) == SessionDisplayMode.OWN_CONTENT));
        try {
            notifications.start();
        } catch (Exception e) {
            log("notification mirroring failed: " + e);
            notifications.stop();
            notifications = null;
        }
    }

    private void notificationCommand() throws IOException {
        MirrorServerNotificationController controller = notifications;
        if (controller == null) {
            input.readUnsignedByte();
            readString();
            input.readInt();
            input.readLong();
            readString();
            readString();
            input.readInt();
            log("no notification mirroring in this session");
            return;
        }
        try {
            controller.handleControl(input, Integer.parseInt(args[2]));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            log("notification command failed: " + e);
        }
    }

    private static void setFileSaveActivityEnabled(int userId, boolean enabled) {
        runShell((enabled ? "pm enable" : "pm disable-user") + " --user " + userId
                + " com.mirotra.andfiles.helper/.AndroidFileSaveActivity");
    }

    private void offerSave(String name, String mime, long size, String batch, int sourceKind,
            android.os.ParcelFileDescriptor descriptor) {
        long request = newHostRequest();
        try (InputStream in = new android.os.ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
            java.io.ByteArrayOutputStream offer = new java.io.ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(offer);
            out.writeLong(request);
            writeString(out, name);
            writeString(out, mime);
            out.writeLong(size);
            writeString(out, batch);
            out.writeInt(sourceKind);
            write(40, offer.toByteArray());
            if (!awaitHostAnswer(request, 60_000)) {
                log("host declined a file save");
                return;
            }
            byte[] chunk = new byte[256 * 1024];
            int length = 0;
            try {
                for (int read; (read = in.read(chunk)) > 0; ) {
                    write(41, ByteBuffer.allocate(12 + read).putLong(request).putInt(read).put(chunk, 0, read).array());
                }
            } catch (IOException e) {
                log("file save read failed: " + e);
                length = -1;
            }
            write(41, ByteBuffer.allocate(12).putLong(request).putInt(length).array());
        } catch (IOException e) {
            log("file save failed: " + e);
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = (value == null ? "" : value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Fusion link: the helper takes the BROWSER role (FusionBrowserLeaseStore keeps the user's
     * own browser to restore), and a link opened on the session's display (FusionLinkBrowserActivity)
     * reaches the host as packet 22: long request id, string URL. The host answers with control 22
     * (long request id, byte opened) within 3 s, else the app opens the link itself.
     */
    private void startFusionLink(MirrorSessionIdentity identity, int displayId) {
        int userId = Integer.parseInt(args[6]);
        String original = runShell("cmd role get-role-holders --user " + userId + " android.app.role.BROWSER")
                .trim().split("\\s+")[0];
        try {
            if (FusionBrowserLeaseStore.registerSession(userId, identity.sessionToken, original, null,
                    FusionLinkProtocol.HELPER_PACKAGE_NAME).shouldSetHelperBrowser) {
                runShell("cmd role add-role-holder --user " + userId + " android.app.role.BROWSER "
                        + FusionLinkProtocol.HELPER_PACKAGE_NAME);
            }
            fusionLinkUsers = String.valueOf(userId);
            writeHeartbeat();
        } catch (Exception e) {
            log("fusion browser lease failed: " + e);
        }
        fusionLink = new FusionLinkServerBridge(identity, userId, displayId, original, null, this::openUrlOnHost);
        fusionLink.start();
    }

    private boolean openUrlOnHost(String url) {
        if (!FusionLinkProtocol.isSupportedURL(url)) return false;
        long request = newHostRequest();
        byte[] text = url.trim().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        write(22, ByteBuffer.allocate(12 + text.length).putLong(request).putInt(text.length).put(text).array());
        return awaitHostAnswer(request, 3000);
    }

    private long newHostRequest() {
        synchronized (hostRequests) {
            long request = nextHostRequest++;
            hostRequests.put(request, new boolean[2]);
            return request;
        }
    }

    /** The host's answer to the request, false when none came in time or the session ended. */
    private boolean awaitHostAnswer(long request, long timeoutMs) {
        long deadline = SystemClock.uptimeMillis() + timeoutMs;
        synchronized (hostRequests) {
            boolean[] answer = hostRequests.get(request);
            try {
                while (!answer[0] && running && SystemClock.uptimeMillis() < deadline) {
                    hostRequests.wait(Math.max(1, deadline - SystemClock.uptimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            hostRequests.remove(request);
            return answer[1];
        }
    }

    private void hostAnswer(long request, boolean yes) {
        synchronized (hostRequests) {
            boolean[] answer = hostRequests.get(request);
            if (answer == null) return;
            answer[0] = true;
            answer[1] = yes;
            hostRequests.notifyAll();
        }
    }

    /** Closes the bridges this session started and gives back their leases. */
    private void stopBridges() {
        if (notifications != null) notifications.stop();
        if (fusionLink != null) {
            fusionLink.close();
            int userId = Integer.parseInt(args[6]);
            try {
                FusionBrowserLeaseStore.ReleaseResult lease = FusionBrowserLeaseStore.releaseSession(userId, args[4]);
                if (lease.shouldRestoreOriginalBrowser) {
                    if (lease.originalBrowserPackage != null) {
                        runShell("cmd role add-role-holder --user " + userId + " android.app.role.BROWSER "
                                + lease.originalBrowserPackage);
                    }
                    runShell("cmd role remove-role-holder --user " + userId + " android.app.role.BROWSER "
                            + FusionLinkProtocol.HELPER_PACKAGE_NAME);
                    FusionBrowserLeaseStore.clearRestoredStateIfIdle(userId);
                }
            } catch (Exception e) {
                log("fusion browser release failed: " + e);
            }
        }
        if (fileSave != null) {
            fileSave.close();
            saveQueue.shutdownNow();
            int userId = Integer.parseInt(args[6]);
            try {
                AndroidFileSaveComponentLeaseStore.releaseSession(userId, args[4],
                        enabled -> setFileSaveActivityEnabled(userId, enabled));
            fileSaveUsers = args[6];
            writeHeartbeat();
            } catch (Exception e) {
                log("file save lease release failed: " + e);
            }
        }
        synchronized (hostRequests) {
            hostRequests.notifyAll();
        }
    }
}
