/*
 * Shows an image clipped to the outline from RoundedOutlineProvider, and recomputes that outline
 * whenever the view's size changes.
 */
package moe.shizuku.manager.wireless_adb.view

import outline.RoundedOutlineProvider

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class RoundedImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    /**
     * Twelve density-independent pixels converted to pixels; for example, 36 at density 3.
     */
    val cornerRadius: Float = resources.displayMetrics.density * 12f

    init {
        // Set outline to round rect
        outlineProvider = RoundedOutlineProvider(this)
        clipToOutline = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        invalidateOutline()
    }
}
