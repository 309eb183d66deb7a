package app.mirror

import common.DeviceIdentity
import app.messaging.autoinit.MessagingAutoInitState
import app.task.AccountEntry
import app.task.RelayAccounts
import app.task.TaskExecutors
import billing.BillingConnection
import billing.CameraInfo
import billing.ProductParams
import credentialapi.ClearStateRequest
import credentialapi.ProviderFactory
import credentialerrors.ClearProviderException
import preconditions.Checks
import settings.SwitchState
import shared.PrefKey
import tokenrefresh.RefreshScheduler

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.CancellationSignal
import android.text.TextUtils
import android.view.View

import com.mirotra.andfiles.helper.DraveTixMainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.zzad

import java.util.ArrayList
import java.util.Collections
import java.util.function.Consumer

internal class MultiActionClickListener(private val mode: Int, private val target: Any, private val argument: Any) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Sign out and drop the stored account data
                val peer = target as DraveTixMainActivity
                val relation = FirebaseAuth.getInstance()
                val n = relation.n
                Checks.checkNotNull(n)
                val peer2 = relation.f
                if (peer2 != null) {
                    // The cached token is stored under a key suffixed by this user's identifier,
                    // so it must be removed before the user reference is cleared.
                    val tokenKey = "com.google.firebase.auth.GET_TOKEN_RESPONSE." + (peer2 as zzad).b.a
                    (n.preferences as SharedPreferences).edit().remove(tokenKey).apply()
                    relation.f = null
                }
                (n.preferences as SharedPreferences).edit().remove("com.google.firebase.auth.FIREBASE_USER").apply()
                // These run after the stored user is removed, so listeners see a signed-out state
                // with nothing persisted.
                FirebaseAuth.f(relation, null)
                FirebaseAuth.d(relation, null)
                val peer3 = relation.q
                if (peer3 != null) {
                    val scheduler = peer3.delegate as RefreshScheduler
                    // Stops any pending token refresh so no refresh is attempted after sign-out.
                    scheduler.handler.removeCallbacks(scheduler.refreshTask)
                }
                // Locally stored relay account data is cleared too, so the next session starts
                // empty.
                peer.getSharedPreferences("ondevice_web_service", 0).edit().remove("relay_account_url").remove("relay_quota_bytes").apply()
                RelayAccounts.reset(peer)
                val method = ClearStateRequest()
                val instance = CancellationSignal()
                val callable = TaskExecutors.executor
                val instance2 = PrefKey(1)
                val callback = ProviderFactory.findProviderForType(ProviderFactory(peer, 0), "androidx.credentials.TYPE_CLEAR_CREDENTIAL_STATE")
                if (callback == null) {
                    // When no provider supports clearing state, the exception object is created
                    // but never thrown, so sign-out still finishes.
                    ClearProviderException()
                } else {
                    callback.onClearCredential(method, instance, callable, instance2)
                }
                // Runs in every case, so the view always reflects the signed-out state.
                peer.refreshAccountView(argument as View)
            }
            1 -> {
                (target as DraveTixMainActivity).handleSelection(argument as String)
            }
            2 -> {
                (target as AlertDialog).dismiss()
                // Only the view with this ID maps to OFF. Every other clicked view maps to ON.
                val relation2 = if (view.id == 2131296401) {
                    SwitchState.OFF
                } else {
                    SwitchState.ON
                }
                (argument as Consumer<SwitchState>).accept(relation2)
            }
            3 -> {
                val peer4 = target as DraveTixMainActivity
                val pair2 = ClientTaskRunnable(peer4, argument as AccountEntry, 0)
                // Runs off the click thread on the activity's executor.
                peer4.executor.execute(pair2)
            }
            else -> {
                // Launch the purchase flow for the given product
                val peer5 = target as DeviceIdentity
                val peer6 = com.google.android.gms.internal.firebase_auth_api.I1_2(13)
                val pair3 = argument as CameraInfo
                peer6.b = pair3
                // The offer token is set only when offer details exist and carry a token.
                // Otherwise it is left unset.
                if (pair3.offerDetails() != null) {
                    val str = pair3.offerDetails().offerToken
                    if (str != null) {
                        peer6.c = str
                    }
                }
                // A missing product fails here, before the params list is built.
                if (peer6.b == null) {
                    throw NullPointerException("ProductDetails is required for constructing ProductDetailsParams.")
                }
                val list2 = Collections.singletonList(ProductParams(peer6))
                val list1 = ArrayList(list2)
                val empty = list1.isEmpty()
                if (empty) {
                    throw IllegalArgumentException("Details of the products must be provided.")
                }
                val iterator = list1.iterator()
                while (iterator.hasNext()) {
                    if ((iterator.next() as ProductParams?) == null) {
                        throw IllegalArgumentException("ProductDetailsParams cannot be null.")
                    }
                }
                val balanceBuilder = MessagingAutoInitState()
                // True only when the first product's package name is non-empty.
                balanceBuilder.initialized = if (!empty && !(list1[0] as ProductParams).details.packageName().isEmpty()) {
                    true
                } else {
                    false
                }
                // Both inputs are null, so pair4 is always false and the check below never throws.
                val pair4 = if (!(TextUtils.isEmpty(null) && TextUtils.isEmpty(null))) {
                    true
                } else {
                    false
                }
                val iterator2 = TextUtils.isEmpty(null)
                if (pair4) {
                    if (!iterator2) {
                        throw IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.")
                    }
                }
                balanceBuilder.target = PrefKey(28)
                balanceBuilder.firebaseMessaging = ArrayList()
                balanceBuilder.cachedValue = com.google.android.gms.internal.play_billing.s_2.i(list1)
                (peer5.billingClient as BillingConnection).launchFlow(peer5.activity as Activity, balanceBuilder)
            }
        }
    }
}
