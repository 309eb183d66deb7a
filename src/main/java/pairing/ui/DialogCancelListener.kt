/*
 * Clears the owner's awaitingDeviceInfo flag when the dialog is cancelled, as DialogButtonListener
 * kind 1 does.
 */
package pairing.ui

import android.content.DialogInterface

class DialogCancelListener(
    private val owner: AnimatedView
) : DialogInterface.OnCancelListener {

    override fun onCancel(dialogInterface: DialogInterface?) {
        owner.awaitingDeviceInfo = false
    }
}
