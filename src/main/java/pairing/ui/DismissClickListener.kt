/*
 * Dismisses its dialog on any click, whatever the kind; the video dialog wires two of its views to
 * it.
 */
package pairing.ui

import android.app.Dialog
import android.view.View

class DismissClickListener(
    private val dialog: Dialog,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
