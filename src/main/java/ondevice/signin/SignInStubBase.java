/*
 * Decodes incoming sign-in transactions by code, reading each code's Parcel arguments in the order
 * they were written and then writing an exception-free header to the reply. Code 8 requires the
 * concrete object to also be a y_2. It casts this and posts a ConnectionCallback through that
 * object's c field, so any other class throws ClassCastException there.
 */
package ondevice.signin;

import callback.ConnectionCallback;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.y_2;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

import parcel.ParcelUtil;

/** Binder stub for sign-in callbacks: every known code consumes its arguments; only code 8 is
 *  acted on, by posting it to the callback's handler. */
public abstract class SignInStubBase extends com.google.android.gms.internal.play_billing.d_2 {

    public SignInStubBase(String descriptor, int version) {
        super(descriptor, version);
    }

    @Override
    public final boolean l(int code, Parcel data, Parcel reply) {
        switch (code) {
            case 3: {
                // The ConnectionResult must be read before the zaa; swapping the reads would
                // misparse the Parcel.
                ConnectionResult res = ParcelUtil.readParcelable(data, ConnectionResult.CREATOR);
                zaa resolveAccountResponse = ParcelUtil.readParcelable(data, zaa.CREATOR);
                ParcelUtil.finish(data);
                break;
            }
            case 4: {
                Status status = ParcelUtil.readParcelable(data, Status.CREATOR);
                ParcelUtil.finish(data);
                break;
            }
            case 6: {
                Status status = ParcelUtil.readParcelable(data, Status.CREATOR);
                ParcelUtil.finish(data);
                break;
            }
            case 7: {
                Status status = ParcelUtil.readParcelable(data, Status.CREATOR);
                GoogleSignInAccount account = ParcelUtil.readParcelable(data, GoogleSignInAccount.CREATOR);
                ParcelUtil.finish(data);
                break;
            }
            case 8: {
                zak signInResponse = ParcelUtil.readParcelable(data, zak.CREATOR);
                ParcelUtil.finish(data);
                // The cast is checked at runtime, so a subclass that is not a y_2 fails here,
                // after the response has already been read.
                y_2 callbacks = (y_2) this;
                ConnectionCallback callback = new ConnectionCallback(callbacks, signInResponse);
                callbacks.c.post(callback);
                break;
            }
            case 9: {
                zag signInData = ParcelUtil.readParcelable(data, zag.CREATOR);
                ParcelUtil.finish(data);
                break;
            }
            default:
                return false;
        }
        // Written for every handled code, and only after its arguments have been read from data.
        reply.writeNoException();
        return true;
    }
}
