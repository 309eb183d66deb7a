/*
 * Builds the three-step intro pager for wireless ADB pairing setup and reacts to its navigation.
 * The init block inflates one page and one indicator dot per step, sends page changes to
 * ActionLambda(this, 0) and button clicks to PairingClickHandler, and reads the persisted intro
 * flag. Two pending flags carry state across leaving the screen: developerCheckPending makes the
 * next onResume check whether developer options are on, and dialogPending makes it show the
 * wireless debugging hint. The two dialogs are owned here and dismissed in onDestroy.
 */
package pairing.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.screen.ScreenController
import app.status.AdbStatus
import moe.shizuku.manager.wireless_adb.component.AdbPairingService
import moe.shizuku.manager.wireless_adb.component.AdbParingSetupActivity
import moe.shizuku.manager.wireless_adb.view.StepPagerView

class AnimatedView(
    val activity: AdbParingSetupActivity,
    container: ViewGroup
) : ScreenController(
    LayoutInflater.from(container.context).inflate(R.layout.step_pager_controller, container, false),
    1
) {
    val pager: StepPagerView = containerView.findViewById(R.id.step_pager)
    val dotsContainer: LinearLayout = containerView.findViewById(R.id.step_dots)
    val statusIcon: ImageView = containerView.findViewById(R.id.next_status_icon)
    /**
     * Only one alert dialog is kept, and each new one dismisses the previous one before replacing
     * it.
     */
    var alertDialog: AlertDialog? = null
    var dialog: Dialog? = null
    var developerCheckPending = false
    var dialogPending = false
    /**
     * Persisted as intro_steps_seen in wireless_adb_pref. It is read in init and set to true by
     * ActionLambda once the last page is shown.
     */
    var introStepsSeen: Boolean
    val preferences: SharedPreferences =
        activity.getSharedPreferences("wireless_adb_pref", 0)

    init {
        introStepsSeen = preferences.getBoolean("intro_steps_seen", false)
        // Each pair holds a page title string and the value passed to setImageResource for that
        // page. The list size also supplies the total in each dot's description.
        val stepData = listOf(
            R.string.step_pager_develop to 2131558418,
            R.string.step_pager_pairing to 2131558419,
            R.string.step_pager_apply to 2131558420
        )

        val inflater = LayoutInflater.from(activity)
        for (entry in stepData) {
            val titleRes = entry.first
            val iconRes = entry.second
            val page = inflater.inflate(R.layout.step_pager_page, pager, false)
            val title = page.findViewById<TextView>(R.id.step_pager_page_title)
            title.setText(titleRes)

            val icon = page.findViewById<ImageView>(R.id.step_pager_page_icon)
            icon.setImageResource(iconRes)

            page.setOnClickListener(PairingClickHandler(this, 0))
            // Width falls back to 1 because the pager's width is 0 before it has been laid out.
            pager.pageContainer.addView(
                page,
                LinearLayout.LayoutParams(
                    if (pager.width > 0) pager.width else 1,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )

            // One clickable indicator dot per page
            val dotIndex = dotsContainer.childCount
            val density = activity.resources.displayMetrics.density
            val dot = View(activity)
            val dotFrame = FrameLayout(activity)
            // The 32dp frame is the touch target, and the visible dot inside it is 8dp. At density
            // 2.0 the frame is 64px and the dot is 16px.
            val frameSize = (32.0f * density).toInt()
            dotFrame.layoutParams = LinearLayout.LayoutParams(frameSize, frameSize)
            dotFrame.isClickable = true
            dotFrame.contentDescription =
                activity.getString(R.string.step_pager_dot_description, dotIndex + 1, stepData.size)
            dotFrame.setOnClickListener(PageDotClickListener(this, dotIndex))
            val dotSize = (density * 8.0f).toInt()
            dotFrame.addView(dot, FrameLayout.LayoutParams(dotSize, dotSize, Gravity.CENTER))
            dotsContainer.addView(dotFrame)
        }
        pager.onPageChanged = ActionLambda(this, 0)

        // Highlights the first dot before any page change callback arrives.
        updatePageIndicator(0)
        containerView.findViewById<View>(R.id.pager_next)
            .setOnClickListener(PairingClickHandler(this, 1))
        updateIntroState()
        containerView.findViewById<View>(R.id.next_status_button)
            .setOnClickListener(PairingClickHandler(this, 2))
    }

    override fun onDestroy() {
        alertDialog?.dismiss()
        alertDialog = null

        dialog?.dismiss()
        dialog = null
    }

    /**
     * Only dialog is dismissed on pause, and alertDialog is left showing.
     */
    override fun onPause() {
        dialog?.dismiss()
    }

    override fun onResume() {
        // The flag is cleared first so the check runs once per request, and the return skips the
        // hint dialog on this resume.
        if (developerCheckPending) {
            developerCheckPending = false
            // From SDK 37 on, the setting is not read and the status is UNKNOWN, which is not OFF,
            // so the flow goes straight to developer settings. Below that, 1 means ON and any
            // other value, including a missing setting (default 0), means OFF.
            val status = if (Build.VERSION.SDK_INT >= 37) {
                AdbStatus.UNKNOWN
            } else {
                when (Settings.Global.getInt(
                    activity.contentResolver,
                    "development_settings_enabled",
                    0
                )) {
                    1 -> AdbStatus.ON
                    else -> AdbStatus.OFF
                }
            }

            if (status == AdbStatus.OFF) {
                showEnableDialog()
            } else {
                openDeveloperSettings()
            }
            return
        }

        // Set by openDeveloperSettings, so this hint shows on the first resume after the settings
        // screen was opened.
        if (dialogPending) {
            dialogPending = false
            alertDialog?.dismiss()
            alertDialog = AlertDialog.Builder(activity)
                .setTitle(R.string.intro_enable_wireless_debugging)
                .setMessage(
                    Html.fromHtml(activity.getString(R.string.intro_wireless_debugging_msg), 0)
                )
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /**
     * Gives the dot at index the active drawable and a 20dp width, and every other dot the
     * inactive drawable at 8dp. Each dot is child 0 of its frame, and an out-of-range index leaves
     * all dots inactive.
     */
    fun updatePageIndicator(index: Int) {
        val density = activity.resources.displayMetrics.density
        for (i in 0 until dotsContainer.childCount) {
            val dot =
                (dotsContainer.getChildAt(i) as FrameLayout)
                    .getChildAt(0)
            val isSelected = i == index
            dot.setBackgroundResource(
                if (isSelected) R.drawable.page_indicator_dot_active else R.drawable.page_indicator_dot_inactive
            )
            val layoutParams = dot.layoutParams
            layoutParams.width = ((if (isSelected) 20.0f else 8.0f) * density).toInt()
            dot.layoutParams = layoutParams
        }
    }

    /**
     * Starts AdbPairingService in the foreground with action start, then opens developer settings
     * with the fragment args key pointing at toggle_adb_wireless.
     */
    fun openDeveloperSettings() {
        dialogPending = true
        val activity = activity
        val intent = Intent(activity, AdbPairingService::class.java).setAction("start")
        activity.startForegroundService(intent)
        activity.startActivity(
            Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
                .putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
        )
    }

    /**
     * The positive button, the negative button and cancelling go to DialogButtonListener ids 0 and
     * 1 and to DialogCancelListener.
     */
    fun showEnableDialog() {
        alertDialog?.dismiss()
        alertDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.intro_adb_debugging_prompt_title)
            .setMessage(R.string.intro_adb_debugging_prompt_msg)
            .setPositiveButton(
                R.string.intro_adb_debugging_prompt_dev_settings, DialogButtonListener(this, 0)
            )
            .setNegativeButton(android.R.string.cancel, DialogButtonListener(this, 1))
            .setOnCancelListener(DialogCancelListener(this))
            .show()
    }

    /**
     * Before the intro has been seen, the button shows an arrow and the developer settings title.
     * Afterwards it shows a warning icon and the other label.
     */
    fun updateIntroState() {
        statusIcon.setImageResource(
            if (introStepsSeen) R.drawable.ic_warning else R.drawable.ic_arrow_forward_colored
        )
        containerView.findViewById<TextView>(R.id.next_status_label)
            .setText(if (introStepsSeen) 2131689781 else R.string.intro_adb_developer_settings_title)
    }

}
