/*
 * When invoked, moves the setup activity to the step chosen at construction: 0 is Intro, 1 is
 * UsbDebug, any other index is Setup.
 */
package pairing.setup

import moe.shizuku.manager.wireless_adb.component.AdbParingSetupActivity

class SetStepAction(
    private val activity: AdbParingSetupActivity,
    private val step: Int
) : () -> Any? {

    override fun invoke(): Any? {
        when (step) {
            0 -> activity.setStep(PairingStep.Intro)
            1 -> activity.setStep(PairingStep.UsbDebug)
            else -> activity.setStep(PairingStep.Setup)
        }
        return Unit
    }
}
