/*
 * Runs one of many small jobs, chosen by an integer kind, against a single target object that is
 * cast to the type that branch expects. A kind that does not match the target's type fails with a
 * ClassCastException when run. The class keeps no shared state of its own; the branches lock and
 * change fields on the target, such as the target's lock, its items or its sessions. A few
 * branches run for a long time: the keep-awake loop runs until it sees a stop, output collection
 * reads until end of stream, and the agent-restart branch ends the whole process.
 */
package app.task

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import app.bridge.BridgeHandler
import common.RunnableHolder
import common.ScopeHelper
import device.DeviceIdentity
import errors.ErrorReporter
import failure.FailureReport
import app.mirror.AudioPlaybackGate
import app.mirror.AudioRouteMonitor
import mirror.ClipStamp
import app.mirror.ClipboardMonitor
import app.mirror.DeathWatch
import app.mirror.DisplayWakeController
import app.mirror.FileSaveBridge
import app.mirror.FocusTracker
import app.mirror.FusionLinkClient
import app.mirror.InputInjector
import app.mirror.NearbyAgent
import app.mirror.SecureWindowTracker
import app.mirror.ShellOutputCollector
import operation.Callback
import operation.OperationHolder
import prefs.PreferenceWriter
import queue.TaskQueue
import restart.AgentRestarter
import selector.SelectorLauncher
import service.ServiceBinder
import com.mirotra.andfiles.helper.AndroidFileSaveActivity
import com.mirotra.andfiles.helper.DeviceAgentMain
import com.mirotra.andfiles.helper.FusionLinkBrowserActivity
import com.mirotra.andfiles.helper.MirrorServerMain
import dravetix.widget.DelayedTask
import dravetix.widget.WidgetStreamClient
import moe.shizuku.manager.wireless_adb.view.StepPagerView
import notification.IntentService
import pairing.ui.AnimatedView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.ArrayDeque
import javax.net.ssl.SSLServerSocket

/**
 * Both fields are fixed when the task is built. Any kind outside 0..28, negatives included, falls
 * through to the clipboard branch in run().
 */
