/*
 * Walks the user through wireless-debugging pairing setup by showing one SetupScreen at a time
 * inside a FrameLayout. setStep tears down the current screen, builds the one for the given
 * PairingStep, pads it and resumes it if the activity is already started. screenState is saved on
 * recreation and restored in onCreate. A window-insets listener stores system-bar and cutout
 * insets, applies left and right to the container, and applyInsets gives top and bottom to the
 * current screen after each inset change and screen swap.
 */
package moe.shizuku.manager.wireless_adb.component

import util.HttpClient
import component.AppComponent
import pairing.setup.PredictiveBackHandler
import pairing.setup.PairingStep
import pairing.setup.SetStepAction
import moe.shizuku.manager.wireless_adb.R
import moe.shizuku.manager.wireless_adb.component.ui.SetupScreen
import moe.shizuku.manager.wireless_adb.component.ui.WirelessDebugStepScreen
import moe.shizuku.manager.wireless_adb.component.ui.WirelessDebuggingIntroPage
import moe.shizuku.manager.wireless_adb.component.ui.WirelessDebuggingUsbDebuggingPage
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.mirotra.andfiles.helper.AndDriveHelperApplication
import app.task.ActionReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle

class AdbParingSetupActivity : ComponentActivity() {

    lateinit var container: FrameLayout
    /**
     * Null until the first setStep, so the lifecycle forwards below use ?. and do nothing before
     * then.
     */
    var currentScreen: SetupScreen? = null
    /**
     * Written only by setStep and saved by onSaveInstanceState.
     */
    var screenState: PairingStep = PairingStep.Setup
    var pageBottomInset: Int = 0
    val agentReadyReceiver = ActionReceiver(this, 1)
    /**
     * Starts as NONE, so applyInsets pads with zeros until the listener first runs.
     */
    var insets: Insets = Insets.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appBridge = application as AppComponent
        // Fails fast when the application's helper is missing
        (appBridge as AndDriveHelperApplication).helper.javaClass
        // Paired with unregisterReceiver in onDestroy; only senders holding the DUMP permission
        // can deliver this broadcast.
        registerReceiver(agentReadyReceiver, IntentFilter("com.mirotra.andfiles.helper.action.AGENT_READY"), "android.permission.DUMP", null, Context.RECEIVER_EXPORTED)
        HttpClient.configure(window)
        setContentView(R.layout.paring_setup_activity)
        pageBottomInset = resources.getDimensionPixelSize(R.dimen.fab_padding_safe)
        // Must be assigned before setStep below, which clears and fills this container.
        container = findViewById(R.id.screen_container)
        // BindingTask(this, 10) is not in this build: its insets listener, inlined. Only the left
        // and right insets become padding; top and bottom go to the screen through applyInsets.
        ViewCompat.setOnApplyWindowInsetsListener(container) { view, windowInsets ->
            insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            view.setPadding(insets.left, 0, insets.right, 0)
            applyInsets()
            windowInsets
        }
        onBackPressedDispatcher.addCallback(this, PredictiveBackHandler(this))
        // The name was written by onSaveInstanceState from screenState. valueOf throws if the
        // saved name matches no PairingStep.
        val restored = savedInstanceState?.getString("screen")
            ?.let { PairingStep.valueOf(it) }
        // Called while the lifecycle is below STARTED, so the screen is not resumed here; onResume
        // does it through currentScreen.
        setStep(restored ?: PairingStep.Setup)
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
        NotificationManagerCompat.from(this).cancel(R.id.notification_pairing)
        try {
            // A failure here is logged and ignored, so the current screen is still resumed.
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
        // With no screen shown there is nothing to pad; the stored insets are applied later by
        // setStep.
        val view = currentScreen?.view as View? ?: return
        // Either title view may be absent from a screen's layout; ?. skips the missing one.
        view.findViewById<View>(R.id.title_area)?.setPadding(0, insets.top, 0, 0)
        view.findViewById<View>(R.id.text_step_title)?.setPadding(0, insets.top, 0, 0)
        view.findViewById<View>(R.id.button_area).let {
            // The bottom padding is the fixed FAB padding plus insets.bottom. For example, 48 + 24
            // gives 72 px.
            it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, pageBottomInset + insets.bottom)
        }
    }

    fun setStep(state: PairingStep) {
        // The old screen is destroyed and its views removed first, so the container holds only one
        // screen.
        currentScreen?.destroy()
        container.removeAllViews()
        // The when covers all three steps; Setup gets two step callbacks, UsbDebug one, Intro
        // none.
        val screen: SetupScreen = when (state) {
            PairingStep.Setup -> WirelessDebugStepScreen(
                this, container,
                { SetStepAction(this, 0).invoke() },
                { SetStepAction(this, 1).invoke() },
            )

            PairingStep.Intro -> WirelessDebuggingIntroPage(this, container)
            PairingStep.UsbDebug -> WirelessDebuggingUsbDebuggingPage(
                this,
                container,
                { SetStepAction(this, 2).invoke() },
            )
        }
        // Assigned before applyInsets, which reads currentScreen to find the views to pad.
        screenState = state
        currentScreen = screen
        container.addView(screen.view)
        applyInsets()
        // For example, from a button click while RESUMED the new screen resumes at once; from
        // onCreate the state is CREATED, so this is skipped.
        if (lifecycle.currentState >= Lifecycle.State.STARTED) screen.resume()
    }

    companion object {
        const val DEFAULT_STEP = 0
    }
}
