/*
 * Scrolls the owner's pager to the page index fixed at construction.
 */
package pairing.ui

import android.view.View

class StepClickListener(
    private val owner: AnimatedView,
    private val step: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        owner.pager.scrollToPage(step)
    }
}
