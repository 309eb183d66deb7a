package com.mirotra.andfiles.clipboard.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The clipboard service's change callback, android.content.IOnPrimaryClipChangedListener (one-way code 1). */
public interface IOnPrimaryClipChangedListenerCompat extends IInterface {
    String DESCRIPTOR = "android.content.IOnPrimaryClipChangedListener";

    void dispatchPrimaryClipChanged() throws RemoteException;

    abstract class Stub extends Binder implements IOnPrimaryClipChangedListenerCompat {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            dispatchPrimaryClipChanged();
            return true;
        }
    }
}
