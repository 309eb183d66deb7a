package pairing.setup

import androidx.activity.OnBackPressedCallback
import moe.shizuku.manager.wireless_adb.component.AdbParingSetupActivity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The setup activity's back callback (mode 0): a step page goes back to the checklist, the checklist
 * closes the activity. Mode 1 was AndroidX FragmentManager's own callback, decompiled into this class
 * and dropped as library residue.
 */
class PredictiveBackHandler(var predictiveEnabled: Boolean) : OnBackPressedCallback(predictiveEnabled) {

    // activity in mode 0, fragment manager in mode 1
    var owner: Any? = null
    var mode: Int = 0

    var callback: (() -> Unit)? = null

    val listeners = CopyOnWriteArrayList<Any>()

    constructor(handler: AdbParingSetupActivity) : this(true) {
        mode = 0
        owner = handler
    }

    fun reset() {
    }

    override fun handleOnBackPressed() {
        val activity = owner as AdbParingSetupActivity
        if (activity.screenState != PairingStep.Setup) activity.setStep(PairingStep.Setup) else activity.finish()
    }

    fun onBackCancelled() {
        when (mode) {
            else -> {}
        }
    }
}
