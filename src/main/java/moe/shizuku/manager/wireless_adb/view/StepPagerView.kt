/*
 * Makes a horizontal scroll view act as a pager. Every child of the inner LinearLayout is measured
 * to the view's own width, so page n starts at scrollX = n × width. Both a fling and a finger
 * release snap to a whole page with smoothScrollTo. Every scroll change recomputes the nearest
 * page and reports a change through onPageChanged. flingPending is cleared on ACTION_DOWN; it
 * stops a release that already flung from snapping a second time.
 */
package moe.shizuku.manager.wireless_adb.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import kotlin.math.roundToInt

/**
 * Minimal ViewPager-like: horizontal scroll + snap to full-width pages.
 */
class StepPagerView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
  private val pageContainer = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
  }
  private var currentPage: Int = INITIAL_PAGE
  var onPageChanged: ((Int) -> Unit)? = null

  private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity

  init {
    isHorizontalScrollBarEnabled = false
    overScrollMode = View.OVER_SCROLL_NEVER
    addView(pageContainer, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
  }

  val pageCount: Int
    get() = pageContainer.childCount

  fun getCurrentPage(): Int = currentPage

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Posted so the scroll runs after layout has applied the new width, keeping the current page
    // aligned after a resize.
    post { scrollToPage(currentPage) }
  }

  fun scrollToPage(page: Int) {
    if (width <= 0 || pageCount == 0) return
    val clamped = page.coerceIn(0, pageCount - 1)
    smoothScrollTo(clamped * width, 0)
  }

  fun getNearestPage(): Int {
    if (width <= 0 || pageCount == 0) return 0
    // Rounds to the closest page. With width 1000, scrollX 1499 gives page 1 and 1500 gives page
    // 2.
    val page = (scrollX / width.toFloat()).roundToInt()
    return page.coerceIn(0, pageCount - 1)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val pageWidth = MeasureSpec.getSize(widthMeasureSpec)
    for (i in 0 until pageContainer.childCount) {
      val child = pageContainer.getChildAt(i)
      val lp = child.layoutParams
      // Forces every page to the full measured width before the container itself is measured.
      lp.width = pageWidth
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  private var flingPending = false

  override fun fling(velocityX: Int) {
    flingPending = true
    if (width <= 0) return
    val currentPage = scrollX / width
    val page = when {
      velocityX > minFlingVelocity -> currentPage + 1
      // A backward fling from mid-page already floors to the earlier page; for example, scrollX
      // 1300 with width 1000 gives page 1. Only an exactly aligned position subtracts one.
      velocityX < -minFlingVelocity -> if (scrollX % width == 0) currentPage - 1 else currentPage
      else -> getNearestPage()
    }
    scrollToPage(page)
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
      flingPending = false
    }
    val result = super.onTouchEvent(ev)
    if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
      if (!flingPending) {
        scrollToPage(getNearestPage())
      }
    }
    return result
  }

  override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
    super.onScrollChanged(l, t, oldl, oldt)
    val page = getNearestPage()
    if (page != currentPage) {
      currentPage = page
      onPageChanged?.invoke(currentPage)
    }
  }

  companion object {
    const val INITIAL_PAGE = 0
  }
}
