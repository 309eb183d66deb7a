package ondevice.signin;

import android.os.IBinder;

import ipc.RemoteServiceBase;

/** Client-side Binder proxy for the sign-in service. */
public final class SignInProxy extends RemoteServiceBase {
    /**
     * txn is passed straight to RemoteServiceBase.
     */
    public SignInProxy(IBinder binder, String descriptor, int txn) {
        super(binder, descriptor, txn);
    }
}
