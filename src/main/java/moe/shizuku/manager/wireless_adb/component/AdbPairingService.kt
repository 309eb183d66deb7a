package moe.shizuku.manager.wireless_adb.component

/**
 * Log tag for the pairing service.
 */
private const val TAG = "AdbPairingSvc"
