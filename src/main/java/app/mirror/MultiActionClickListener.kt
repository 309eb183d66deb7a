package app.mirror

import common.DeviceIdentity
import app.dradenex.DeviceSelection
import app.task.RelayAccounts

import android.app.Activity
import android.app.AlertDialog
import android.os.CancellationSignal
import android.view.View

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.ClearCredentialException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.google.android.gms.tasks.TaskExecutors
import com.mirotra.andfiles.helper.DraveTixMainActivity
import com.google.firebase.auth.FirebaseAuth

import java.util.function.Consumer

internal class MultiActionClickListener(private val mode: Int, private val target: Any, private val argument: Any) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Sign out and drop the stored account data
                val peer = target as DraveTixMainActivity
                // FirebaseAuth's signOut (R8 had inlined its internals: the stored user and its
                // cached token are removed and the token refresh stops).
                FirebaseAuth.getInstance().signOut()
                // Locally stored relay account data is cleared too, so the next session starts
                // empty.
                peer.getSharedPreferences("ondevice_web_service", 0).edit().remove("relay_account_url").remove("relay_quota_bytes").apply()
                RelayAccounts.reset(peer)
                // Credential Manager's clearCredentialStateAsync (R8 had inlined its provider
                // lookup): with no provider the error goes to the callback, and sign-out still
                // finishes.
                CredentialManager.create(peer).clearCredentialStateAsync(
                    ClearCredentialStateRequest(), CancellationSignal(), TaskExecutors.MAIN_THREAD,
                    object : CredentialManagerCallback<Void?, ClearCredentialException> {
                        override fun onResult(result: Void?) {}
                        override fun onError(e: ClearCredentialException) {}
                    })
                // Runs in every case, so the view always reflects the signed-out state.
                peer.bindAccountPanel(argument as View)
            }
            1 -> {
                /* not in this build (handleSelection belongs to a richer version of the screen):
                (target as DraveTixMainActivity).handleSelection(argument as String)
                */
            }
            2 -> {
                (target as AlertDialog).dismiss()
                // Only the view with this ID maps to OFF. Every other clicked view maps to ON.
                val relation2 = if (view.id == 2131296401) {
                    DeviceSelection.OFF
                } else {
                    DeviceSelection.ON
                }
                (argument as Consumer<DeviceSelection>).accept(relation2)
            }
            3 -> {
                /* not in this build (ClientTaskRunnable and the session list belong to a richer
                   version of the screen):
                val peer4 = target as DraveTixMainActivity
                val pair2 = ClientTaskRunnable(peer4, argument as AccountEntry, 0)
                // Runs off the click thread on the activity's executor.
                peer4.executor.execute(pair2)
                */
            }
            else -> {
                // Launch the purchase flow for the given product
                val peer5 = target as DeviceIdentity
                // Play Billing's ProductDetailsParams and BillingFlowParams builders (R8 had
                // inlined their checks) and launchBillingFlow; the holder is the activity and the
                // BillingClient.
                val pair3 = argument as ProductDetails
                val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pair3)
                // The offer token is set only when offer details exist and carry a token.
                // Otherwise it is left unset.
                val str = pair3.oneTimePurchaseOfferDetails?.offerToken
                if (str != null) {
                    params.setOfferToken(str)
                }
                val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build()
                (peer5.third as BillingClient).launchBillingFlow(peer5.first as Activity, flow)
            }
        }
    }
}
