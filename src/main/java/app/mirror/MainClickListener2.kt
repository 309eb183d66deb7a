package app.mirror

import common.DeviceIdentity
import app.callbacks.CallbackAdapter
import app.task.TaskRunner
import signin.SignInOption

import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.gms.tasks.TaskExecutors

import android.content.Context
import android.os.CancellationSignal
import android.view.View

import com.mirotra.andfiles.helper.DraveTixMainActivity

import java.util.ArrayList

internal class MainClickListener2(private val activity: DraveTixMainActivity, private val anchor: View, private val payload: Any, private val mode: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (this.mode) {
            0 -> {
                val context: Context = this.activity
                val runner = TaskRunner(context, this.anchor, this.payload as Array<DeviceIdentity>, 10)
                val serverClientId = context.getString(2131689737)
                // An empty client ID is rejected before any request is built.
                if (serverClientId.length <= 0) {
                    throw IllegalArgumentException("serverClientId should not be empty")
                }
                val option = SignInOption(serverClientId)
                val options = ArrayList<SignInOption>()
                options.add(option)
                // The request carries exactly one sign-in option.
                val request = GetCredentialRequest(options.toList())
                val signal = CancellationSignal()
                val executor = TaskExecutors.MAIN_THREAD
                val callback = CallbackAdapter(1, context, runner)
                // Credential Manager's getCredentialAsync (R8 had inlined its provider lookup):
                // with no provider the error goes to the same callback instead of being thrown.
                // Results arrive asynchronously on the main-thread executor through the callback.
                CredentialManager.create(context).getCredentialAsync(context, request, signal, executor, callback)
            }
            else -> {
                /* The session list's client menu, not in this build (ClientMenuClickListener and
                   the session list belong to a richer version of the screen):
                val peer = this.activity
                // In this mode the anchor must be an ImageView and the payload an AccountEntry.
                val relation = PopupMenu(peer, this.anchor as ImageView)
                relation.menu.add(2131689631).setOnMenuItemClickListener(ClientMenuClickListener(peer, this.payload as AccountEntry))
                relation.show()
                */
            }
        }
    }
}
