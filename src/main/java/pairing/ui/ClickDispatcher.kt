/*
 * Routes a view click by kind to an untyped target, which must be the type that kind casts to, or
 * the click throws ClassCastException. Kind 0 runs a status row's provider, 1 runs the status
 * screen's intro step, 2 toggles video playback, 3 runs a Runnable, and every other kind tries to
 * switch away from the mirror keyboard.
 */
package pairing.ui

import android.util.Log
import android.view.View
import app.mirror.ImeReconciler
import com.mirotra.andfiles.helper.MirrorInputMethodService
import moe.shizuku.manager.wireless_adb.view.RawVideoPlayerView

class ClickDispatcher(
    private val target: Any,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            // status item row
            0 -> (target as StatusItemData).onClick.invoke()
            // continue button of the status screen
            1 -> (target as PairingStatusHolder).introStep.invoke()
            // toggle video playback
            2 -> {
                val player = target as RawVideoPlayerView
                // Clicks before the player is prepared are ignored; after that, the play button is
                // visible exactly while playback is paused.
                if (player.prepared) {
                    val mediaPlayer = player.mediaPlayer
                    val playing = mediaPlayer.isPlaying
                    val playButton = player.playButton
                    if (playing) {
                        mediaPlayer.pause()
                        playButton.visibility = View.VISIBLE
                    } else {
                        mediaPlayer.start()
                        playButton.visibility = View.GONE
                    }
                }
            }
            3 -> (target as Runnable).run()
            // switch away from the mirror keyboard
            else -> {
                val service = target as MirrorInputMethodService
                val userId = MirrorInputMethodService.currentUserId()
                val broadcasted = service.broadcastToSessions(12, ImeReconciler(userId, 4))
                service.keyboardShown = true
                // When the broadcast returns zero or less, a direct switch to the next input
                // method is tried. A true result returns with keyboardShown still true, while a
                // false result or a logged exception resets it to false.
                if (broadcasted <= 0) {
                    try {
                        if (service.switchToNextInputMethod(false)) {
                            return
                        }
                    } catch (t: Throwable) {
                        Log.w(
                            "AndDriveMirrorIme",
                            "Failed to switch to next input method directly: ${t.message}"
                        )
                    }
                    service.keyboardShown = false
                }
            }
        }
    }
}
