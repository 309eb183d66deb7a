/*
 * Builds the status screen shown before pairing: the constructor inflates the layout, picks the
 * title from firstRun and wires the continue button to introStep, and refresh() fills in the
 * content. Each refresh checks battery optimization, VPN presence, notification permission, the
 * ADB setting and Wi-Fi. It stores a bitmask of unmet checks in a private preferences file,
 * rebuilds one row per check and enables or disables the continue button. Rows exist only after
 * refresh() has run, and each call replaces them.
 */
package pairing.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import adb.AdbStatus
import compat.NotificationHelper
import moe.shizuku.manager.wireless_adb.component.AdbParingSetupActivity
import pairing.setup.SetStepAction
import screen.ScreenController

class PairingStatusHolder(
    
    val activity: AdbParingSetupActivity,
    container: ViewGroup,
    val introStep: SetStepAction,
    val setupStep: SetStepAction
) : ScreenController(
    LayoutInflater.from(container.context)
        .inflate(R.layout.layout_adb_pairing_status, container, false),
    1
) {

    /**
     * True while wireless_adb_pref holds no adbkey; it is read once at construction, so it stays
     * fixed across refresh() calls.
     */
    val firstRun = !activity.applicationContext.getSharedPreferences("wireless_adb_pref", 0)
        .contains("adbkey")

    val statusContainer: LinearLayout = itemView.findViewById(R.id.status_container)
    val continueButton: View = itemView.findViewById(R.id.continue_button)

    init {
        itemView.findViewById<TextView>(R.id.title).setText(
            if (firstRun) R.string.adb_pairing_status_title else R.string.adb_debugging_status_title
        )
        itemView.findViewById<ImageView>(R.id.continue_icon).setImageResource(R.drawable.ic_enter)
        itemView.findViewById<TextView>(R.id.continue_text).setText(R.string.adb_pairing_status_continue)
        // ClickDispatcher kind 1 invokes introStep when continue is pressed.
        continueButton.setOnClickListener(ClickDispatcher(this, 1))
    }

    override fun refresh() {
        val batteryGranted =
            (activity.getSystemService("power") as PowerManager).isIgnoringBatteryOptimizations(
                activity.packageName
            )
        val connectivityManager =
            activity.getSystemService("connectivity") as ConnectivityManager
        // True if any network has VPN transport; a network without capabilities counts as false.
        val isConnected = connectivityManager.allNetworks.any { network: Network ->
            connectivityManager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
        }
        val notificationGranted =
            NotificationHelper(activity).notificationManager.areNotificationsEnabled()
        val adbStatus = if (Build.VERSION.SDK_INT >= 37) {
            AdbStatus.UNKNOWN
        } else if (Settings.Global.getInt(activity.contentResolver, "adb_enabled", 0) == 1) {
            AdbStatus.ON
        } else {
            AdbStatus.OFF
        }
        // UNKNOWN counts as granted, so on API level 37 and above ADB never sets the 8 bit or
        // blocks continue.
        val devModeGranted = adbStatus != AdbStatus.OFF
        val connectivityManager2 =
            activity.getSystemService("connectivity") as ConnectivityManager
        val defaultNetwork = connectivityManager2.activeNetwork
        // Only the active network is checked; no active network or missing capabilities gives
        // false.
        val isNetworkAvailable = defaultNetwork?.let { network: Network ->
            connectivityManager2.getNetworkCapabilities(network)?.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI
            )
        } ?: false
        // Each unmet check adds its own bit: battery 1, VPN on first run 2, notifications 4, ADB
        // off 8, no Wi-Fi 16. For example, a first run with a VPN up and notifications off, with
        // everything else fine, gives 2 + 4 = 6.
        val missingCount = (if (batteryGranted) 0 else 1) + (if (isConnected && firstRun) 2 else 0) +
            (if (notificationGranted) 0 else 4) + (if (devModeGranted) 0 else 8) +
            (if (isNetworkAvailable) 0 else 16)
        // Each refresh increments an open counter and stores the latest mask. The first mask and a
        // wall-clock timestamp are written only while the first-mask key still reads its -1
        // default, so they keep the values from the earliest refresh.
        val prefs = activity.getSharedPreferences("0x663d250a", Context.MODE_PRIVATE)
        val openCount = prefs.getInt("0x32743c70", 0)
        val firstMissing = prefs.getInt("0x32743c71", -1)
        val editor = prefs.edit()
        editor.putInt("0x32743c70", openCount + 1)
        editor.putInt("0x32743c72", missingCount)
        if (firstMissing == -1) {
            editor.putLong("0x32743c73", System.currentTimeMillis())
            editor.putInt("0x32743c71", missingCount)
        }
        editor.apply()
        // The VPN row passes when no VPN is up; it shows a warning on first run and an error
        // otherwise.
        val items = arrayListOf(
            StatusItemData(
                batteryGranted, R.string.adb_pairing_status_background_task,
                R.string.adb_pairing_status_background_task_description,
                SettingsLauncher(this, 1),
                R.drawable.ic_error, R.color.fg_error
            ),
            StatusItemData(
                !isConnected, R.string.adb_pairing_status_vpn_connected,
                R.string.adb_pairing_status_vpn_connection_description,
                SettingsLauncher(this, 2),
                if (firstRun) R.drawable.ic_warning else R.drawable.ic_error,
                if (firstRun) R.color.fg_warning else R.color.fg_error
            ),
            StatusItemData(
                notificationGranted, R.string.adb_pairing_status_notification,
                R.string.adb_pairing_status_notification_description,
                SettingsLauncher(this, 3),
                R.drawable.ic_warning, R.color.fg_warning
            ),
            StatusItemData(
                isNetworkAvailable, R.string.adb_pairing_status_wifi_connection,
                R.string.adb_pairing_status_wifi_connection_description,
                SettingsLauncher(this, 4),
                R.drawable.ic_warning, R.color.fg_warning
            )
        )
        // The developer-mode row exists only on first run and passes only for ON; UNKNOWN shows an
        // error icon, OFF a warning.
        if (firstRun) {
            val developerOptionsError = adbStatus == AdbStatus.UNKNOWN
            val isDeveloperModeEnabled = adbStatus == AdbStatus.ON
            items.add(
                StatusItemData(
                    isDeveloperModeEnabled,
                    R.string.adb_pairing_status_dev_mode,
                    R.string.adb_pairing_status_dev_mode_description,
                    SettingsLauncher(this, 0),
                    if (developerOptionsError) R.drawable.ic_error else R.drawable.ic_warning,
                    if (developerOptionsError) R.color.fg_error else R.color.fg_warning
                )
            )
        }
        val sortedItems = items.sortedWith(FileComparator(0))
        // Clearing first makes repeated refresh() calls replace the rows rather than append to
        // them.
        statusContainer.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        for (data in sortedItems) {
            val view = inflater.inflate(
                R.layout.layout_adb_pairing_status_item, statusContainer, false
            )
            val icon = view.findViewById<ImageView>(R.id.icon)
            // Passing rows show a check with the success tint; failing rows use their own icon and
            // tint and show their description.
            icon.setImageResource(if (data.isEnabled) R.drawable.ic_check else data.disabledIcon)
            icon.setColorFilter(
                activity.getColor(
                    if (data.isEnabled) R.color.fg_success else data.disabledTint
                )
            )
            view.findViewById<TextView>(R.id.item_title).setText(data.title)
            val statusText = view.findViewById<TextView>(R.id.status)
            statusText.visibility = if (data.isEnabled) View.GONE else View.VISIBLE
            statusText.setText(data.description)
            // Only failing rows are clickable; ClickDispatcher kind 0 runs the row's
            // SettingsLauncher.
            if (!data.isEnabled) view.setOnClickListener(ClickDispatcher(data, 0))
            statusContainer.addView(view)
        }
        // Battery optimization never affects this. For example, on a later run with a VPN up,
        // notifications on and no Wi-Fi, only the Wi-Fi term is false, so continue stays disabled.
        continueButton.isEnabled =
            (!isConnected || !firstRun) && notificationGranted && isNetworkAvailable && (devModeGranted || !firstRun)
    }
}
