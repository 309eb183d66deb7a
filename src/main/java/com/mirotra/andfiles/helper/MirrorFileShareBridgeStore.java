/*
 * Receives files pushed by the file share server over Binder and writes them into the mirror file
 * area. attachServer creates a ClientShareHandler, keeps it as the current handler, and passes it
 * to the server's binder in a BRIDGE_ACK_CLIENT transaction so the server can call back. Each
 * BRIDGE_SHARE_FILE call reads a name and a descriptor, copies the descriptor's bytes into a file,
 * and hands it to the media store scanner. The call then replies 1 or 0. BRIDGE_SHARE_COMMIT is
 * answered with 1 and does nothing else.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

final class MirrorFileShareBridgeStore {
    private static final String TAG = "DraveTixFileShare";
    private static final Object LOCK = new Object();
    /**
     * Replaced under LOCK on each attach, so only the latest handler is kept here.
     */
    private static ClientShareHandler currentHandler;

    private MirrorFileShareBridgeStore() {
    }

    static void attachServer(Context context, IBinder binder) {
        if (context == null || binder == null) {
            return;
        }
        // Uses the application context, so the handler does not keep the caller's own context
        // alive.
        ClientShareHandler handler = new ClientShareHandler(context.getApplicationContext());
        synchronized (LOCK) {
            currentHandler = handler;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeStrongBinder(handler);
            // A synchronous call with flags 0. Failures are only logged, and the handler stays
            // stored locally either way.
            binder.transact(MirrorFileShareProtocol.BRIDGE_ACK_CLIENT, data, reply, 0);
        } catch (RemoteException | RuntimeException error) {
            Log.w(TAG, "Failed to ack file share server: " + error.getMessage());
        } finally {
            // Recycled in finally so both parcels are returned on every path.
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Returns the written file, or null if the descriptor is null, the parent directory cannot be
     * created, or copying fails.
     */
    private static File writeSharedFile(String shareFileName, ParcelFileDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }
        File file = MirrorImeClipboardStore.mirrorFileForName(shareFileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            // Closed here because the stream that would otherwise close the descriptor is never
            // created.
            closeQuietly(descriptor);
            return null;
        }
        boolean opened = false;
        try (ParcelFileDescriptor.AutoCloseInputStream input =
                     new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
             FileOutputStream output = new FileOutputStream(file, false)) {
            opened = true;
            // Copies in 64 KiB blocks until end of stream; the output was opened with append
            // false, so any earlier content is replaced.
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            output.flush();
            return file;
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to write shared file "
                    + LogRedaction.redactName(file.getName()) + ": "
                    + LogRedaction.redactMessageWithKnownPaths(
                    throwable.getMessage(), file.getPath(), file.getName()));
            // Only a file this call opened is removed, so a same-named file it could not open stays.
            if (opened) {
                file.delete();
            }
            return null;
        }
    }

    private static void closeQuietly(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (Throwable ignored) {
        }
    }

    private static final class ClientShareHandler extends Binder {
        private final Context context;

        ClientShareHandler(Context context) {
            this.context = context;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Any error is swallowed and answered with 0, so the server never receives an
            // exception from this call.
            if (code == MirrorFileShareProtocol.BRIDGE_SHARE_FILE) {
                boolean success = false;
                try {
                    File file = writeSharedFile(data.readString(),
                            ParcelFileDescriptor.CREATOR.createFromParcel(data));
                    boolean written = file != null;
                    // Runs before success is set, so if the scan call throws, the reply is 0 even
                    // though the file was written.
                    MirrorMediaStoreScanner.scanAsync(context, file);
                    success = written;
                } catch (Throwable ignored) {
                }
                // reply is null for one-way calls, which expect no answer.
                if (reply != null) {
                    reply.writeInt(success ? 1 : 0);
                }
                return true;
            }
            if (code == MirrorFileShareProtocol.BRIDGE_SHARE_COMMIT) {
                if (reply != null) {
                    reply.writeInt(1);
                }
                return true;
            }
            // Any other code gets Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
