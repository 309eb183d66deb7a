/*
 * When the video dialog is dismissed, releases the player if surfaceReady was false, then clears
 * owner.videoDialog.
 */
package pairing.ui

import android.app.Dialog
import android.content.DialogInterface
import moe.shizuku.manager.wireless_adb.view.RawVideoPlayerView

class VideoDialogDismissListener(
    private val video: RawVideoPlayerView,
    private val owner: AnimatedView,
    private val dialog: Dialog
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialogInterface: DialogInterface?) {
        if (!video.surfaceReady) {
            video.surfaceReady = true
            video.prepared = false
            video.surface?.release()
            video.surface = null
            video.mediaPlayer.release()
        }
        // The identity check stops a late dismissal of an older dialog from clearing a newer one
        // that PairingClickHandler has already stored.
        if (owner.videoDialog === dialog) {
            owner.videoDialog = null
        }
    }
}
