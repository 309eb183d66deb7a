package com.mirotra.andfiles.clipboard.api28;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.mirotra.andfiles.clipboard.common.ClipboardTransactions;
import com.mirotra.andfiles.clipboard.common.IOnPrimaryClipChangedListenerCompat;

/** android.content.IClipboard as API 28 orders it (set 1, clear 2, get 3, description 4, has 5, add 6, remove 7). */
public interface IClipboardApi28 extends IInterface {
    ClipData getPrimaryClip(String pkg) throws RemoteException;

    ClipDescription getPrimaryClipDescription(String pkg) throws RemoteException;

    void setPrimaryClip(ClipData clip, String pkg) throws RemoteException;

    void addPrimaryClipChangedListener(IOnPrimaryClipChangedListenerCompat listener, String pkg) throws RemoteException;

    void removePrimaryClipChangedListener(IOnPrimaryClipChangedListenerCompat listener, String pkg)
            throws RemoteException;

    final class Stub {
        private Stub() {
        }

        public static IClipboardApi28 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(ClipboardTransactions.DESCRIPTOR);
            if (local instanceof IClipboardApi28) {
                return (IClipboardApi28) local;
            }
            ClipboardTransactions remote = new ClipboardTransactions(binder);
            return new IClipboardApi28() {
                @Override
                public ClipData getPrimaryClip(String pkg) throws RemoteException {
                    return remote.getClip(3, data -> data.writeString(pkg));
                }

                @Override
                public ClipDescription getPrimaryClipDescription(String pkg) throws RemoteException {
                    return remote.getDescription(4, data -> data.writeString(pkg));
                }

                @Override
                public void setPrimaryClip(ClipData clip, String pkg) throws RemoteException {
                    remote.run(1, data -> {
                        ClipboardTransactions.writeClip(data, clip);
                        data.writeString(pkg);
                    });
                }

                @Override
                public void addPrimaryClipChangedListener(IOnPrimaryClipChangedListenerCompat listener, String pkg)
                        throws RemoteException {
                    remote.run(6, data -> {
                        ClipboardTransactions.writeListener(data, listener);
                        data.writeString(pkg);
                    });
                }

                @Override
                public void removePrimaryClipChangedListener(IOnPrimaryClipChangedListenerCompat listener, String pkg)
                        throws RemoteException {
                    remote.run(7, data -> {
                        ClipboardTransactions.writeListener(data, listener);
                        data.writeString(pkg);
                    });
                }

                @Override
                public IBinder asBinder() {
                    return remote.binder();
                }
            };
        }
    }
}
