/*
 * Builds a setup page that guides the user to turn on USB debugging. It shows four general steps,
 * a brand selector that swaps the screenshots shown, and a button that opens system settings. The
 * links inside the step text open settings screens through custom-scheme URLs that are matched in
 * code. Each onResume asks whether USB debugging is enabled; if it is, the page shows a toast and
 * calls onFinished, and otherwise it does nothing. The selected brand starts as the first entry of
 * the brand list, and the popup lists only the other brands.
 */
package moe.shizuku.manager.wireless_adb.component.ui

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import moe.shizuku.manager.wireless_adb.R
import moe.shizuku.manager.wireless_adb.util.PhoneBrand
import moe.shizuku.manager.wireless_adb.util.PhoneBrandManager
import moe.shizuku.manager.wireless_adb.util.WirelessDebugUtils

@Suppress("DEPRECATION")
class WirelessDebuggingUsbDebuggingPage(
    private val activity: Activity,
    container: ViewGroup,
    private val onFinished: () -> Unit,
) : SetupScreen(
    LayoutInflater.from(container.context).inflate(R.layout.screen_usb_debugging, container, false)
) {

    /**
     * The list must not be empty, because selectedBrand reads brands[0] during construction.
     */
    private val brands = PhoneBrandManager.getAllBrands()

    private val selectorView: View = view.findViewById(R.id.brand_selector)
    private val selectorText: TextView = view.findViewById(R.id.brand_selector_text)
    private val screenshotContainer: LinearLayout = view.findViewById(R.id.brand_screenshot_container)

    private var selectedBrand: PhoneBrand = brands[0]
    /**
     * The popup is kept so onDestroy can dismiss one that is still open.
     */
    private var brandPopup: ListPopupWindow? = null

    init {
        bindGeneralSteps()
        selectorView.setOnClickListener { showBrandPopup() }
        // The screenshots are filled for the first brand before the page is first shown.
        selectBrand(selectedBrand)

        view.findViewById<ImageView>(R.id.primary_button_icon)
            .setImageResource(R.drawable.baseline_settings_ethernet_24)
        view.findViewById<TextView>(R.id.primary_button_text)
            .setText(R.string.usb_debugging_go_to_settings)
        view.findViewById<View>(R.id.primary_button).setOnClickListener {
            activity.startActivity(WirelessDebugUtils.getSystemSettingsIntent())
        }
    }

    override fun onResume() {
        // This check runs on every resume, and onFinished is called each time it finds USB
        // debugging enabled.
        if (!WirelessDebugUtils.isUsbDebugEnabled(activity)) return

        Toast.makeText(
            activity,
            R.string.usb_debugging_enabled_success,
            Toast.LENGTH_SHORT
        ).show()
        onFinished()
    }

    override fun onDestroy() {
        brandPopup?.dismiss()
        brandPopup = null
    }

    private fun bindGeneralSteps() {
        val generalStepContainer: LinearLayout = view.findViewById(R.id.general_step_container)
        val inflater = LayoutInflater.from(activity)
        for (stepRes in GENERAL_STEPS) {
            // The item layout's root must be a TextView, or this cast throws.
            val textView = inflater.inflate(
                R.layout.item_usb_debugging_step_text, generalStepContainer, false
            ) as TextView
            bindStepText(textView, stepRes)
            generalStepContainer.addView(textView)
        }
    }

    private fun showBrandPopup() {
        // Example: with brands A, B and C and B selected, the popup lists A and C, and tapping
        // position 1 selects C.
        val otherBrands = brands.filter { it != selectedBrand }

        // Each tap builds a new popup and replaces the stored reference.
        brandPopup = ListPopupWindow(activity).apply {
            anchorView = selectorView
            // The width is read when the popup is built, so it matches the selector's current
            // laid-out width.
            width = selectorView.width
            isModal = true
            setBackgroundDrawable(
                ContextCompat.getDrawable(activity, R.drawable.adb_popup_background)
            )
            setAdapter(ArrayAdapter(
                activity,
                R.layout.item_adb_popup_row,
                R.id.popup_row_text,
                otherBrands.map { activity.getString(it.nameResId) }
            ))
            // The position indexes otherBrands, the same list the adapter was built from, so rows
            // and brands line up.
            setOnItemClickListener { _, _, position, _ ->
                selectBrand(otherBrands[position])
                dismiss()
            }
        }.also { it.show() }
    }

    private fun selectBrand(brand: PhoneBrand) {
        selectedBrand = brand
        selectorText.setText(brand.nameResId)
        // The old screenshots are removed first so switching brands replaces them instead of
        // appending.
        screenshotContainer.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        for (imageRes in brand.stepImageResIds) {
            screenshotContainer.addView(
                (inflater.inflate(
                    R.layout.item_usb_debugging_screenshot, screenshotContainer, false
                ) as ImageView).apply {
                    setImageResource(imageRes)
                    clipToOutline = true
                }
            )
        }
    }

    // Replaces the URL spans in the step text with spans that open the matching settings screen.
    private fun bindStepText(textView: TextView, stringRes: Int) {
        // getText keeps the string's styled spans, including links, which getString would drop.
        val builder = SpannableStringBuilder(activity.getText(stringRes))
        for (span in builder.getSpans(0, builder.length, URLSpan::class.java)) {
            // The span's range and URL are captured before removeSpan, because a removed span no
            // longer reports its position.
            val start = builder.getSpanStart(span)
            val end = builder.getSpanEnd(span)
            val url = span.url
            builder.removeSpan(span)
            // The new span covers the same range; the exclusive flags keep text inserted at either
            // edge outside it.
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Any URL other than the two constants does nothing on click, since the
                    // original URLSpan is already gone.
                    when (url) {
                        URL_SYSTEM_SETTINGS ->
                            activity.startActivity(WirelessDebugUtils.getSystemSettingsIntent())
                        URL_DEVELOPER_SETTINGS ->
                            activity.startActivity(WirelessDebugUtils.getDeveloperSettingsIntent())
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = builder
        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the links
        // would not respond.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private companion object {
        /**
         * These strings are only compared in bindStepText, never opened as real URLs.
         */
        const val URL_SYSTEM_SETTINGS    = "ibp://system_settings"
        const val URL_DEVELOPER_SETTINGS = "ibp://developer_settings"

        /**
         * The array order is the order the general steps appear on screen.
         */
        val GENERAL_STEPS = intArrayOf(
            R.string.usb_debugging_step_1,
            R.string.usb_debugging_step_2,
            R.string.usb_debugging_step_3,
            R.string.usb_debugging_step_4,
        )
    }
}
