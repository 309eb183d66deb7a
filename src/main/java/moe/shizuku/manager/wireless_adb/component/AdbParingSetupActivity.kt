package moe.shizuku.manager.wireless_adb.component

import A.q_2
import util.HttpClient
import app.task.ActionReceiver
import app.task.BindingTask
import screen.ScreenController
import pairing.setup.PredictiveBackHandler
import pairing.setup.ScreenState
import pairing.setup.SetStepAction
import pairing.ui.AnimatedView
import pairing.ui.EventListener
import pairing.ui.PairingStatusHolder
import bridge.ActivityLauncher
import b.j_2
import com.mirotra.andfiles.helper.AndDriveHelperApplication
import t.b_2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle

class AdbParingSetupActivity : j_2() {

    lateinit var container: FrameLayout
    var currentScreen: ScreenController? = null
    var screenState: ScreenState = ScreenState.Setup
    var pageBottomInset: Int = 0
    val agentReadyReceiver = ActionReceiver(this, 1)
    var insets = b_2.e

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appBridge = application as ActivityLauncher
        // Fails fast when the application's helper is missing
        (appBridge as AndDriveHelperApplication).helper.javaClass
        // Exported, but only senders holding android.permission.DUMP can deliver the broadcast. It
        // must stay paired with the unregisterReceiver in onDestroy.
        registerReceiver(agentReadyReceiver, IntentFilter("com.mirotra.andfiles.helper.action.AGENT_READY"), "android.permission.DUMP", null, Context.RECEIVER_EXPORTED)
        HttpClient.configure(window)
        setContentView(R.layout.paring_setup_activity)
        pageBottomInset = resources.getDimensionPixelSize(R.dimen.fab_padding_safe)
        container = findViewById(R.id.screen_container)
        q_2.f(container, BindingTask(this, 10))
        k().a(this, PredictiveBackHandler(this))
        // The name was written by onSaveInstanceState from screenState. valueOf throws if the
        // saved name matches no ScreenState.
        val restored = savedInstanceState?.getString("screen")
            ?.let { ScreenState.valueOf(it) }
        showScreen(restored ?: ScreenState.Setup)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(agentReadyReceiver)
        currentScreen?.destroy()
    }

    override fun onPause() {
        super.onPause()
        currentScreen?.pause()
    }

    override fun onResume() {
        super.onResume()
        q.j_2(this).a.cancel(null, R.id.notification_pairing)
        // Any pairing service still running is told to stop whenever the activity returns. A
        // failure to start it is only logged and does not stop the resume.
        try {
            startService(Intent(this, AdbPairingService::class.java).setAction("stop"))
        } catch (e: Exception) {
            Log.w("AdbParingSetup", "stop pairing service failed", e)
        }
        currentScreen?.resume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("screen", screenState.name)
    }

    fun applyInsets() {
        // Does nothing until a screen exists.
        val view = currentScreen?.view as View? ?: return
        view.findViewById<View>(R.id.title_area)?.setPadding(0, insets.b, 0, 0)
        view.findViewById<View>(R.id.text_step_title)?.setPadding(0, insets.b, 0, 0)
        view.findViewById<View>(R.id.button_area).let {
            // The bottom padding is the fixed FAB padding plus insets.d. For example, 48 + 24
            // gives 72 px.
            it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, pageBottomInset + insets.d)
        }
    }

    fun showScreen(state: ScreenState) {
        // The previous controller is destroyed before its view is detached, so only one screen is
        // ever live.
        currentScreen?.destroy()
        container.removeAllViews()
        val screen: ScreenController = when (state) {
            ScreenState.Setup -> PairingStatusHolder(
                this, container,
                SetStepAction(this, 0),
                SetStepAction(this, 1),
            )

            ScreenState.Guide -> AnimatedView(this, container)
            ScreenState.WAITING_SELF_SIGNATURE -> EventListener(
                this,
                container,
                SetStepAction(this, 2),
            )
        }
        // Recorded before the view is added, so a later save restores this screen.
        screenState = state
        currentScreen = screen
        container.addView(screen.view as View)
        applyInsets()
        // During onCreate the lifecycle is below STARTED, so onResume resumes the screen later
        // instead. This check keeps a screen from being resumed twice.
        if (lifecycle.currentState >= Lifecycle.State.STARTED) screen.resume()
    }

    companion object {
        const val DEFAULT_STEP = 0
    }
}
