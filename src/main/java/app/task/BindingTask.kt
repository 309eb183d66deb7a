/*
 * One class adapts a single target object to many callback interfaces at once, casting target to
 * whatever type each callback needs. The kind value picks a branch only in methods that serve
 * several roles: the stream writeTo, execute2, onComplete and onSuccess. The other methods ignore
 * it. Event-store work in execute2 runs raw SQL inside transactions that are each ended in a
 * finally block, so a thrown query leaves nothing committed. postRequest sends a gzipped JSON
 * batch over HTTP and turns connection and encoding failures into synthetic 500 or 400 responses.
 * If target and kind do not match, the first cast fails with a ClassCastException.
 */
package app.task

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl

import app.agent.DeviceIdentity
import app.agent.InsetsListener
import app.agent.InsetsSnapshot
import app.agent.IntCallback
import app.auth.SignInFlow
import app.backend.SendResponse
import app.backend.UploadBackend
import app.billing.ProductQueryResult
import app.bridge.BridgeHandler
import app.callbacks.CallbackAdapter
import app.components.PayloadSource
import app.content.Decoder
import app.credentials.BundleCall
import app.credentials.ResultCallbackFunction
import app.credentials.StateCallbackFunction
import app.credentials.VoidCallbackFunction
import app.errors.EncodingError
import app.eventstore.EventStore
import app.eventstore.ExpiredEventCleaner
import app.eventstore.MetricsSource
import app.handlers.SuccessHandler
import listview.HelperClient
import app.json.EncoderSettings
import app.json.JsonStreamEncoder
import app.messaging.IntentCompletion
import app.messaging.IntentJob
import notification.NetworkSnapshot
import app.metrics.ClientMetrics
import app.metrics.DropReason
import app.mirror.ImeStateFiles
import app.mirror.Lease2
import app.mirror.MirrorUtils
import app.mirror.ParcelWritable2
import app.mirror.Switchable
import app.mirror.ThrowingTask
import app.mirror.TransferTask
import app.mirror.WebShareSession
import app.mirror.Writable
import app.preferences.PreferenceWriter
import app.request.BatchRequest
import app.request.UploadResult
import app.scheduling.MetricsUploader
import app.scheduling.PendingEventScheduler
import app.signin.SignInLauncher
import app.rtc.IdSource
import app.support.Logs
import app.sync.GuardedBlock
import app.transport.TransportRoute

import com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain
import com.google.android.gms.internal.firebase_auth_api.I1_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import moe.shizuku.manager.wireless_adb.component.AdbParingSetupActivity

import org.json.JSONException

/**
 * Shared callback object; [kind] selects which behaviour the multi-purpose callbacks run for [target].
 */
