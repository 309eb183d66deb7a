/*
 * Connects the device to its own wireless debugging service over loopback and runs an activation
 * command there. Each request is posted to the main thread, where it succeeds at once inside a
 * cooldown window, joins the queue of a running attempt, or starts a coroutine on the IO pool.
 * That coroutine finds the TLS connect port by mDNS, authenticates an ADB client, runs the joined
 * command list in one shell and checks the output for a marker. Results come back through the
 * main-thread handler, which alone touches the queue, the job reference and the success timestamp.
 */
package moe.shizuku.manager.wireless_adb.connect

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import moe.shizuku.manager.adb.AdbClient
import moe.shizuku.manager.adb.AdbKey
import moe.shizuku.manager.adb.AdbMdns
import moe.shizuku.manager.adb.PreferenceAdbKeyStore
import moe.shizuku.manager.wireless_adb.util.IAppMain2WirelessAdbBridge

/**
 * 通过本机无线调试自连：
 * 发现 `_adb-tls-connect` → AUTH，再执行激活命令并校验输出。
 */
object AgentSelfConnector {

    interface Listener {
        fun onSucceeded()
        fun onFailed(error: Throwable)
    }

    /** 激活命令的 shell 输出不含激活成功标记时抛出。 */
    class ActivationShellException(val shellMessage: String) : Exception(shellMessage)

    /**
     * SupervisorJob keeps one failed attempt from cancelling the scope, so later calls can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val handler = Handler(Looper.getMainLooper())
    private val queuedListeners = mutableListOf<Listener>()
    private var connectJob: Job? = null

    /** [AdbKey] 使用的密钥名称。 */
    private const val ADB_KEY_NAME = "DraveTix"
    private const val LOCAL_HOST = "127.0.0.1"

    /** 成功后短时间内再次调用直接回调成功 */
    private const val SUCCESS_COOLDOWN_MS = 30_000L
    private var lastSuccessAt = 0L

    /** 等待 _adb-tls-connect 服务端口的超时时间。 */
    private const val CONNECT_PORT_DISCOVERY_TIMEOUT_MS = 20_000L

    @JvmStatic
    fun hasPairingRecord(context: Context): Boolean =
        PreferenceAdbKeyStore(context.applicationContext).contains()

    @JvmStatic
    fun connect(context: Context, listener: Listener) {
        val appCtx = context.applicationContext
        // Posting first makes the cooldown, queue and job checks run on the main thread in call
        // order.
        handler.post {
            // Zero means no success yet; with a success at 100000 ms, a call at 125000 succeeds at
            // once and a call at 130000 starts a new attempt.
            if (lastSuccessAt != 0L &&
                SystemClock.elapsedRealtime() - lastSuccessAt < SUCCESS_COOLDOWN_MS
            ) {
                listener.onSucceeded()
                return@post
            }
            val existing = connectJob
            // A finished job is not reused, so only a live attempt collects queued listeners.
            if (existing != null && existing.isActive) {
                queuedListeners.add(listener)
                return@post
            }
            connectJob = scope.launch {
                // Every failure, including a timeout or a failed cast, is caught here and reported
                // to listeners rather than thrown.
                val failure = runCatching { runConnect(appCtx) }.exceptionOrNull()
                handler.post {
                    if (failure == null) {
                        // The launching listener is called on the main thread, like queued and
                        // cooldown listeners.
                        listener.onSucceeded()
                    } else {
                        listener.onFailed(failure)
                    }
                }
                // This post runs after the callback post above, and it clears the job first so
                // that a queued listener that reconnects starts a fresh job instead of queuing
                // behind the finished one.
                handler.post {
                    connectJob = null
                    val queued = queuedListeners.toList()
                    queuedListeners.clear()
                    if (failure == null) {
                        // The timestamp is set only on success, so failures never start the
                        // cooldown.
                        lastSuccessAt = SystemClock.elapsedRealtime()
                        queued.forEach { it.onSucceeded() }
                    } else {
                        // 失败时让排队的监听器各自重新发起连接（首个启动新一轮，其余再次排队）
                        queued.forEach { connect(appCtx, it) }
                    }
                }
            }
        }
    }

    private suspend fun runConnect(context: Context) {
        val connectPort = queryConnectAdbPort(context)
        runActivationScript(context, connectPort)
    }

    private suspend fun queryConnectAdbPort(context: Context): Int =
        withContext(Dispatchers.IO) {
            val port = MutableLiveData<Int>()
            val mdns = AdbMdns(context, "_adb-tls-connect._tcp", port)
            mdns.start()
            try {
                // After 20 seconds without a port other than -1, the timeout throws and the
                // attempt fails.
                withTimeout(CONNECT_PORT_DISCOVERY_TIMEOUT_MS) {
                    port.asFlow().filter { it != -1 }.first()
                }
            } finally {
                // Discovery stops whether the port was found, the wait timed out or the coroutine
                // was cancelled.
                mdns.stop()
            }
        }

    private suspend fun runActivationScript(context: Context, port: Int) {
        withContext(Dispatchers.IO) {
            val keyStore = PreferenceAdbKeyStore(context)
            // use closes the client even when the marker check throws.
            AdbClient(LOCAL_HOST, port, AdbKey(keyStore, ADB_KEY_NAME)).use { client ->
                client.connect()
                // The last use time is updated only after the connection succeeds.
                keyStore.updateLastUseTime()
                val out = StringBuilder()
                val bridge = context.applicationContext as IAppMain2WirelessAdbBridge
                val function = bridge.functionBridge()
                val commandList = function.buildWirelessCommandList()
                // All commands run in a single shell session, one per line.
                val command = commandList.joinToString("\n")
                client.shellCommand(command) { line ->
                    out.append(String(line, Charsets.UTF_8))
                }
                // Output without the marker becomes an exception that carries the whole shell
                // text.
                if (out.contains(function.activationSuccessMarker())) {
                    function.onSelfConnectSucceeded(context)
                } else {
                    throw ActivationShellException(out.toString())
                }
            }
        }
    }
}
