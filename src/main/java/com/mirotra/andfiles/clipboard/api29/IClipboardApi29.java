package com.mirotra.andfiles.clipboard.api29;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.mirotra.andfiles.clipboard.common.ClipboardTransactions;
import com.mirotra.andfiles.clipboard.common.IOnPrimaryClipChangedListenerCompat;

/** android.content.IClipboard as API 29 orders it (set 1, clear 2, get 3, description 4, has 5, add 6, remove 7). */
public interface IClipboardApi29 extends IInterface {
    ClipData getPrimaryClip(String pkg, int userId) throws RemoteException;

    ClipDescription getPrimaryClipDescription(String pkg, int userId) throws RemoteException;

    void setPrimaryClip(ClipData clip, String pkg, int userId) throws RemoteException;

    void addPrimaryClipChangedListener(IOnPrimaryClipChangedListenerCompat listener, String pkg, int userId)
            throws RemoteException;

    void removePrimaryClipChangedListener(IOnPrimaryClipChangedListenerCompat listener, String pkg, int userId)
            throws RemoteException;

    final class Stub {
        private Stub() {
        }

        public static IClipboardApi29 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(ClipboardTransactions.DESCRIPTOR);
            if (local instanceof IClipboardApi29) {
                return (IClipboardApi29) local;
            }
            ClipboardTransactions remote = new ClipboardTransactions(binder);
            return new IClipboardApi29() {
                @Override
                public ClipData getPrimaryClip(String pkg, int userId) throws RemoteException {
                    return remote.getClip(3, data -> {
                        data.writeString(pkg);
                        data.writeInt(userId);
                    });
                }

                @Override
                public ClipDescription getPrimaryClipDescription(String pkg, int userId) throws RemoteException {
                    return remote.getDescription(4, data -> {
                        data.writeString(pkg);
                        data.writeInt(userId);
                    });
                }

                @Override
                public void setPrimaryClip(ClipData clip, String pkg, int userId) throws RemoteException {
                    remote.run(1, data -> {
                        ClipboardTransactions.writeClip(data, clip);
                        data.writeString(pkg);
                        data.writeInt(userId);
                    });
                }

                @Override
                public void addPrimaryClipChangedListener(IOnPrimaryClipChangedListenerCompat listener, String pkg,
                        int userId) throws RemoteException {
                    remote.run(6, data -> {
                        ClipboardTransactions.writeListener(data, listener);
                        data.writeString(pkg);
                        data.writeInt(userId);
                    });
                }

                @Override
                public void removePrimaryClipChangedListener(IOnPrimaryClipChangedListenerCompat listener, String pkg,
                        int userId) throws RemoteException {
                    remote.run(7, data -> {
                        ClipboardTransactions.writeListener(data, listener);
                        data.writeString(pkg);
                        data.writeInt(userId);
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
