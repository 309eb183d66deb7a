/*
 * Handles clicks on the pairing intro views by kind: 0 animates the settings icon, 1 opens a
 * full-screen video dialog, and any other kind either advances the pager or, on the last page,
 * sends the user toward developer options. The open video dialog is tracked in owner.videoDialog,
 * which this handler replaces and VideoDialogDismissListener clears.
 */
package pairing.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import adb.AdbStatus
import app.task.DispatchTask
import moe.shizuku.manager.wireless_adb.view.RawVideoPlayerView

class PairingClickHandler(
    private val owner: AnimatedView,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            // rotate the settings icon
            0 -> {
                // Scales the icon to 1.2 and rotates it to -45 degrees over 200 ms, then runs
                // DispatchTask(owner, 4) when the animation ends.
                owner.settingsIcon.animate().scaleX(1.2f).scaleY(1.2f).rotation(-45.0f).setDuration(200L)
                    .withEndAction(DispatchTask(owner, 4)).start()
            }
            // video instructions dialog
            1 -> {
                // Any video dialog that is already open is dismissed first, so this handler never
                // stacks two of them.
                owner.videoDialog?.dismiss()
                val activity = owner.activity
                val content = LayoutInflater.from(activity).inflate(2131492903, null)
                val video = content.findViewById<RawVideoPlayerView>(2131296583)
                video.widthScale = 0.8f
                video.heightScale = 0.8f
                video.requestLayout()
                video.setVideoResource(2131623942)
                // An unprepared player only gets playWhenReady set; a prepared one starts at once
                // and hides its play button, matching ClickDispatcher kind 2.
                if (!video.prepared) {
                    video.playWhenReady = true
                } else {
                    video.mediaPlayer.start()
                    video.playButton.visibility = View.GONE
                }
                val dialog = Dialog(activity, 2131755287)
                dialog.setContentView(content)
                // -1 is MATCH_PARENT for both width and height, so the dialog fills the window.
                dialog.window?.setLayout(-1, -1)
                content.findViewById<View>(2131296581).setOnClickListener(DismissClickListener(dialog, 0))
                content.setOnClickListener(DismissClickListener(dialog, 1))
                dialog.setOnDismissListener(VideoDialogDismissListener(video, owner, dialog))
                owner.videoDialog = dialog
                dialog.show()
            }
            // pager advance / developer options
            else -> {
                // Before the last page, the button only scrolls one page forward.
                if (!owner.onLastPage) {
                    val pager = owner.pager
                    pager.scrollToPage(pager.currentPage + 1)
                } else {
                    val activity: Context = owner.activity
                    // Unlike the status screen, this reads development_settings_enabled; API level
                    // 37 and above always gives UNKNOWN.
                    val adbStatus = if (Build.VERSION.SDK_INT >= 37) {
                        AdbStatus.UNKNOWN
                    } else if (Settings.Global.getInt(activity.contentResolver, "development_settings_enabled", 0) == 1) {
                        AdbStatus.ON
                    } else {
                        AdbStatus.OFF
                    }
                    // dispatch on the declaration order of AdbStatus
                    when (adbStatus.ordinal) {
                        0 -> owner.launchDeveloperOptions()
                        1 -> owner.showEnableDevHint()
                        else -> {
                            // For any other ordinal, developer options are launched only if some
                            // activity resolves the development settings intent; otherwise the
                            // hint is shown.
                            val developerIntent = Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
                            if (developerIntent.resolveActivity(activity.packageManager) != null) {
                                owner.launchDeveloperOptions()
                            } else {
                                owner.showEnableDevHint()
                            }
                        }
                    }
                }
            }
        }
    }
}
