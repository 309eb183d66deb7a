package app.mirror

import common.DeviceIdentity
import app.callbacks.CallbackAdapter
import app.task.AccountEntry
import app.task.TaskExecutors
import app.task.TaskRunner
import credentialapi.CredentialRequest
import credentialapi.ProviderFactory
import credentialerrors.NoProviderException
import signin.SignInOption

import android.content.Context
import android.os.CancellationSignal
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu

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
                val request = CredentialRequest(options.toList())
                val signal = CancellationSignal()
                val executor = TaskExecutors.executor
                val callback = CallbackAdapter(1, context, runner)
                // When no provider is found, the error is sent to the same callback instead of
                // being thrown.
                val provider = ProviderFactory.findProvider(ProviderFactory(context, 0), request)
                if (provider == null) {
                    callback.onError(
                        NoProviderException(
                            "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added",
                            3
                        )
                    )
                } else {
                    // Results arrive asynchronously on the shared executor through the callback.
                    provider.onGetCredential(context, request, signal, executor, callback)
                }
            }
            else -> {
                val peer = this.activity
                // In this mode the anchor must be an ImageView and the payload an AccountEntry.
                val relation = PopupMenu(peer, this.anchor as ImageView)
                relation.menu.add(2131689631).setOnMenuItemClickListener(ClientMenuClickListener(peer, this.payload as AccountEntry))
                relation.show()
            }
        }
    }
}
