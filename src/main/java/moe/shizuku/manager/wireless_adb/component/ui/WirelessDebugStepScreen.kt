/*
 * Shows a checklist of device conditions for wireless debugging pairing, and enables the continue
 * button only when the required ones hold. Whether this is a first pairing is decided once, at
 * construction, from the key store. On a first pairing, VPN off and USB debugging become
 * mandatory. onResume rereads every condition, records a bitmask of the unmet ones with
 * SetupStateTracker, and builds StatusItemData rows. renderItems then draws those rows with unmet
 * ones first, and each unmet row opens the matching settings or page.
 */
package moe.shizuku.manager.wireless_adb.component.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import moe.shizuku.manager.adb.PreferenceAdbKeyStore
import moe.shizuku.manager.wireless_adb.R
import moe.shizuku.manager.wireless_adb.util.SetupStateTracker
import moe.shizuku.manager.wireless_adb.util.WirelessDebugUtils

class WirelessDebugStepScreen(
    private val activity: Activity,
    container: ViewGroup,
    private val onNavigateToIntroPage: () -> Unit,
    private val onNavigateToUsbDebugPage: () -> Unit
) : SetupScreen(
    LayoutInflater.from(container.context).inflate(R.layout.screen_wireless_debug_step, container, false)
) {

    /**
     * This is computed once per screen instance, so a key saved later only takes effect when the
     * screen is created again.
     */
    private val isFirstTimeParing: Boolean = !PreferenceAdbKeyStore(activity).contains()
    private val itemContainer: LinearLayout = getView().findViewById(R.id.status_item_container)
    private val button: View = getView().findViewById(R.id.primary_button)

    init {
        // 初始化文本
        getView().findViewById<TextView>(R.id.setup_description).setText(
            if (isFirstTimeParing) R.string.wireless_debug_setup_description_first_time
            else R.string.wireless_debug_setup_description_not_first_time
        )

        // 初始化按钮
        getView().findViewById<ImageView>(R.id.primary_button_icon).setImageResource(R.drawable.outline_rocket_launch_24)
        // The button leads to the intro page; onResume decides whether it is enabled.
        getView().findViewById<TextView>(R.id.primary_button_text).setText(R.string.wireless_debug_step_enable_wireless)
        button.setOnClickListener { onNavigateToIntroPage() }
    }

    override fun onResume() {
        // Every condition is reread on each resume, so coming back from a settings page refreshes
        // the checklist.
        val isBatteryOptDisabled = WirelessDebugUtils.isBatteryOptimizationDisabled(activity)
        val isVpnOff = !WirelessDebugUtils.isVpnConnected(activity)
        val isNotificationGranted = WirelessDebugUtils.isNotificationPermissionGranted(activity)
        val isUsbDebugEnabled = WirelessDebugUtils.isUsbDebugEnabled(activity)
        val isWifiConnected = WirelessDebugUtils.isWifiConnected(activity)

        // 计算位掩码
        val bitmask = (if (isBatteryOptDisabled) 0 else 1) +
            (if (!isVpnOff && isFirstTimeParing) 2 else 0) +
            (if (isNotificationGranted) 0 else 4) +
            (if (isUsbDebugEnabled) 0 else 8) +
            (if (isWifiConnected) 0 else 16)
        // Each unmet condition adds its own bit: battery 1, VPN 2 (first pairing only),
        // notifications 4, USB 8, Wi-Fi 16. USB adds 8 even when this is not a first pairing. For
        // example, a first pairing with the VPN on and Wi-Fi off gives 2 + 16 = 18.
        SetupStateTracker.track(activity, bitmask)

        // 生成configs列表
        val configs = mutableListOf(
            StatusItemData(
                isEnabled = isBatteryOptDisabled,
                title = R.string.wireless_debug_step_battery_optimization,
                description = R.string.wireless_debug_battery_optimization_not_disabled,
                onClick = {
                    activity.startActivity(WirelessDebugUtils.getBatteryOptimizationSettingsIntent(activity))
                },
                disabledIcon = R.drawable.baseline_warning_24,
                disabledTint = R.color.adb_warn
            ),
            StatusItemData(
                isEnabled = isVpnOff,
                title = R.string.wireless_debug_step_vpn_disconnection,
                description = R.string.wireless_debug_step_vpn_disconnection_not_enabled,
                onClick = {
                    activity.startActivity(WirelessDebugUtils.getVpnSettingsIntent())
                },
                disabledIcon = if (isFirstTimeParing) R.drawable.baseline_close_24 else R.drawable.baseline_warning_24,
                disabledTint = if (isFirstTimeParing) R.color.adb_danger else R.color.adb_warn
            ),
            StatusItemData(
                isEnabled = isNotificationGranted,
                title = R.string.wireless_debug_step_notification_permission,
                description = R.string.wireless_debug_notification_not_enabled,
                onClick = {
                    activity.startActivity(WirelessDebugUtils.getNotificationSettingsIntent(activity))
                }
            ),
            StatusItemData(
                isEnabled = isWifiConnected,
                title = R.string.wireless_debug_step_wifi_connection,
                description = R.string.wireless_debug_wifi_not_connected,
                onClick = {
                    activity.startActivity(WirelessDebugUtils.getWifiSettingsIntent(activity))
                }
            )
        )

        // 如果是第一次配对，添加USB调试检查
        if (isFirstTimeParing) {
            // The USB debugging row appears only on a first pairing.
            configs.add(
                StatusItemData(
                    isEnabled = isUsbDebugEnabled,
                    title = R.string.wireless_debug_step_usb_debug,
                    description = R.string.wireless_debug_usb_debug_not_enabled,
                    onClick = {
                        onNavigateToUsbDebugPage()
                    }
                )
            )
        }

        // 渲染所有状态项
        renderItems(configs.sortedBy { it.isEnabled })

        // 更新按钮状态
        button.isEnabled = when {
            // Battery optimisation never disables the button; it only shows as a warning row. Each
            // branch here matches a row drawn with the blocking style.
            !isVpnOff && isFirstTimeParing -> false
            !isNotificationGranted -> false
            !isWifiConnected -> false
            !isUsbDebugEnabled && isFirstTimeParing -> false
            else -> true
        }
    }

    private fun renderItems(items: List<StatusItemData>) {
        // onResume renders again on every resume, so the old rows are cleared first to avoid
        // duplicates.
        itemContainer.removeAllViews()
        val inflater = LayoutInflater.from(activity)

        items.forEach { item ->
            val itemView = inflater.inflate(R.layout.item_wireless_debug_status, itemContainer, false)

            itemView.findViewById<ImageView>(R.id.status_icon).run {
                setImageResource(if (item.isEnabled) R.drawable.baseline_check_24 else item.disabledIcon)
                setColorFilter(ContextCompat.getColor(activity, if (item.isEnabled) R.color.adb_brand else item.disabledTint))
            }

            itemView.findViewById<TextView>(R.id.status_title).setText(item.title)

            itemView.findViewById<TextView>(R.id.status_description).run {
                // The description, which explains what is missing, shows only on unmet rows.
                visibility = if (item.isEnabled) View.GONE else View.VISIBLE
                setText(item.description)
            }

            // Met rows get no click listener, so tapping them does nothing.
            if (!item.isEnabled) {
                itemView.setOnClickListener { item.onClick() }
            }

            itemContainer.addView(itemView)
        }
    }
}
