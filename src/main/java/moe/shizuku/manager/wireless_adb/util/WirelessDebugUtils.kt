package moe.shizuku.manager.wireless_adb.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import moe.shizuku.manager.wireless_adb.component.AdbPairingService

/** The checks and settings pages of the wireless-debugging setup screens. */
object WirelessDebugUtils {

    fun isBatteryOptimizationDisabled(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)

    /** Any network with VPN transport counts, not only the active one. */
    fun isVpnConnected(context: Context): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        return connectivity.allNetworks.any {
            connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
        }
    }

    fun isNotificationPermissionGranted(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun isUsbDebugEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1

    fun isDeveloperOptionsEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    /** Wi-Fi counts only when it carries the active network. */
    fun isWifiConnected(context: Context): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork ?: return false
        return connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
    }

    /**
     * Starts the pairing service, whose notification takes the pairing code, and opens developer
     * options at the wireless-debugging entry.
     */
    fun launchAdbParingStep(activity: Activity) {
        activity.startForegroundService(Intent(activity, AdbPairingService::class.java).setAction("start"))
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                .putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
        )
    }

    fun getBatteryOptimizationSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    fun getVpnSettingsIntent(): Intent = Intent(Settings.ACTION_VPN_SETTINGS)

    fun getNotificationSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

    /** The Wi-Fi panel, or the full Wi-Fi settings page when nothing handles the panel. */
    fun getWifiSettingsIntent(context: Context): Intent {
        val panel = Intent(Settings.Panel.ACTION_WIFI)
        return if (panel.resolveActivity(context.packageManager) == null) Intent(Settings.ACTION_WIFI_SETTINGS) else panel
    }

    fun getDeviceInfoSettingsIntent(): Intent = Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)

    fun getSystemSettingsIntent(): Intent = Intent(Settings.ACTION_SETTINGS)

    fun getDeveloperSettingsIntent(): Intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
}
