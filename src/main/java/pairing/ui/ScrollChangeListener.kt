/*
 * Forwards every scroll change of the help scroll view to PairingHelpHolder.updateScrollLayout.
 */
package pairing.ui

import android.view.View

class ScrollChangeListener(val activity: PairingHelpHolder) :
    View.OnScrollChangeListener {

    override fun onScrollChange(view: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        activity.updateScrollLayout()
    }
}