class DispatchTask(
    val target: Any,
    val kind: Int
) : Runnable {

    /**
     * The operation argument is not stored, so running this task only calls execute(null) on the
     * holder through kind 7.
     */
    constructor(holder: OperationHolder, operation: Callback) : this(holder, 7)

    /**
     * Resets the reconnect delay to 2000 ms under the client's lock, then sends the bind intent
     * after the lock is released.
     */
    private fun handleClientDeath() {
        val client = (target as DeathWatch).client as FusionLinkClient
        synchronized(client.lock) {
            client.reconnectDelay = 2000L
        }
        client.sendBindIntent("client died")
    }

    private fun collectOutput() {
        val collector = target as ShellOutputCollector
        try {
            // Reads the process output until end of stream into a local buffer and copies it into
            // the shared output only once, under that output's lock. Readers therefore see nothing
            // or the whole output, and a failure part way through drops everything read so far.
            collector.process.inputStream.use { inputStream ->
                val stream = ByteArrayOutputStream()
                val buffer = ByteArray(16384)
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read < 0) {
                        val bytes = stream.toByteArray()
                        synchronized(collector.output) {
                            collector.output.write(bytes, 0, bytes.size)
                        }
                        break
                    }
                    stream.write(buffer, 0, read)
                }
            }
        } catch (e: Throwable) {
            // output collection is best-effort
        }
    }

    /**
     * Each pass copies the display ids under the lock and clears wakeRequested, does the display
     * work with the lock released, then waits up to 5 s. The method returns only when it sees
     * stopped.
     */
    private fun keepAwakeLoop() {
        val controller = target as DisplayWakeController
        while (true) {
            // -1 means no display for that role in this pass.
            var displayId = -1
            var screenOffDisplayId = -1
            synchronized(controller.lock) {
                while (true) {
                    val stopped = controller.stopped
                    // While the controller is neither stopped nor enabled, the thread blocks in
                    // wait(), which releases the lock until it is woken.
                    if (stopped || controller.enabled) {
                        if (stopped) {
                            return
                        }
                        displayId = controller.targetDisplayId
                        screenOffDisplayId = controller.screenOffDisplayId
                        controller.wakeRequested = false
                        break
                    }
                    try {
                        (controller.lock as java.lang.Object).wait()
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        if (controller.stopped) {
                            return
                        }
                    }
                }
            }
            if (displayId != -1) {
                controller.prepareDisplay(displayId)
                // If the interactive query throws, the code falls back to the display state: any
                // state other than 1 counts as interactive.
                val interactive = try {
                    controller.isInteractive(displayId)
                } catch (e: Throwable) {
                    controller.displayState(displayId) != 1
                }
                val state = controller.displayState(displayId)
                // Reason 1 means not interactive and reason 2 means the display state is off. For
                // example, interactive=true with state 1 gives reason 2, and interactive=false
                // gives reason 1 whatever the state.
                if (!interactive || state == 1) {
                    // 1: not interactive, 2: display state off
                    val reason: Byte = if (!interactive) 1 else 2
                    controller.reportState(displayId, 3, reason)
                    // State 1 prints OFF and state 2 prints ON; any other state prints its number.
                    val stateName = if (state == 1) "OFF" else if (state == 2) "ON" else state.toString()
                    controller.logStatus(
                        "asleep displayId=$displayId interactive=$interactive displayState=$stateName showOverlay=true",
                        displayId,
                        true
                    )
                } else {
                    // A failing userActivity is only logged, so no awake state is reported on that
                    // pass.
                    val woke = try {
                        controller.userActivity(displayId)
                        true
                    } catch (e: Throwable) {
                        controller.logFailure("keepAwake#userActivity", e)
                        false
                    }
                    if (woke) {
                        controller.reportState(displayId, 2, 0)
                        val prefix = "keepAwake enabled=${controller.enabled} targetDisplayId=$displayId screenWakeLockHeld="
                        var held = true
                        synchronized(controller.lock) {
                            val wakeLock = controller.screenWakeLock
                            // The status reports held=false if there is no wake lock, if the lock
                            // belongs to another display, or if it is no longer held.
                            if (wakeLock == null || controller.wakeLockDisplayId != displayId || !wakeLock.isHeld) {
                                held = false
                            }
                        }
                        controller.logStatus("$prefix$held interactive=true", displayId, false)
                    }
                }
            }
            // The screen-off display is poked separately only when it differs from the target. For
            // example, displayId -1 with screenOffDisplayId 3 pokes display 3 alone.
            if (screenOffDisplayId != -1 && screenOffDisplayId != displayId) {
                try {
                    controller.userActivity(screenOffDisplayId)
                } catch (e: Throwable) {
                    controller.logFailure("screenOffKeepAwake#userActivity", e)
                }
            }
            synchronized(controller.lock) {
                if (controller.stopped) {
                    return
                }
                // If a wake was requested during the work, the wait is skipped and the loop runs
                // again at once. If keep-awake is disabled, no timed wait happens here; the next
                // pass blocks in the untimed wait at the top.
                if (controller.enabled && !controller.wakeRequested) {
                    try {
                        (controller.lock as java.lang.Object).wait(5000L)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        if (controller.stopped) {
                            return
                        }
                    }
                }
            }
        }
    }

    private fun checkSecureWindows() {
        val tracker = target as SecureWindowTracker
        // The windows and displays are copied and refreshPending is cleared together under the
        // lock, so a request made after this point sets the flag again. The check itself runs
        // outside the lock.
        val (windows, displays) = synchronized(tracker.lock) {
            tracker.refreshPending = false
            tracker.windows to tracker.displays
        }
        try {
            tracker.updateSecureState(tracker.hasSecureWindow(windows, displays))
        } catch (e: Throwable) {
            MirrorServerMain.log("Secure window monitoring failed: " + e.message)
            // A failed check is treated as no secure window.
            tracker.updateSecureState(false)
        }
        // The callback runs whether or not the check succeeded. Its own failure is reported and
        // not rethrown.
        val callback = tracker.callback
        if (callback != null) {
            try {
                callback.run()
            } catch (e: Throwable) {
                ErrorReporter.report(e, StringBuilder("Input window state callback failed: "))
            }
        }
    }

    override fun run() {
        when (kind) {
            0 -> (target as BooleanConsumer).accept(false)
            1 -> {
                val registry = (target as BridgeHandler)
                ((registry.target as DeviceIdentity).listener as DeviceIdentity).deliver(ArrayList())
            }
            2 -> {
                val client = target as WidgetStreamClient
                // The cached port is tried first, and a failed connect resets it to -1. Ports
                // 13022 to 13031 are then tried in order, and the first that connects is cached.
                // For example, if 13025 is cached and fails, the scan starts again at 13022.
                val socket = (if (WidgetStreamClient.lastPort > 0)
                    client.connect(WidgetStreamClient.lastPort)
                        ?: run { WidgetStreamClient.lastPort = -1; null }
                else null)
                    ?: (13022..13031).firstNotNullOfOrNull { port ->
                        client.connect(port)
                            ?.also { WidgetStreamClient.lastPort = port }
                    }
                    ?: run {
                        android.util.Log.i("DraveTixWidgetBridge", "no agent widget stream in 13022..13031")
                        null
                    }
                // With no socket, a DelayedTask(0) is posted to the main executor.
                if (socket == null) {
                    (client.host.context as Context).mainExecutor.execute(DelayedTask(0))
                } else {
                    try {
                        client.readFrames(socket.getInputStream())
                    } catch (e: java.io.IOException) {
                        android.util.Log.i("DraveTixWidgetBridge", "widget stream ended: $e")
                    } catch (e: RuntimeException) {
                        android.util.Log.i("DraveTixWidgetBridge", "widget stream ended: $e")
                    } finally {
                        // Whether frames end normally or by an IO or runtime error, the reader is
                        // cleared, the socket stored on the client is closed and nulled, and a
                        // DelayedTask(0) is posted.
                        client.activeReader = null
                        val current = client.socket
                        if (current != null) {
                            try {
                                current.close()
                            } catch (e: java.io.IOException) {
                                // the socket is dropped either way
                            }
                        }
                        client.socket = null
                        (client.host.context as Context).mainExecutor.execute(DelayedTask(0))
                    }
                }
            }
            3 -> (target as SelectorLauncher).selectorUi().fail(
                FailureReport("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.", 4)
            )
            // Returns the indicator to scale 1 and rotation 0 over 200 ms.
            4 -> (target as AnimatedView).indicator.animate().scaleX(1.0f).scaleY(1.0f).rotation(0.0f).setDuration(200L).start()
            5 -> {
                val binder = target as ServiceBinder
                (binder.holder as TaskQueue).post(BindingTask(binder, 14))
            }
            6 -> {
                val pager = target as StepPagerView
                // The x offset is the page index times the width. For example, width 1080 on page
                // 2 scrolls to 2160.
                pager.scrollTo(pager.width * pager.currentPage, 0)
            }
            7 -> (target as OperationHolder).execute(null)
            8 -> {
                // a non-empty queue is rejected
                val iterator = (target as androidx.fragment.app.d_2).n.iterator()
                if (iterator.hasNext()) {
                    iterator.next()
                    throw ClassCastException()
                }
            }
            9 -> {
                val holder = target as RunnableHolder
                // The runnable is cleared after it runs, so running this task again does nothing.
                holder.runnable?.run()
                holder.runnable = null
            }
            10 -> ScopeHelper.release(target as ScopeHelper)
            11 -> {
                val writer = target as PreferenceWriter
                // Each item is followed by the separator, so items a and b with "," store "a,b,",
                // and an empty deque stores an empty string. apply() writes to disk
                // asynchronously.
                synchronized(writer.items) {
                    (writer.prefs as SharedPreferences).edit()
                        .putString(
                            writer.key as String,
                            (writer.items as ArrayDeque<*>).joinToString("") { (it as String) + (writer.separator as String) }
                        )
                        .apply()
                }
            }
            12 -> {
                val service = target as IntentService
                Log.w("FirebaseMessaging", "Service took too long to process intent: ${service.intent.action} finishing.")
                // trySetResult does not throw if the task is already completed.
                service.completion.trySetResult(null)
            }
            13 -> {
                (target as View).isClickable = true
            }
            14 -> (target as AndroidFileSaveActivity).dismiss()
            15 -> (target as FileSaveBridge).sendBridgeBroadcast("retry")
            16 -> {
                // Same reset-then-notify order as handleClientDeath, applied to the file save
                // bridge.
                val bridge = (target as DeathWatch).client as FileSaveBridge
                synchronized(bridge.lock) {
                    bridge.reconnectDelay = 2000L
                }
                bridge.sendBridgeBroadcast("client died")
            }
            17 -> (target as NearbyAgent).shutdown()
            18 -> {
                // The shutdown runs in this order: mark restarting, stop the servers, close the
                // sessions, close the listening socket, wait for the sessions to drain, clear the
                // flag, then exit.
                val restarter = target as AgentRestarter
                (restarter.agent as DeviceAgentMain).restarting.set(true)
                (restarter.agent as DeviceAgentMain).stopServers()
                (restarter.agent as DeviceAgentMain).closeSessions("agent-restart")
                try {
                    (restarter.serverSocket as SSLServerSocket).close()
                } catch (e: IOException) {
                    // A failed socket close is only printed; the restart carries on.
                    System.err.println(
                        "[DraveTix Device Agent] restart close failed: " + e.javaClass.simpleName + ": " + e.message
                    )
                }
                val sessions = (restarter.agent as DeviceAgentMain).activeSessions
                synchronized(sessions) {
                    // The deadline is fixed once, so wake-ups before the count reaches zero never
                    // stretch the total wait past 10 s. An interrupt ends the wait early.
                    val deadline = System.currentTimeMillis() + 10000L
                    while (sessions.count > 0) {
                        val remaining = deadline - System.currentTimeMillis()
                        if (remaining <= 0L) {
                            break
                        }
                        try {
                            (sessions as java.lang.Object).wait(remaining)
                        } catch (e: InterruptedException) {
                            Thread.currentThread().interrupt()
                            break
                        }
                    }
                }
                // Threads waiting on restartLock are woken after restarting is set back to false.
                synchronized((restarter.agent as DeviceAgentMain).restartLock) {
                    (restarter.agent as DeviceAgentMain).restarting.set(false)
                    ((restarter.agent as DeviceAgentMain).restartLock as java.lang.Object).notifyAll()
                }
                // Ends the JVM with status 0; no code after this line runs.
                System.exit(0)
            }
            19 -> (target as FusionLinkBrowserActivity).dismiss()
            20 -> (target as FusionLinkClient).sendBindIntent("retry")
            21 -> handleClientDeath()
            22 -> {
                val gate = target as AudioPlaybackGate
                // Playback is marked stopped only if it was started and playing and no foreign
                // playback is active. The listener hears false once for that change.
                if (gate.started && gate.playing && !gate.hasForeignPlayback(gate.audioManager.activePlaybackConfigurations)) {
                    gate.playing = false
                    gate.listener.onPlaybackChanged(false)
                }
            }
            23 -> {
                val monitor = target as AudioRouteMonitor
                if (monitor.monitoring) {
                    val ready = monitor.hasExternalOutput()
                    // Only a change is reported. For example, started=false with ready=true sets
                    // the flag, logs it and updates the server's audio state.
                    if (monitor.started != ready) {
                        monitor.started = ready
                        val server = monitor.listener.server
                        MirrorServerMain.log("Audio route external output changed present=$ready")
                        server.updateAudioState(null, null, ready)
                    }
                }
            }
            24 -> collectOutput()
            25 -> {
                val tracker = target as FocusTracker
                val listener = tracker.listener
                try {
                    val state = tracker.queryState()
                    tracker.applyState(state)
                    // applyState runs on every refresh, but the listener is told only when the new
                    // state differs from the last one. Any failure is logged, and lastState is
                    // left as it was.
                    if (!state.sameAs(tracker.lastState)) {
                        tracker.lastState = state
                        listener.onStateChanged(state)
                    }
                } catch (e: Throwable) {
                    MirrorServerMain.log("Display task refresh failed: $e")
                }
            }
            26 -> (target as InputInjector).clearInsetSource()
            27 -> keepAwakeLoop()
            28 -> checkSecureWindows()
            else -> {
                // When u() returns true, the clip is stamped and described as an image.
                // skipNextImage suppresses the log and the notification once and then clears
                // itself.
                val monitor = target as ClipboardMonitor
                val clipboard = monitor.clipboard
                if (clipboard != null) {
                    if (clipboard.u()) {
                        if (monitor.skipNextImage) {
                            monitor.skipNextImage = false
                            monitor.lastClipStamp = ClipStamp.next()
                            monitor.lastClipDescription = "description:image"
                        } else {
                            monitor.lastClipStamp = ClipStamp.next()
                            monitor.lastClipDescription = "description:image"
                            MirrorServerMain.log(
                                "CLIPBOARD_DIAG clipboard listener saw image clipboard user=" + monitor.userId +
                                    " device=" + monitor.deviceId
                            )
                            monitor.notifier.onClipboardChanged()
                        }
                    } else {
                        // Every other clipboard change is handled by sync(false, true).
                        monitor.sync(false, true)
                    }
                }
            }
        }
    }
}