class BindingTask(@JvmField val target: Any, @JvmField val kind: Int) :
    OnFailureListener,
    OnSuccessListener<Any?>,
    PayloadSource,
    InsetsListener,
    GuardedBlock,
    Continuation<Any?, Any?>,
    OnCompleteListener<Any?>,
    ThrowingTask,
    ParcelWritable2,
    Writable,
    Switchable,
    Decoder,
    IdSource {

    /**
     * Copies the target list before writing, so the parcel gets its contents as they stand now; a
     * target that is not an ArrayList fails the cast.
     */
    override fun writeTo(parcel: Parcel) {
        parcel.writeStringList(ArrayList(target as ArrayList<String>))
    }

    /**
     * Stores the insets on the activity and pads the view on the left and right only, with top and
     * bottom at zero, then calls p(). The snapshot is returned unchanged, so later listeners see
     * the same insets.
     */
    override fun onApplyWindowInsets(view: View, windowInsets: InsetsSnapshot): InsetsSnapshot {
        AdbParingSetupActivity.D
        val activity = target as AdbParingSetupActivity
        val insets = windowInsets.impl.getInsets(135)
        activity.A_3 = insets
        view.setPadding(insets.left, 0, insets.right, 0)
        activity.p()
        return windowInsets
    }

    /**
     * Reads the port while holding the client's monitor and returns -1 when resourceManager is
     * null.
     */
    override fun nextId(): Int {
        val client = target as HelperClient
        synchronized(client) {
            return client.resourceManager?.localPort ?: -1
        }
    }

    /**
     * Kind 22 writes a lease as a long key then an int count, 12 bytes in all. Any other kind
     * writes a transfer task's bounds as left, top, right and bottom, then progress, which is five
     * ints or 20 bytes. A reader must use the same field order.
     */
    override fun writeTo(stream: DataOutputStream) {
        when (kind) {
            22 -> {
                val lease = target as Lease2
                stream.writeLong(lease.key)
                stream.writeInt(lease.count)
            }
            else -> {
                val task = target as TransferTask
                val bounds = task.bounds
                stream.writeInt(bounds.left)
                stream.writeInt(bounds.top)
                stream.writeInt(bounds.right)
                stream.writeInt(bounds.bottom)
                stream.writeInt(task.progress)
            }
        }
    }

    /**
     * Ignores the writer and returns the target itself as the payload.
     */
    override fun getPayload(writer: PreferenceWriter): Any {
        return target
    }

    /**
     * Kind 11 reads drop counts, 12 purges expired events, 13 clears drop counts and stamps the
     * upload time, and any other kind reschedules pending events. The local target shadows the
     * property, so every branch casts the same reference.
     */
    override fun execute2(): Any? {
        val target = target
        when (kind) {
            11 -> {
                val handler = (target as MetricsSource) as EventStore
                ClientMetrics.initMarker
                val event = NetworkSnapshot(4, false)
                event.parent = null
                event.children = ArrayList<Any?>()
                event.extra = null
                event.label = ""
                val map = HashMap<Any?, Any?>()
                val database = handler.database()
                // The query runs in a transaction that is marked successful only after withCursor
                // returns. If anything throws, setTransactionSuccessful is skipped and
                // endTransaction rolls back.
                database.beginTransaction()
                val snapshot: ClientMetrics
                try {
                    val cursor = database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String?>())
                    // The map and the event built above are handed to the cursor callback, and
                    // whatever withCursor returns is cast to ClientMetrics.
                    val tree = BundleCall(handler, map, event, 4)
                    snapshot = EventStore.withCursor(cursor, tree) as ClientMetrics
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return snapshot
            }
            12 -> {
                val events = (target as ExpiredEventCleaner) as EventStore
                // The cutoff is maxAgeMs before now. For example, with now at 1,000,000 and
                // maxAgeMs at 600,000 the cutoff is 400,000: an event stamped 399,999 is removed
                // and one stamped 400,000 is kept.
                val timestamp = events.clock.now() - events.config.maxAgeMs
                val database = events.database()
                database.beginTransaction()
                val result: Int
                try {
                    // Counts per transport are recorded as MESSAGE_TOO_OLD drops before the
                    // delete, because the rows are gone afterwards. Both steps share one
                    // transaction, so the counts and the deletion commit together.
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        arrayOf<String?>(timestamp.toString()),
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transport = cursor.getString(1)
                            events.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transport)
                        }
                    } finally {
                        cursor.close()
                    }
                    // Uses the same cutoff as the count query, bound as a string argument, and
                    // returns the number of rows deleted.
                    result = database.delete("events", "timestamp_ms < ?", arrayOf<String?>(timestamp.toString()))
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return result
            }
            13 -> {
                val metricInstrumentation = ((target as MetricsUploader).store) as EventStore
                val database = metricInstrumentation.database()
                database.beginTransaction()
                try {
                    // Clearing the drop counts and stamping the upload time happen in one
                    // transaction, so either both apply or neither does. The timestamp is written
                    // into the SQL text rather than bound.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=${metricInstrumentation.clock.now()}",
                    ).execute()
                    database.setTransactionSuccessful()
                    // The finally block still runs after this return, so endTransaction commits
                    // before the method exits.
                    return null
                } finally {
                    database.endTransaction()
                }
            }
            else -> {
                val eventProducer = target as PendingEventScheduler
                // Each pending route goes to the scheduler with the same fixed arguments, 1 and
                // false. No transaction is opened in this branch.
                val data = (eventProducer.store as EventStore).loadPending(IntCallback(16)) as Iterable<TransportRoute>
                for (route in data) {
                    eventProducer.scheduler.schedule(route, 1, false)
                }
                return null
            }
        }
    }

    @Throws(IOException::class)
    fun postRequest(f: DeviceIdentity): SendResponse {
        val target = target as UploadBackend
        val tag = "TRuntime.".plus("CctTransportBackend")
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format("Making request to: %s", f.primary as URL))
        }
        val connection = (f.primary as URL).openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 s, while the read timeout comes from the backend.
        connection.connectTimeout = 30000
        connection.readTimeout = target.readTimeoutMs
        connection.doOutput = true
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = f.tertiary as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }

        try {
            // The writer is flushed into the gzip stream first. Closing the gzip stream then
            // writes its trailer before the connection's output stream closes.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipStream ->
                    val request = f.secondary as BatchRequest
                    val writer = BufferedWriter(OutputStreamWriter(gzipStream))
                    val encoder = (target.encoderHolder.settings as EncoderSettings).let {
                        JsonStreamEncoder(writer, it.objectEncoders, it.valueEncoders, it.fallbackEncoder, it.ignoreNulls)
                    }
                    encoder.add(request)
                    encoder.finish()
                    encoder.writer.flush()
                }
            }
        } catch (error: ConnectException) {
            Logs.error(error, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return SendResponse(500, null, 0L)
        } catch (error: UnknownHostException) {
            Logs.error(error, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return SendResponse(500, null, 0L)
        } catch (error: EncodingError) {
            Logs.error(error, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return SendResponse(400, null, 0L)
        } catch (error: IOException) {
            Logs.error(error, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return SendResponse(400, null, 0L)
        }

        // Reading the status code sits outside the try above, so an IOException here propagates to
        // the caller.
        val statusCode = connection.responseCode
        val statusTag = "TRuntime.".plus("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", statusCode))
        }
        Logs.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        Logs.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // A redirect returns the Location header as a new URL with a wait of 0. A 200 response
        // parses the body for a wait time, and any other status returns no URL and 0.
        if (statusCode != 302 && statusCode != 301 && statusCode != 307) {
            if (statusCode == 200) {
                val input = connection.inputStream
                return input.use { inputStream ->
                    val source = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                        GZIPInputStream(inputStream)
                    } else {
                        inputStream
                    }
                    source.use { decodedStream ->
                        val reader = BufferedReader(InputStreamReader(decodedStream))
                        SendResponse(statusCode, null, UploadResult.parse(reader).waitMillis)
                    }
                }
            }
            return SendResponse(statusCode, null, 0L)
        }
        return SendResponse(statusCode, URL(connection.getHeaderField("Location")), 0L)
    }

    @Throws(Exception::class)
    override fun readUriAsString(f: DeviceIdentity): Any {
        return f.openFile(target as Uri, "r").use { fd ->
            ParcelFileDescriptor.AutoCloseInputStream(fd).use { input ->
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(65536)
                var total = 0
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) {
                        break
                    }
                    total += read
                    if (total > 67108864) {
                        throw IOException("provider listing too large")
                    }
                    bytes.write(buffer, 0, read)
                }
                String(bytes.toByteArray(), StandardCharsets.UTF_8)
            }
        }
    }

    /**
     * Logs how many products were found and unfetched, then posts the response to the activity's
     * UI thread in a TaskRunnable created with 2 as its first argument.
     */
    fun onProductDetailsResponse(result: ProductQueryResult, response: I1_2) {
        val h = target as DeviceIdentity
        Log.i(
            "DraveTixRelayBilling",
            "products ${DeviceIdentity.describeResult(result)} " +
                "found=${(response.b as List<*>).size} unfetched=${(response.c as List<*>).size}",
        )
        (h.primary as Activity).runOnUiThread(TaskRunnable(2, h, response))
    }

    /**
     * Reaches the activity through the handler's target, so the handler must wrap a DeviceIdentity
     * whose primary is an Activity. The results are posted to that activity's UI thread.
     */
    fun showResults(results: List<*>) {
        val h = target as BridgeHandler
        val activity = (h.target as DeviceIdentity).primary as Activity
        activity.runOnUiThread(TaskRunnable(h, results))
    }

    /**
     * Only request code 23063 is handled; any other code is ignored. The request is finished
     * whatever the result, and a resultCode of 0, which is Activity.RESULT_CANCELED, also reports
     * a cancellation.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == 23063) {
            SignInFlow.finishRequest()
            if (resultCode == 0) {
                SignInFlow.onCancelled(target as CallbackAdapter)
            }
        }
    }

    /**
     * Kind 16 finishes the intent, 17 sets the job's completion to null, and any other kind
     * cancels the scheduled future without interrupting it. The task's own outcome is never
     * inspected.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            16 -> IntentCompletion.finish(target as Intent)
            17 -> (target as IntentJob).completion.trySetResult(null)
            else -> (target as ScheduledFuture<*>).cancel(false)
        }
    }

    /**
     * Logs only the exception's class name, not its message, then shows a short toast from a
     * string resource. The target must be an Activity.
     */
    override fun onFailure(exception: Exception) {
        RelayAccounts.RELAY_TIERS
        Log.i("DraveTixRelayAccount", "sign-in failed: ${exception.javaClass.simpleName}")
        Toast.makeText(target as Activity, 2131689692, Toast.LENGTH_SHORT).show()
    }

    /**
     * Kinds 3 to 5 forward to the credential-provider callbacks and 7 to a success handler. Every
     * other kind, 6 included, goes to a sign-in launcher.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            3 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc`(target as VoidCallbackFunction, result)
            4 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8`(target as ResultCallbackFunction, result)
            5 -> CredentialProviderPlayServicesImpl.`$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y`(target as StateCallbackFunction, result)
            7 -> (target as SuccessHandler).invoke(result)
            else -> (target as SignInLauncher).invoke(result)
        }
    }

    @Throws(IOException::class, JSONException::class)
    override fun run(): Any? {
        if (!ImeStateFiles.isLocked(0) &&
            MirrorCleanupWatchdogMain.restoreInputMethod(0, MirrorCleanupWatchdogMain.readFileText(target as File)) &&
            MirrorCleanupWatchdogMain.disableMirrorInputMethod(0)
        ) {
            val file = File("/data/local/tmp/anddrive-mirror-ime-original.txt")
            if (file.exists()) {
                file.delete()
            }
        }
        return null
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun setEnabled(enabled: Boolean) {
        MirrorUtils.setFileSaveActivityEnabled((target as WebShareSession).port, enabled)
    }

    /**
     * getResult rethrows an IOException failure directly, and a null bundle counts as
     * SERVICE_NOT_AVAILABLE. A registration_id value wins over an unregistered value. An error of
     * RST becomes INSTANCE_ID_RESET, and any other error text becomes the exception message. A
     * bundle with none of these keys is logged with a stack trace and treated as unavailable.
     */
    override fun then(task: Task<Any?>): Any? {
        val response = task.getResult(IOException::class.java) as Bundle?
            ?: throw IOException("SERVICE_NOT_AVAILABLE")
        return when {
            response.getString("registration_id") != null -> response.getString("registration_id")
            response.getString("unregistered") != null -> response.getString("unregistered")
            "RST" == response.getString("error") -> throw IOException("INSTANCE_ID_RESET")
            response.getString("error") != null -> throw IOException(response.getString("error"))
            else -> {
                Log.w("FirebaseMessaging", "Unexpected response: $response", Throwable())
                throw IOException("SERVICE_NOT_AVAILABLE")
            }
        }
    }

}
