package com.mirotra.andfiles.clipboard.common;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls on the clipboard service binder (descriptor android.content.IClipboard) as its AIDL proxy
 * does: interface token, the arguments, then the reply's exception header and result. Each API
 * level's interface gives its own transaction codes and arguments.
 */
public final class ClipboardTransactions {
    public static final String DESCRIPTOR = "android.content.IClipboard";

    /** Writes the arguments after the interface token. */
    public interface Args {
        void write(Parcel data);
    }

    private final IBinder remote;

    public ClipboardTransactions(IBinder remote) {
        this.remote = remote;
    }

    public IBinder binder() {
        return remote;
    }

    public ClipData getClip(int code, Args args) throws RemoteException {
        return call(code, args, reply -> reply.readTypedObject(ClipData.CREATOR));
    }

    public ClipDescription getDescription(int code, Args args) throws RemoteException {
        return call(code, args, reply -> reply.readTypedObject(ClipDescription.CREATOR));
    }

    public void run(int code, Args args) throws RemoteException {
        call(code, args, reply -> null);
    }

    public static void writeClip(Parcel data, ClipData clip) {
        data.writeTypedObject(clip, 0);
    }

    public static void writeListener(Parcel data, IOnPrimaryClipChangedListenerCompat listener) {
        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
    }

    private interface Result<T> {
        T read(Parcel reply);
    }

    private <T> T call(int code, Args args, Result<T> result) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            args.write(data);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return result.read(reply);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
