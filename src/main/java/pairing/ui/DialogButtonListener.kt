/*
 * Handles dialog button presses by kind: 0 opens the device info settings, 1 stops waiting for
 * them, and any other kind runs a MainTask.
 */
package pairing.ui

import android.content.DialogInterface
import android.content.Intent
import app.mirror.MainTask

class DialogButtonListener(
    private val target: Any,
    private val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val owner = target as AnimatedView
                // Raised before leaving the app; kind 1 and DialogCancelListener lower it again.
                owner.awaitingDeviceInfo = true
                val intent = Intent("android.settings.DEVICE_INFO_SETTINGS")
                owner.activity.startActivity(intent)
            }
            1 -> (target as AnimatedView).awaitingDeviceInfo = false
            else -> (target as MainTask).run()
        }
    }
}
