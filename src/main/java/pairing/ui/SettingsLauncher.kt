/*
 * Serves as a status row's click action: it opens the settings screen for one check and always
 * returns Done.INSTANCE. Action 0 moves to the setup step instead, 1 opens battery optimization, 2
 * VPN, 3 this app's notifications, and any other value Wi-Fi.
 */
package pairing.ui

import android.content.Intent
import interop.core.Done
import interop.invoke.Provider

class SettingsLauncher(
    private val holder: PairingStatusHolder,
    private val action: Int
) : Provider {

    override fun invoke(): Any? {
        when (action) {
            0 -> holder.setupStep.invoke()
            1 -> {
                val context = holder.activity
                val intent = Intent()
                intent.action = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"
                context.startActivity(intent)
            }
            2 -> holder.activity.startActivity(Intent("android.settings.VPN_SETTINGS"))
            3 -> {
                val context = holder.activity
                val intent = Intent()
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                // The package extra tells the notification settings screen to show this app.
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                context.startActivity(intent)
            }
            else -> {
                val context = holder.activity
                val intent = Intent("android.settings.panel.action.WIFI")
                // The Wi-Fi panel is used when some activity resolves it; otherwise the plain
                // Wi-Fi settings open.
                context.startActivity(
                    if (intent.resolveActivity(context.packageManager) == null)
                        Intent("android.settings.WIFI_SETTINGS")
                    else intent
                )
            }
        }
        return Done.INSTANCE
    }
}
