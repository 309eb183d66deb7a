/*
 * Forwards identity-credential callbacks for exactly one request kind, chosen by callbackType.
 * Type 0 accepts only clear-credential-state results and type 1 only pending get-credential
 * results. Each accepted result is handed, with its Status and the shared TaskCompletionSource, to
 * HttpClient.completeTask. Signal and create callbacks always throw UnsupportedOperationException.
 */
package credentials

import com.google.android.gms.common.api.Status
import com.google.android.gms.identitycredentials.ClearCredentialStateResponse
import com.google.android.gms.identitycredentials.CreateCredentialHandle
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle
import com.google.android.gms.identitycredentials.SignalCredentialStateResponse
import com.google.android.gms.tasks.TaskCompletionSource

import tasks.HttpClient

internal class CredentialStateCallback(private val completionSource: TaskCompletionSource<Any?>, private val callbackType: Int) : com.google.android.gms.internal.play_billing.d_2(5), CredentialCallbacks {

    init {
        attachInterface(this, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks")
    }

    public override fun onSignalCredentialState(status: Status, response: SignalCredentialStateResponse?) {
        throw UnsupportedOperationException()
    }

    public override fun onClearCredentialState(status: Status, response: ClearCredentialStateResponse?) {
        // A supported callback arriving on an instance of the other type also throws. For example,
        // an instance built with type 1 fails here if a clear result is delivered to it.
        when (this.callbackType) {
            0 -> HttpClient.completeTask(status, response, this.completionSource)
            else -> throw UnsupportedOperationException()
        }
    }

    public override fun onPendingGetCredential(status: Status, handle: PendingGetCredentialHandle?) {
        when (this.callbackType) {
            1 -> HttpClient.completeTask(status, handle, this.completionSource)
            else -> throw UnsupportedOperationException()
        }
    }

    public override fun onCreateCredential(status: Status, handle: CreateCredentialHandle?) {
        throw UnsupportedOperationException()
    }
}
