/*
 * Runs a foreground service that finds the local wireless debugging pairing port and pairs with it
 * using a code typed into its notification. Intents arrive through onStartCommand. Start posts the
 * foreground notification and launches mDNS discovery once; discovery feeds a LiveData whose
 * observer copies each port into pairingPort. A later reply intent reads that port and the code,
 * pairs on a background thread, and rewrites the same notification. Start must come before reply
 * for any port to be known, and onDestroy stops discovery and detaches the observer.
 */
package moe.shizuku.manager.wireless_adb.component

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import moe.shizuku.manager.adb.AdbKey
import moe.shizuku.manager.adb.AdbMdns
import moe.shizuku.manager.adb.AdbPairingClient
import moe.shizuku.manager.adb.PreferenceAdbKeyStore
import moe.shizuku.manager.wireless_adb.R
import moe.shizuku.manager.wireless_adb.util.AdbParingNotificationChannelUtil

private const val TAG = "AdbPairingSvc"

/**
 * Foreground service that pairs this app with the phone's wireless debugging: "start" looks for the
 * pairing port over mDNS and shows a notification whose reply field takes the pairing code that
 * Settings shows; "reply" pairs with that code; "stop" ends the service.
 */
class AdbPairingService : Service() {

    /**
     * AdbMdns posts discovered ports here. It is observed with observeForever because a plain
     * Service is not a LifecycleOwner.
     */
    private val port = MutableLiveData<Int>()
    private val portObserver = Observer<Int> { pairingPort = it }
    /**
     * -1 means no port has been seen yet; reply treats any value of 0 or less as not found.
     */
    private var pairingPort = -1
    private var mdns: AdbMdns? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start()
            // A null intent or a missing remote input gives a null code, which reply reports as a
            // failure.
            ACTION_REPLY -> reply(RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_CODE)?.toString())
            ACTION_STOP -> stopSelf()
        }
        // The system will not recreate the service after killing it, so a killed session needs a
        // new start intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        mdns?.stop()
        // Without this, the observeForever registration would keep updating this destroyed
        // instance.
        port.removeObserver(portObserver)
        super.onDestroy()
    }

    private fun start() {
        AdbParingNotificationChannelUtil.create(this)
        startForeground(R.id.notification_pairing, notification(getString(R.string.adb_pairing_notification_searching)),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // A repeated start intent only refreshes the notification; it never creates a second
        // discovery or a second observer.
        if (mdns == null) {
            port.observeForever(portObserver)
            mdns = AdbMdns(this, "_adb-tls-pairing._tcp", port).also { it.start() }
        }
    }

    private fun reply(code: String?) {
        // The port is read once, so an mDNS update during pairing cannot change the target.
        val target = pairingPort
        if (target <= 0) {
            Log.w(TAG, "no pairing port found")
            show(getString(R.string.adb_pairing_notification_not_found))
            return
        }
        if (code.isNullOrBlank()) {
            show(getString(R.string.adb_pairing_notification_failed))
            return
        }
        // Pairing is network work, so it runs off the main thread. On success the service stops
        // itself after posting the paired text; on failure it stays alive for another code.
        Thread({
            val paired = try {
                AdbPairingClient("127.0.0.1", target, code.trim(), AdbKey(PreferenceAdbKeyStore(this), "DraveTix"))
                    .use { it.start() }
            } catch (e: Exception) {
                Log.w(TAG, "pairing failed", e)
                false
            }
            if (paired) {
                show(getString(R.string.adb_pairing_notification_paired))
                stopSelf()
            } else {
                show(getString(R.string.adb_pairing_notification_failed))
            }
        }, "adb-pairing").start()
    }

    private fun show(text: String) {
        // Reusing the foreground notification id replaces that notification instead of adding a
        // second one.
        getSystemService(android.app.NotificationManager::class.java).notify(R.id.notification_pairing, notification(text))
    }

    /** The pairing notification, with a reply field for the code. */
    private fun notification(text: String): Notification {
        // The fixed request code and FLAG_UPDATE_CURRENT keep a single reply PendingIntent.
        // FLAG_MUTABLE lets the system add the RemoteInput results to it.
        val replyIntent = PendingIntent.getService(this, 1, Intent(this, AdbPairingService::class.java).setAction(ACTION_REPLY),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        val reply = Notification.Action.Builder(null, getString(R.string.adb_pairing_notification_enter_code), replyIntent)
            .addRemoteInput(RemoteInput.Builder(KEY_CODE).setLabel(getString(R.string.adb_pairing_notification_code_hint)).build())
            .build()
        return Notification.Builder(this, AdbParingNotificationChannelUtil.CHANNEL_NAME)
            .setSmallIcon(R.drawable.ic_notification_mark)
            .setContentTitle(getString(R.string.notification_channel_adb_pairing))
            .setContentText(text)
            .addAction(reply)
            .build()
    }

    companion object {
        const val ACTION_START = "start"
        const val ACTION_STOP = "stop"
        const val ACTION_REPLY = "reply"
        const val KEY_CODE = "pairing_code"
    }
}
