/*
 * Shows pairing help: a scroll view under a header that shrinks and fades as the content scrolls,
 * instruction texts with in-app settings links, and a picker of sections, each with a label and
 * images. updateHeight runs at start and on every header text layout change. It sets currentHeight
 * and the footer height, then calls updateScrollLayout, which ScrollChangeListener also calls on
 * each scroll. Picking a section goes from the selector through PairingClickListener's popup to
 * SectionItemClickListener and selectSection. On resume, if ADB is on, the holder shows a toast
 * and moves on through onNext.
 */
package pairing.ui

import android.os.Build
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.rtc.TetherStatusFactory
import app.screen.ScreenController
import app.status.AdbStatus
import app.status.PickerItem
import kotlin.math.max
import moe.shizuku.manager.wireless_adb.component.AdbParingSetupActivity
import pairing.setup.SetStepAction

class PairingHelpHolder(
    val activity: AdbParingSetupActivity,
    container: ViewGroup,
    val onNext: SetStepAction
) : ScreenController(
    LayoutInflater.from(container.context).inflate(R.layout.pairing_help_controller, container, false),
    1
) {
    val scrollView = containerView.findViewById<ScrollView>(R.id.scroll_view)
    val spacer = containerView.findViewById<View>(R.id.spacer)
    val contentFooter = containerView.findViewById<View>(R.id.content_footer)
    val headerText = containerView.findViewById<TextView>(R.id.header_text)
    val headerBackground = containerView.findViewById<View>(R.id.header_background)

    /**
     * Pixel sizes are read once from dimension resources. currentHeight starts at the full header
     * height and is later recomputed by updateHeight.
     */
    val collapsedHeight = getDimenPixelSize(R.dimen.pairing_help_header_min_height)
    val bottomPadding = getDimenPixelSize(R.dimen.pairing_help_header_bottom_padding)
    /**
     * Collapsed title size over full title size. For example, 20px over 32px gives 0.625, the
     * scale reached at full collapse.
     */
    val scaleRatio = getDimenPixelSize(R.dimen.pairing_help_header_title_scaled_text).toFloat() / getDimenPixelSize(R.dimen.pairing_help_header_title_text)
    /**
     * Horizontal shift of the title at full collapse, mirrored in RTL.
     */
    val translationDistance = getDimenPixelSize(R.dimen.pairing_help_header_title_translation) - getDimenPixelSize(R.dimen.pairing_help_header_subtitle_text)
    var currentHeight = getDimenPixelSize(R.dimen.pairing_help_header_height)
    var sectionPopup: ListPopupWindow? = null

    /**
     * Each PickerItem holds a label string and the list of images that selectSection shows for it.
     * The first item is selected on start.
     */
    val sections = listOf(
        PickerItem(R.string.pair_section_aurora_label, listOf(2131558401, 2131558402)),
        PickerItem(R.string.pair_section_droid_editor_label, listOf(2131558414, 2131558415)),
        PickerItem(R.string.pair_section_droid_files_label, listOf(2131558405, 2131558406)),
        PickerItem(R.string.pair_section_droid_vnc_label, listOf(2131558412, 2131558413)),
        PickerItem(R.string.pair_section_pawspax_label, listOf(2131558407, 2131558408, 2131558409)),
        PickerItem(R.string.pair_section_draco_freedom_label, listOf(2131558410, 2131558411)),
        PickerItem(R.string.pair_section_cleanflash_label, listOf(2131558416, 2131558417)),
        PickerItem(R.string.pair_section_alpine_termux_label, listOf(2131558403, 2131558404))
    )
    val sectionSelector = containerView.findViewById<View>(R.id.section_selector)
    val sectionTitle = containerView.findViewById<TextView>(R.id.section_title)
    val sectionIcons = containerView.findViewById<LinearLayout>(R.id.section_icons)
    var selectedSection: PickerItem = sections[0]

    init {
        val instructionsContainer = containerView.findViewById<LinearLayout>(R.id.instructions_list)
        val inflater = LayoutInflater.from(activity)

        for (id in STEP_TEXT_IDS) {
            val textView = inflater.inflate(R.layout.instruction_item, instructionsContainer, false) as TextView
            val spannable = SpannableStringBuilder(activity.getText(id))
            // Replace URL spans so in-app links open the matching settings screens
            for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
                val start = spannable.getSpanStart(span)
                val end = spannable.getSpanEnd(span)
                val url = span.url
                // The URLSpan is removed before LinkSpan is set over the same range, so the
                // default URL handling does not also fire.
                spannable.removeSpan(span)
                spannable.setSpan(LinkSpan(url, this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            textView.text = spannable
            // Without LinkMovementMethod the spans would not receive clicks.
            textView.movementMethod = LinkMovementMethod.getInstance()
            instructionsContainer.addView(textView)
        }

        sectionSelector.setOnClickListener(PairingClickListener(this, 0))
        selectSection(selectedSection)
        scrollView.setOnScrollChangeListener(ScrollChangeListener(this))
        headerText.addOnLayoutChangeListener(LayoutChangeListener(this, 0))
        // Called once here because the layout listener only fires after the header text has been
        // laid out.
        updateHeight()
        containerView.findViewById<View>(R.id.aurora_link_button).setOnClickListener(PairingClickListener(this, 1))
        containerView.findViewById<ImageView>(R.id.next_status_icon).setImageResource(R.drawable.ic_arrow_back_colored)
        containerView.findViewById<TextView>(R.id.next_status_label).setText(R.string.pairing_help_close_button)
        containerView.findViewById<View>(R.id.next_status_button).setOnClickListener(PairingClickListener(this, 2))
    }

    override fun onDestroy() {
        sectionPopup?.dismiss()
        sectionPopup = null
    }

    override fun onResume() {
        // From SDK 37 on, the status is UNKNOWN, so the method returns early. Below that,
        // adb_enabled equal to 1 counts as ON.
        val adbStatus = if (Build.VERSION.SDK_INT >= 37) AdbStatus.UNKNOWN else when (Settings.Global.getInt(activity.contentResolver, "adb_enabled", 0)) {
            1 -> AdbStatus.ON
            else -> AdbStatus.OFF
        }
        if (adbStatus != AdbStatus.ON) {
            return
        }

        Toast.makeText(activity, R.string.pairing_help_auth_required, 0).show()
        onNext()
    }

    // Collapses the header as the content scrolls
    fun updateScrollLayout() {
        val limit = currentHeight - collapsedHeight
        // The spacer shrinks from currentHeight at scrollY 0 down to collapsedHeight. With
        // currentHeight 300, collapsedHeight 100 and scrollY 50, the height is 250.
        val height = TetherStatusFactory.clamp(currentHeight - scrollView.scrollY, collapsedHeight, currentHeight)
        val spacerParams = spacer.layoutParams
        if (spacerParams.height != height) {
            spacerParams.height = height
            spacer.layoutParams = spacerParams
        }

        // ratio runs from 0 (expanded) to 1 (collapsed) and drives the scale, shift and background
        // alpha. In the example it is 50/200 = 0.25, and a limit of 0 or less forces full
        // collapse.
        val ratio = if (limit <= 0) 1.0f else (currentHeight - height).toFloat() / limit
        val scale = 1.0f + (scaleRatio - 1.0f) * ratio
        val isRtl = headerText.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The pivot sits at the bottom start corner, which is the right edge in RTL, so the title
        // shrinks toward that corner.
        headerText.pivotX = if (isRtl) headerText.width.toFloat() else 0.0f
        headerText.pivotY = headerText.height.toFloat()
        headerText.scaleX = scale
        headerText.scaleY = scale
        headerText.translationX = translationDistance * ratio * (if (isRtl) -1.0f else 1.0f)
        headerText.translationY = ((headerText.height * scaleRatio + collapsedHeight) / 2 - (collapsedHeight - bottomPadding)) * ratio
        headerBackground.alpha = ratio
    }

    fun selectSection(section: PickerItem) {
        selectedSection = section
        sectionTitle.setText(section.labelRes)
        // Old images are removed first so that switching sections replaces them rather than
        // appending.
        sectionIcons.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        for (icon in section.icons) {
            (inflater.inflate(R.layout.section_icon, sectionIcons, false) as ImageView).also { imageView ->
                imageView.setImageResource(icon)
                imageView.setClipToOutline(true)
                sectionIcons.addView(imageView)
            }
        }
    }

    fun updateHeight() {
        // The header fits the title text plus bottom padding and 8dp, but is never smaller than
        // the header dimension. With dimension 300, collapsed 100, text 250, padding 20 and 8dp =
        // 16, the result is max(200, 286) + 100 = 386.
        val newHeight = max(getDimenPixelSize(R.dimen.pairing_help_header_height) - collapsedHeight, headerText.height + bottomPadding + (8 * activity.resources.displayMetrics.density).toInt()) + collapsedHeight
        if (newHeight != currentHeight) {
            currentHeight = newHeight
            val footerParams = contentFooter.layoutParams
            if (footerParams.height != newHeight) {
                footerParams.height = newHeight
                contentFooter.layoutParams = footerParams
            }
        }

        // Runs even when the height did not change, so the spacer and header transforms always
        // match the current scroll.
        updateScrollLayout()
    }

    fun getDimenPixelSize(id: Int): Int = activity.resources.getDimensionPixelSize(id)

    companion object {
        val STEP_TEXT_IDS = intArrayOf(R.string.pairing_help_instructions_developer_toggle, R.string.pairing_help_instructions_wireless_debugging, R.string.pairing_help_instructions_tap_to_pair, R.string.pairing_help_instructions_enter_code)
    }
}
