package pairing.setup

import android.util.Log
import androidx.fragment.app.FragmentManager
import app.task.DispatchTask
import moe.shizuku.manager.wireless_adb.component.AdbParingSetupActivity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Only mode 1 does any work on back cancel; mode 0 owners are stored but ignored here.
 */
class PredictiveBackHandler(var predictiveEnabled: Boolean) {

    // activity in mode 0, fragment manager in mode 1
    var owner: Any? = null
    var mode: Int = 0

    var callback: kotlin.jvm.internal.h_2? = null

    val listeners = CopyOnWriteArrayList<Any>()

    constructor(handler: AdbParingSetupActivity) : this(true) {
        mode = 0
        owner = handler
    }

    constructor(fragmentManager: FragmentManager) : this(false) {
        mode = 1
        owner = fragmentManager
    }

    fun reset() {
    }

    fun onBackCancelled() {
        when (mode) {
            1 -> {
                // Level 3 is Log.DEBUG, so both messages appear only when debug logging is enabled
                // for the "FragmentManager" tag.
                val loggable = Log.isLoggable("FragmentManager", 3)
                val fragmentManager = owner as FragmentManager
                if (loggable) {
                    Log.d(
                        "FragmentManager",
                        "handleOnBackCancelled. PREDICTIVE_BACK = true fragment manager $fragmentManager"
                    )
                }
                if (Log.isLoggable("FragmentManager", 3)) {
                    Log.d(
                        "FragmentManager",
                        "cancelBackStackTransition for transition " + fragmentManager.h
                    )
                }
                // The pending transition is read once; when it is null there is nothing to cancel
                // and the manager is left untouched.
                val transition = fragmentManager.h
                if (transition != null) {
                    // The flag is cleared before the task is queued and the transition is
                    // finished, so no later step sees it still set.
                    transition.r = false
                    transition.d()
                    val current = fragmentManager.h
                    val task = DispatchTask(fragmentManager, 8)
                    // The task list is created lazily, so it may be null until the first task is
                    // added.
                    if (current.p == null) {
                        current.p = ArrayList()
                    }
                    current.p.add(task)
                    fragmentManager.h.e(false, true)
                    // The i flag stays true only while the pending work is run, and is reset
                    // before the transition is dropped.
                    fragmentManager.i = true
                    fragmentManager.z(true)
                    fragmentManager.D()
                    fragmentManager.i = false
                    // Clearing h last means a repeated cancel finds null and does nothing.
                    fragmentManager.h = null
                }
            }
            else -> {}
        }
    }
}
