/*
 * Routes a view's layout changes by actionId. Id 0 recomputes the PairingHelpHolder header height,
 * id 1 sizes DraveTixMainActivity's pager from the view's width, and any other id reruns a
 * LayoutPositioner only when the width changed.
 */
package pairing.ui

import android.view.View
import app.mirror.LayoutPositioner
import com.mirotra.andfiles.helper.DraveTixMainActivity

/**
 * target's type depends on actionId: 0 PairingHelpHolder, 1 DraveTixMainActivity, otherwise
 * LayoutPositioner.
 */
class LayoutChangeListener(val target: Any, val actionId: Int) :
    View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        when (actionId) {
            0 -> (target as PairingHelpHolder).updateHeight()
            1 -> {
                val videoWidth = right - left
                if (videoWidth > 0) {
                    // Height is width divided by 1.6666666, a 5:3 ratio, so width 1000 gives 600.
                    // The comparison skips requestLayout when the height already matches.
                    val pagerHeight = Math.round(videoWidth / 1.6666666f)
                    val pager = (target as DraveTixMainActivity).pager
                    if (pager.layoutParams.height != pagerHeight) {
                        pager.layoutParams.height = pagerHeight
                        pager.requestLayout()
                    }
                }
            }
            else -> {
                if (right - left != oldRight - oldLeft) {
                    (target as LayoutPositioner).run()
                }
            }
        }
    }
}
