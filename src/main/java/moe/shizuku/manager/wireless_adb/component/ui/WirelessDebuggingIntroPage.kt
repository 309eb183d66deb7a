/*
 * Builds a setup page that shows three illustrated steps, a collapsible tutorial video and a
 * primary button that leads toward pairing. When the button is tapped, the page checks whether
 * developer options are enabled. If they are, it starts the pairing step. If not, it shows a
 * dialog that sends the user to the device info settings screen. Two flags record where the user
 * was sent, and onResume reads them when the user comes back. It then re-checks developer options,
 * or offers the video after pairing. The dialog and video player are held in fields so onDestroy
 * can dismiss and release them.
 */
package moe.shizuku.manager.wireless_adb.component.ui

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import moe.shizuku.manager.wireless_adb.R
import moe.shizuku.manager.wireless_adb.util.WirelessDebugUtils
import moe.shizuku.manager.wireless_adb.view.RawVideoPlayerView

/**
 * The layout is inflated without attaching it to the container and is handed to SetupScreen; the
 * fields below find their children in it through view.
 */
@Suppress("DEPRECATION")
class WirelessDebuggingIntroPage(
    private val activity: Activity,
    container: ViewGroup,
) : SetupScreen(
    LayoutInflater.from(container.context)
        .inflate(R.layout.screen_wireless_debugging_intro, container, false)
) {

    private val scroll: ScrollView = view.findViewById(R.id.screen_scroll)
    private val videoToggleText: TextView = view.findViewById(R.id.video_toggle_text)
    private val videoToggleChevron: ImageView = view.findViewById(R.id.video_toggle_chevron)
    private val videoPlayer: RawVideoPlayerView = view.findViewById(R.id.video_player)
    private val buttonIcon: ImageView = view.findViewById(R.id.primary_button_icon)

    /**
     * Each show method dismisses the previous dialog before storing the new one, so this field
     * tracks at most one open dialog.
     */
    private var dialog: AlertDialog? = null
    /**
     * This is set only by the Go button of the developer options dialog. It is cleared by cancel,
     * by back or outside dismissal, or when onResume finds developer options enabled.
     */
    private var awaitingDeveloperOptions = false
    /**
     * This is set just before the pairing step is launched, and onResume consumes it once to show
     * the help dialog.
     */
    private var pairingFlowLaunched = false
    private var playerExpanded = false
    /**
     * This keeps the video resource to a single load, on the first expand.
     */
    private var playerPrepared = false

    init {
        bindSteps()

        videoToggleText.setText(R.string.wireless_debugging_view_video_tutorial_expand)

        view.findViewById<View>(R.id.video_toggle).setOnClickListener {
            setPlayerExpanded(!playerExpanded)
        }

        buttonIcon.setImageResource(R.drawable.outline_rocket_launch_24)
        view.findViewById<TextView>(R.id.primary_button_text)
            .setText(R.string.wireless_debugging_go_to_settings)
        view.findViewById<View>(R.id.primary_button).setOnClickListener {
            if (WirelessDebugUtils.isDeveloperOptionsEnabled(activity)) {
                continueToPairing()
            } else {
                showDeveloperOptionsDialog()
            }
        }

        // A tap on the scroll view itself scales and tilts the primary button's icon.
        scroll.setOnClickListener { nudgeButton() }
    }

    override fun onResume() {
        // The developer options check wins, so a pending pairing return is handled only on a
        // resume where that wait is not pending.
        when {
            awaitingDeveloperOptions -> {
                if (!WirelessDebugUtils.isDeveloperOptionsEnabled(activity)) {
                    // If the user came back without enabling developer options, the dialog
                    // reappears and the flag stays true until they choose again.
                    showDeveloperOptionsDialog()
                } else {
                    awaitingDeveloperOptions = false
                    // continueToPairing sets pairingFlowLaunched, so the resume after the pairing
                    // step shows the help dialog.
                    continueToPairing()
                }
            }
            pairingFlowLaunched -> {
                // The flag is cleared first so the help dialog appears once per pairing launch.
                pairingFlowLaunched = false
                showPairingHelpDialog()
            }
        }
    }

    override fun onDestroy() {
        // A dialog left showing after its activity is destroyed would leak its window.
        dialog?.dismiss()
        dialog = null
        videoPlayer.release()
    }

    private fun continueToPairing() {
        pairingFlowLaunched = true
        WirelessDebugUtils.launchAdbParingStep(activity)
    }

    private fun showDeveloperOptionsDialog() {
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.wireless_debugging_developer_options_dialog_title)
            .setMessage(R.string.wireless_debugging_developer_options_dialog_message)
            .setPositiveButton(R.string.wireless_debugging_developer_options_dialog_btn_go) { _, _ ->
                awaitingDeveloperOptions = true
                // The flag is set before the activity starts so it is already true when this page
                // resumes.
                activity.startActivity(WirelessDebugUtils.getDeviceInfoSettingsIntent())
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                awaitingDeveloperOptions = false
            }
            .setOnCancelListener { awaitingDeveloperOptions = false }
            .show()
    }

    private fun showPairingHelpDialog() {
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.wireless_debugging_onresume_dialog_title)
            .setMessage(R.string.wireless_debugging_onresume_dialog_message)
            .setPositiveButton(R.string.wireless_debugging_onresume_dialog_btn_see_video) { _, _ ->
                setPlayerExpanded(true)
                // The delay of PLAYER_EXPAND_SCROLL_DELAY_MS (400 ms) lets the now-visible player
                // be laid out before fullScroll jumps to the bottom.
                scroll.postDelayed({ scroll.fullScroll(View.FOCUS_DOWN) }, PLAYER_EXPAND_SCROLL_DELAY_MS)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun bindSteps() {
        // Each pair is the text and picture of one step; list order is display order.
        val steps = listOf(
            R.string.wireless_debugging_step_1 to R.mipmap.wireless_debugging_1,
            R.string.wireless_debugging_step_2 to R.mipmap.wireless_debugging_2,
            R.string.wireless_debugging_step_3 to R.mipmap.wireless_debugging_3,
        )
        val stepContainer: LinearLayout = view.findViewById(R.id.step_container)
        val inflater = LayoutInflater.from(activity)
        for ((textResId, imageResId) in steps) {
            val item = inflater.inflate(R.layout.item_wireless_debugging_step, stepContainer, false)
            item.findViewById<TextView>(R.id.step_text).setText(textResId)
            item.findViewById<ImageView>(R.id.step_image).apply {
                setImageResource(imageResId)
                // The picture is clipped to the view's outline, such as the shape of its
                // background.
                clipToOutline = true
            }
            stepContainer.addView(item)
        }
    }

    private fun setPlayerExpanded(expanded: Boolean) {
        playerExpanded = expanded
        // On the first expand the flag flips and the video resource is set; later expands reuse
        // it.
        if (expanded && !playerPrepared) {
            playerPrepared = true
            videoPlayer.setVideoResource(R.raw.wireless_adb_tutorial)
        }
        if (!expanded) {
             videoPlayer.pauseAndReset()
        }
        videoPlayer.visibility = if (expanded) View.VISIBLE else View.GONE
        videoToggleText.setText(
            if (expanded) R.string.wireless_debugging_view_video_tutorial_close
            else R.string.wireless_debugging_view_video_tutorial_expand
        )
        // Rotation targets are absolute (-180° open, 0° closed over 300 ms), so quick repeated
        // taps still settle at the right angle.
        videoToggleChevron.animate()
            .rotation(if (expanded) -180f else 0f)
            .setDuration(300)
            .start()
    }

    private fun nudgeButton() {
        // The icon grows to 1.2× and tilts -45° over 200 ms, then the end action restores it over
        // another 200 ms, 400 ms in total.
        buttonIcon.animate()
            .scaleX(1.2f).scaleY(1.2f).rotation(-45f)
            .setDuration(200)
            .withEndAction {
                buttonIcon.animate().scaleX(1f).scaleY(1f).rotation(0f).setDuration(200).start()
            }
            .start()
    }

    private companion object {
        /**
         * This is the delay used by the help dialog's video button before scrolling.
         */
        const val PLAYER_EXPAND_SCROLL_DELAY_MS = 400L
    }
}
