/*
 * Opens the drag-out source for reading on the first request and returns its first chunk. Under
 * the owner's lock it answers code 20 when the stream is closed, already has an input, or has
 * moved past offset zero. The content resolver open runs without the lock. A second locked check
 * then catches a close or a competing open that happened meanwhile. Only after that is the stream
 * published in owner.input and read through readChunk with startOffset.
 */
package app.mirror;

public final class DragOutStreamSupplier implements java.util.function.Supplier<Object> {
    public final DragOutStream owner;
    public final int startOffset;

    public DragOutStreamSupplier(DragOutStream owner, int startOffset) {
        this.owner = owner;
        this.startOffset = startOffset;
    }

    @Override
    public final Object get() {
        DragOutStream dragOut = this.owner;
        int skipped = this.startOffset;
        synchronized (dragOut) {
                if (dragOut.closed || dragOut.input != null || dragOut.offset != 0) {
                    return app.mirror.ParcelableMessage.ofCode(20);
                }
            }
            android.os.ParcelFileDescriptor fd;
            android.os.ParcelFileDescriptor.AutoCloseInputStream local;
            try {
                // A thrown open error closes the whole drag-out before answering 13, while a null
                // descriptor answers 13 and leaves the drag-out open.
                fd = ((com.mirotra.andfiles.helper.MirrorInputMethodService)
                        dragOut.host.service).getContentResolver().openFileDescriptor(dragOut.uri, "r");
                if (fd == null) {
                    android.util.Log.i("AndDriveMirrorIme", "dragout provider open returned null descriptor");
                    return app.mirror.ParcelableMessage.ofCode(13);
                }
                local = new android.os.ParcelFileDescriptor.AutoCloseInputStream(fd);
            } catch (Throwable osError) {
                dragOut.close();
                android.util.Log.i("AndDriveMirrorIme", "dragout provider open failed " + osError.getClass().getSimpleName() + " " + app.mirror.LogSanitizer.redactPaths(osError.getMessage()));
                return app.mirror.ParcelableMessage.ofCode(13);
            }
            // The lock was released during the open, so state is checked again; the new stream is
            // closed on either refusal so the descriptor is not kept.
            synchronized (dragOut) {
                if (dragOut.closed) {
                    try { local.close(); } catch (Throwable ignored) {}
                    return app.mirror.ParcelableMessage.ofCode(4);
                }
                if (dragOut.input != null) {
                    try { local.close(); } catch (Throwable ignored) {}
                    return app.mirror.ParcelableMessage.ofCode(20);
                }
                dragOut.input = local;
            }
            // Reading happens outside the lock; owner.input already marks this stream as the
            // active one.
            return dragOut.readChunk(local, skipped);
    }
}
