package moe.shizuku.manager.wireless_adb.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import moe.shizuku.manager.wireless_adb.R

object AdbParingNotificationChannelUtil {
    const val CHANNEL_NAME = "adb_pairing"

    /**
     * Android keeps the settings of a channel that already exists for this ID, so later changes to
     * sound, badge or bubbles here reach only fresh installs.
     */
    fun create(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        val adbPairingChannel = NotificationChannel(
            CHANNEL_NAME,
            context.getString(R.string.notification_channel_adb_pairing),
            NotificationManager.IMPORTANCE_HIGH
        )

        // High importance alone would ring; with no sound the notification still pops up but stays
        // silent.
        adbPairingChannel.setSound(null, null)
        adbPairingChannel.setShowBadge(false)
        adbPairingChannel.setAllowBubbles(false)

        notificationManager.createNotificationChannel(adbPairingChannel)
    }
}
