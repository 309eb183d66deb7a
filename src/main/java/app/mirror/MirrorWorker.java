/*
 * Runs one of several server jobs, chosen by the kind value given at construction, against a
 * shared server object. The jobs are an audio capture loop, a reader for the control channel that
 * dispatches packets by a type byte, a heartbeat-ack sender, a heartbeat watchdog, a drain of
 * queued saves, input-method reinvocation, focus-tracker setup and several staged startups of
 * auxiliary services. Each job checks server.running again and again so it winds down once the
 * server stops. Most failures are either logged and skipped or end the session through
 * stopWithReason. Coordination with other threads goes through the server's monitors (eventQueue,
 * stateLock, inputLock, audioLock, clipboardLock, pendingSaves, dragLock), using wait and
 * notifyAll.
 */
package app.mirror;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import app.Log2;
import app.task.DispatchRunnable;
import app.task.LockedStateChange;
import app.text.MessageFormatter;

import com.mirotra.andfiles.helper.MirrorServerMain;

import java.io.DataInputStream;
import java.io.EOFException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class MirrorWorker implements Runnable {
    /**
     * Selects the job run() performs. Values 0 through 12 map to named jobs, and any other value
     * only starts the cleanup watchdog.
     */
    public final int kind;
    /**
     * Every job reads the running flag and its locks from this object.
     */
    public final MirrorServerMain server;

    public MirrorWorker(MirrorServerMain server, int kind) {
        this.kind = kind;
        this.server = server;
    }

    private final void sendHeartbeatAck() {
        MirrorServerMain server = this.server;

        try {
            Throwable throwable;
            // Each pass sends one ack. The loop ends only by returning on close, by a failed write
            // or by interruption.
            do {
                HeartbeatState heartbeat = server.eventQueue;
                synchronized (heartbeat) {
                    boolean closed;
                    while (true) {
                        closed = heartbeat.closedFlag;
                        // closedFlag is tested first, so shutdown is never held up by a pending
                        // request. Otherwise a pass goes ahead only when readers is set and locked
                        // is clear.
                        if (closed || (heartbeat.readers && !heartbeat.locked)) {
                            break;
                        }
                        heartbeat.wait();
                    }

                    if (closed) {
                        return;
                    }
                    // Clearing readers consumes this request, so the next pass waits for a new
                    // one. writers stays set until the finally block below.
                    heartbeat.readers = false;
                    heartbeat.writers = true;
                }

                throwable = null;
                Object stateLock;
                try {
                    stateLock = server.stateLock;
                    // The write is done outside the eventQueue monitor and under stateLock, so
                    // this monitor is not held while the stream blocks.
                    synchronized (stateLock) {
                        server.output.writeByte(31);
                        server.output.flush();
                    }
                } catch (Throwable e) {
                    throwable = e;
                } finally {
                    // Runs after success and failure alike. Resetting lastTime to 0 clears the ack
                    // deadline that the heartbeat watchdog checks, and notifyAll wakes threads
                    // waiting on this monitor.
                    HeartbeatState heartbeat2 = server.eventQueue;
                    synchronized (heartbeat2) {
                        heartbeat2.writers = false;
                        heartbeat2.lastTime = 0L;
                        heartbeat2.notifyAll();
                    }

                    server.notifyFrameReady();
                }
            } while (throwable == null);

            // Reached only after a write threw. The session is stopped rather than retried.
            MirrorServerMain.logInfo("Failed to send heartbeat ack: " + throwable);
            server.stopWithReason("heartbeat ack failed");
        } catch (InterruptedException e) {
            // Restores the interrupt status that wait() cleared before the session is stopped.
            Thread.currentThread().interrupt();
            server.stopWithReason("heartbeat ack interrupted");
        }
    }

    private final void reinvokeInputMethods() {
        boolean captureActive;
        LinkedHashSet<Integer> pendingUsers;

        Object inputLock = server.inputLock;
        synchronized (inputLock) {
            captureActive = server.captureActive;
            if (!captureActive) {
                server.audioPlaybackChanged = false;
                return;
            } else {
                server.captureActive = false;
                server.audioPlaybackChanged = false;
                // Copied and cleared while inputLock is held, so each batch of pending ids is
                // handled once and the loop below runs on a snapshot outside the lock.
                pendingUsers = new LinkedHashSet<>(server.dragOutPending);
                server.dragOutPending.clear();
            }
        }

        // The captureActive variable is reused for the running and streaming checks. If any check
        // fails, the batch taken above is dropped without action.
        captureActive = server.running;
        if (captureActive) {
            captureActive = server.isStreaming();
            if (captureActive && !server.frameSourceReady) {
                Iterator<Integer> iterator = pendingUsers.iterator();

                while (iterator.hasNext()) {
                    int userId = iterator.next();
                    // Negative ids are clamped to 0, so -1 becomes 0. An id of -1 and an id of 0
                    // in the same batch are then both processed as user 0.
                    userId = Math.max(0, userId);

                    try {
                        // A one-element array lets the task report back. When it sets skip[0], the
                        // user is neither granted nor reconciled.
                        boolean[] skip = new boolean[1];
                        ImeStateFiles.runExclusive(
                                userId,
                                new ReinvokeImeTask(server, userId, skip, 2)
                        );

                        if (!skip[0]) {
                            Object lock = server.inputLock;
                            synchronized (lock) {
                                // Recorded under inputLock, the same lock that guards the pending
                                // set.
                                server.grantedPermissions.add(userId);
                            }

                            MirrorImeServerBridge imeBridge = server.displayInfo;
                            // When displayInfo is null, only the grant above is recorded.
                            if (imeBridge != null) {
                                imeBridge.setPreferredUser(userId);
                                imeBridge.reconcile("reinvoked IME after Mac input", userId, true);
                            }
                        }
                    } catch (Throwable e) {
                        // A failure for one user is logged, and the loop goes on with the next
                        // user.
                        Log2.logError(e, MessageFormatter.format(userId,
                                "Failed to reinvoke mirror input method for user ", ": "));
                    }
                }

                // Called once after the whole batch, and only when the running, streaming and
                // frame-source checks passed.
                server.startCleanupWatchdog();
            }
        }
    }

    private final void runControlLoop() {
        MirrorServerMain server = this.server;

        try {
            // Each pass reads one unsigned type byte (0 to 255) and then that packet's body. A
            // body has to be fully read here or by its handler, because any unread byte would be
            // taken as the next type.
            while (server.running) {
                int packetType;
                try {
                    packetType = server.input.readUnsignedByte();
                } catch (EOFException e) {
                    server.stopWithReason("control channel closed");
                    break;
                }

                switch (packetType) {
                    case 1:
                        DataInputStream input1 = server.input;
                        // The body is a pointer-id byte followed by two big-endian ints for x and
                        // y. Timestamp 0 and false set this apart from type 34.
                        int pointerId1 = input1.readUnsignedByte();
                        int x1 = input1.readInt();
                        int y1 = input1.readInt();
                        server.handleTouch(pointerId1, x1, y1, 0L, false);
                        break;

                    case 2:
                        server.handleTapPacket();
                        break;

                    case 3:
                        server.handleKeyEvent();
                        break;

                    case 4:
                        // A packet with no body. It sets three flags under the audioConfig monitor
                        // and wakes any thread waiting on it.
                        RateEstimator requestedState = server.audioConfig;
                        synchronized (requestedState) {
                            requestedState.wasRequested = true;
                            requestedState.stalled = true;
                            requestedState.needsWait = true;
                            requestedState.notifyAll();
                        }
                        break;

                    case 5:
                        // One byte, where any nonzero value counts as true. It is passed as the
                        // first argument.
                        packetType = server.input.readUnsignedByte();
                        server.setAudioForwarding(packetType != 0, null, null);
                        break;

                    case 6:
                        server.handleTouchGesture();
                        break;

                    case 7:
                        // Work for these packets goes through runLoggedTask with a ServerAction
                        // code. The code is separate from the packet type, so packet 7 maps to
                        // action 6 and packet 19 to action 7.
                        MirrorServerMain.runLoggedTask(
                                "IME commit text",
                                new ServerAction(server, 6)
                        );
                        break;

                    case 8:
                        MirrorServerMain.runLoggedTask(
                                "IME set clipboard",
                                new ServerAction(server, 17)
                        );
                        break;

                    case 9:
                        MirrorServerMain.runLoggedTask(
                                "IME editor command",
                                new ServerAction(server, 18)
                        );
                        break;

                    case 10:
                        server.scheduleFrame();
                        break;

                    case 11:
                        // Returns straight out of the loop after stopWithReason, without checking
                        // running again.
                        server.stopWithReason("host stop");
                        return;

                    case 12:
                        MirrorServerMain.runLoggedTask(
                                "Read Android image clipboard",
                                new ServerAction(server, 19)
                        );
                        break;

                    case 13:
                        MirrorServerMain.runLoggedTask(
                                "Import files",
                                new ServerAction(server, 20)
                        );
                        break;

                    case 14:
                        MirrorServerMain.runLoggedTask(
                                "Resize virtual display",
                                new ServerAction(server, 21)
                        );
                        break;

                    case 15:
                        MirrorServerMain.runLoggedTask(
                                "Launch app",
                                new ServerAction(server, 22)
                        );
                        break;

                    case 16:
                        MirrorServerMain.runLoggedTask(
                                "Request IME bridge",
                                new ServerAction(server, 23)
                        );
                        break;

                    case 17:
                        MirrorServerMain.runLoggedTask(
                                "Keep awake",
                                new ServerAction(server, 25)
                        );
                        break;

                    case 18:
                        MirrorServerMain.runLoggedTask(
                                "Wake display",
                                new ServerAction(server, 26)
                        );
                        break;

                    case 19:
                        MirrorServerMain.runLoggedTask(
                                "Set clipboard fallback route hint",
                                new ServerAction(server, 7)
                        );
                        break;

                    case 20:
                        server.handlePointerPacket();
                        break;

                    case 21:
                        MirrorServerMain.runLoggedTask(
                                "Set display power",
                                new ServerAction(server, 8)
                        );
                        break;

                    case 22:
                        MirrorServerMain.runLoggedTask(
                                "Open URL result",
                                new ServerAction(server, 9)
                        );
                        break;

                    case 23:
                        MirrorServerMain.runLoggedTask(
                                "Notification command",
                                new ServerAction(server, 10)
                        );
                        break;

                    case 24:
                        MirrorServerMain.runLoggedTask(
                                "Set IME bridge enabled",
                                new ServerAction(server, 11)
                        );
                        break;

                    case 25:
                        MirrorServerMain.runLoggedTask(
                                "Set display night mode",
                                new ServerAction(server, 12)
                        );
                        break;

                    case 26:
                        MirrorServerMain.runLoggedTask(
                                "Fusion microphone PCM",
                                new ServerAction(server, 13)
                        );
                        break;

                    case 27:
                        MirrorServerMain.runLoggedTask(
                                "Fusion camera JPEG",
                                new ServerAction(server, 14)
                        );
                        break;

                    case 28:
                        MirrorServerMain.runLoggedTask(
                                "Set forwarded decor insets",
                                new ServerAction(server, 15)
                        );
                        break;

                    // Type 29, type 0 and any type above 38 fall to the default branch.
                    case 30:
                        MirrorServerMain.runLoggedTask(
                                "Android file save decision",
                                new ServerAction(server, 16)
                        );
                        break;

                    case 31:
                        // Same one-byte encoding as type 5, but the value goes to the second
                        // argument.
                        packetType = server.input.readUnsignedByte();
                        boolean enabled = packetType != 0;
                        MirrorServerMain.logInfo("Audio headphone exception control enabled=" + enabled);
                        server.setAudioForwarding(null, enabled, null);
                        break;

                    case 32:
                        server.readControlEnvelope();
                        break;

                    case 33:
                        server.handleTimedPointerPacket();
                        break;

                    case 34:
                        DataInputStream input2 = server.input;
                        int pointerId2 = input2.readUnsignedByte();
                        // The 32-bit timestamp is read as unsigned, so 0xFFFFFFFF becomes
                        // 4294967295 rather than -1.
                        long timestamp = Integer.toUnsignedLong(input2.readInt());
                        int x2 = input2.readInt();
                        int y2 = input2.readInt();
                        server.handleTouch(pointerId2, x2, y2, timestamp, true);
                        break;

                    case 35:
                        server.handleMotion();
                        break;

                    case 36:
                        server.handleFrameAck();
                        break;

                    case 37:
                        // The byte is read even when there is no call audio session, which keeps
                        // the stream aligned.
                        packetType = server.input.readUnsignedByte();
                        CallAudioBridge callAudioSession = server.callAudioSession;
                        if (callAudioSession != null) {
                            Handler handler = callAudioSession.handler;
                            DispatchRunnable task = new DispatchRunnable(
                                    callAudioSession, packetType, 3
                            );
                            // Posted to the session's own Handler, so the change runs on that
                            // handler's thread and not on the control thread.
                            handler.post(task);
                        }
                        break;

                    case 38:
                        packetType = server.input.readUnsignedByte();
                        boolean stateEnabled = packetType != 0;
                        CallAudioBridge callAudioSession2 = server.callAudioSession;
                        if (callAudioSession2 != null) {
                            Handler handler = callAudioSession2.handler;
                            LockedStateChange task = new LockedStateChange(1,
                                    callAudioSession2,
                                    stateEnabled
                            );
                            handler.post(task);
                        }
                        break;

                    default:
                        // Unknown types are only logged. If such a packet carries a body, the next
                        // read starts partway through it.
                        MirrorServerMain.logInfo("Ignoring unknown control packet type: " + packetType);
                }
            }
        } catch (Throwable e) {
            // An error after running has gone false is expected during shutdown, so it is reported
            // only while running is still true.
            if (server.running) {
                MirrorServerMain.logInfo("Control loop stopped: " + e);
                server.stopWithReason("control loop error");
            }
        }
    }

    private final void drainPendingEvents() {
        MirrorServerMain server = this.server;

        PendingSave pendingSave;
        while (true) {
            // The pendingSaves object is used as the lock, while the queue that is polled is
            // dragOutTargets.
            Object saveLock = server.pendingSaves;
            synchronized (saveLock) {
                boolean running = server.running;
                if (running) {
                    // Once running is false, the entries left in the queue stay there unsaved and
                    // the drain ends.
                    pendingSave = server.dragOutTargets.pollFirst();
                } else {
                    pendingSave = null;
                }

                if (pendingSave == null) {
                    // Cleared in the same critical section that found the queue empty, so code
                    // holding this lock cannot add an entry between the check and the clear.
                    server.audioEnabled = false;
                    break;
                }
            }

            // Saving runs outside the lock, so a slow save does not block other holders of
            // pendingSaves.
            server.saveFile(pendingSave);
        }

        // Called once, whether the loop ended on an empty queue or on shutdown.
        server.onDrainComplete();
    }

    private final void runHeartbeatWatchdog() {
        MirrorServerMain server = this.server;

        try {
            Object clipboardLock = server.clipboardLock;
            // The whole loop holds clipboardLock. wait() releases it while sleeping, and a notify
            // on this lock wakes the watchdog to recompute both deadlines.
            synchronized (clipboardLock) {
                while (server.running) {
                    if (server.stopping) {
                        return;
                    }

                    long now = SystemClock.uptimeMillis();
                    // lastActivityTime is a deadline on the uptimeMillis clock, so the time left
                    // is the deadline minus now. A deadline of 15000 at now 12000 leaves 3000 ms.
                    long timeoutIn = server.lastActivityTime - now;
                    if (timeoutIn <= 0L) {
                        server.stopWithReason("heartbeat timeout");
                        break;
                    }

                    HeartbeatState heartbeat = server.eventQueue;
                    long ackTimeout;
                    synchronized (heartbeat) {
                        ackTimeout = heartbeat.lastTime;
                    }

                    // A lastTime of 0 means no ack is outstanding. A positive value is the ack
                    // deadline, and it has passed once it is at or before now.
                    if (ackTimeout > 0L && ackTimeout <= now) {
                        server.stopWithReason("heartbeat ack timeout");
                        break;
                    }

                    // Sleeps until the nearer deadline: 3000 ms left and an ack due in 500 ms
                    // gives 500. Both values are positive here, so wait never gets 0, which would
                    // mean waiting with no timeout.
                    long waitTime = timeoutIn;
                    if (ackTimeout > 0L) {
                        waitTime = Math.min(timeoutIn, ackTimeout - now);
                    }

                    server.clipboardLock.wait(waitTime);
                }
            }
        } catch (InterruptedException ignored) {

        } catch (Throwable e) {
            // An interrupt ends the watchdog quietly. Other failures stop the session, but only
            // while it is still running.
            if (server.running) {
                MirrorServerMain.logInfo("Heartbeat watchdog failed: " + e);
                server.stopWithReason("heartbeat watchdog failed");
            }
        }
    }

    /**
     * Each case returns after its single job, so one instance performs exactly one job per call to
     * run().
     */
    @Override
    public final void run() {
        MirrorServerMain server;
        switch (kind) {
            case 0: {
                server = this.server;

                while (server.running) {
                    AudioRecord audioRecord = null;
                    boolean keepLooping;
                    try {
                        synchronized (server.audioLock) {
                            // Blocks until capture is wanted or the server stops. The condition is
                            // tested again after every wake-up, since wait can return spuriously.
                            while (server.running && !server.shouldCaptureAudio()) {
                                server.audioLock.wait();
                            }
                        }

                        if (!server.running) {
                            keepLooping = false;
                        } else {
                            // The record is created outside audioLock and published only if
                            // capture is still wanted afterwards, because shouldCaptureAudio may
                            // change while it is being created.
                            audioRecord = server.createAudioRecord();
                            boolean capturing;
                            synchronized (server.audioLock) {
                                capturing = server.shouldCaptureAudio();
                                if (capturing) {
                                    server.audioRecord = audioRecord;
                                }
                            }

                            if (capturing) {
                                int audioFormat = server.audioFormat;
                                int channels = Log2.channelCount(audioFormat);
                                int sampleRate = Log2.sampleRate(audioFormat);
                                // The channel count and sample rate are derived from audioFormat
                                // and sent before recording begins.
                                server.sendScreenSize(channels, sampleRate);
                                audioRecord.startRecording();
                                server.onRecordStarted(audioRecord);
                                // The loop goes on after recording returns, so capture can restart or wait again
                                keepLooping = server.running;
                            } else {
                                // Capture was cancelled while the record was being created. The
                                // finally block releases it, and the outer loop waits again.
                                keepLooping = true;
                            }
                        }
                    } catch (Throwable e) {
                        // After an error the loop keeps going while the server runs. It pauses 100
                        // ms only when capture is still wanted, so a failing source does not retry
                        // in a tight loop.
                        keepLooping = server.running;
                        if (keepLooping && server.shouldCaptureAudio()) {
                            MirrorServerMain.logInfo("Audio loop restarting after error: " + e);

                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignored) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    } finally {
                        // Runs on every pass, errors included. A record still held by the server
                        // is released if there is one, and otherwise the local one is released.
                        AudioRecord remaining = server.swapAudioRecord(audioRecord);
                        AudioCaptureFactory.releaseRecord(remaining != null ? remaining : audioRecord);
                    }

                    if (!keepLooping) {
                        return;
                    }
                }

                return;
            }

            case 1:
                // Starts the cleanup watchdog, then device lock monitoring, then the focus thread.
                // Each step is skipped once running is false.
                server = this.server;

                if (server.running) {
                    try {
                        server.startCleanupWatchdog();
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start cleanup watchdog heartbeat: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    try {
                        MirrorServerMain.startPendingSession(server);
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start device lock monitoring: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    server.startFocusThread();
                }

                return;

            case 2:
                server = this.server;
                // Startup steps run in a fixed order, each guarded by running. Most have their own
                // try, so a failure is logged and the next step still runs.
                server.logStage("startAuxiliarySessionServicesAsync begin");
                if (server.running) {
                    server.startFocusThread();
                }

                if (server.running) {
                    try {
                        server.dragManager.start();
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start notification monitoring: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    try {
                        MirrorServerMain.startPendingSession(server);
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start device lock monitoring: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    try {
                        server.clipboardRouter.start();
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start clipboard monitoring: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    try {
                        server.resetDisplayPolicy();
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start Android file save bridge: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    try {
                        server.startCleanupWatchdog();
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start cleanup watchdog heartbeat: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                return;

            case 3:
                server = this.server;
                // The lookup and the handling both run under dragLock, so dragOutRoute and
                // activeDrags are read together with the request handled against them.
                Object dragLock = server.dragLock;
                synchronized (dragLock) {
                    TransferTask task = server.activeDrags.get(server.dragOutRoute);
                    server.handleDragRequest(task);
                }

                return;

            case 4:
                reinvokeInputMethods();
                return;

            case 5:
                server = this.server;
                server.setControlInput(true);
                return;

            case 6: {
                server = this.server;

                int displayId;
                FocusTracker tracker;

                try {
                    // A failure while building the tracker stops the session only when mirrorKind
                    // is 4. Otherwise focus tracking is simply left off.
                    displayId = server.getTargetDisplayId();
                    tracker = new FocusTracker(
                            ShellContext.obtain(),
                            displayId,
                            new MirrorMessageSender(server)
                    );
                } catch (Throwable e) {
                    StringBuilder sb = new StringBuilder("Focused app tracking is unavailable: ");
                    Log2.logError(e, sb);
                    if (server.mirrorKind == 4) {
                        server.stopWithReason("focused app tracking unavailable");
                    }
                    return;
                }

                try {
                    HandlerThread thread = tracker.thread;
                    // The thread is started before getLooper, which needs a started thread to
                    // return its looper.
                    thread.start();

                    Looper looper = thread.getLooper();
                    tracker.handler = new Handler(looper);

                    Method registerListenerMethod = tracker.registerListenerMethod;
                    Object[] args = new Object[]{tracker.listenerProxy};
                    // The listener proxy is registered by reflection on the object in taskService.
                    registerListenerMethod.invoke(tracker.taskService, args);

                    tracker.scheduleRefresh();
                    // Checked under the server monitor. If the server stopped during setup, the
                    // tracker is torn down instead of stored, so a stopped server is not left
                    // holding a live tracker.
                    synchronized (server) {
                        if (!server.running) {
                            tracker.stop();
                        } else {
                            server.heightSnapshot = displayId;
                            server.encoderState = tracker;
                        }
                    }
                } catch (Throwable e) {
                    // The tracker is stopped even when setup failed partway, since its thread may
                    // already be running.
                    tracker.stop();
                    StringBuilder sb = new StringBuilder("Focused app tracking is unavailable: ");
                    Log2.logError(e, sb);
                    if (server.mirrorKind == 4) {
                        server.stopWithReason("focused app tracking unavailable");
                    }
                }

                return;
            }

            case 7:
                sendHeartbeatAck();
                return;

            case 8:
                drainPendingEvents();
                return;

            case 9:
                server = this.server;
                server.resetDisplayPolicy();
                return;

            case 10:
                runControlLoop();
                return;

            case 11:
                runHeartbeatWatchdog();
                return;

            case 12:
                // This startup sequence dispatches ServerAction 5 directly on this thread rather
                // than through runLoggedTask.
                server = this.server;
                if (server.running) {
                    try {
                        server.startCleanupWatchdog();
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start cleanup watchdog heartbeat: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                ServerAction action = new ServerAction(server, 5);
                if (server.running) {
                    try {
                        action.dispatch();
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start secure window monitoring: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    try {
                        server.startImeBridge();
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start input method bridge: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    try {
                        MirrorServerMain.startPendingSession(server);
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start device lock monitoring: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    try {
                        server.clipboardRouter.start();
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start clipboard monitoring: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    try {
                        server.resetDisplayPolicy();
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start Android file save bridge: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    try {
                        // The relay uses getEffectiveDisplayId, not the getTargetDisplayId used
                        // for focus tracking.
                        server.syncFusionLinkRelay(server.getEffectiveDisplayId());
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start fusion link relay: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

                if (server.running) {
                    server.startFocusThread();
                }

                return;

            default:
                // Any kind not matched above only starts the cleanup watchdog, with failures
                // logged while running.
                server = this.server;
                if (server.running) {
                    try {
                        server.startCleanupWatchdog();
                    } catch (Throwable e) {
                        if (server.running) {
                            StringBuilder sb = new StringBuilder("Failed to start cleanup watchdog heartbeat: ");
                            Log2.logError(e, sb);
                        }
                    }
                }

        }
    }
}
