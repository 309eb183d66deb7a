package pairing.setup

/** The setup activity's steps: the checklist, enabling wireless debugging, and USB-debugging help. */
enum class PairingStep {
    Setup,
    Intro,
    UsbDebug,
}
