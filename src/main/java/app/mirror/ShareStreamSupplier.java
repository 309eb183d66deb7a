/*
 * Serves the next chunk of a drag-out stream already opened by the start request. A token equal to
 * lastOffset is treated as a repeat and answered with code 4 carrying the current offset. A token
 * is otherwise accepted only while reading is set and it matches the current offset.
 */
package app.mirror;

public final class ShareStreamSupplier implements java.util.function.Supplier<Object> {
    public final DragOutStream owner;
    public final long token;
    public final int mode;

    public ShareStreamSupplier(DragOutStream owner, long token, int mode) {
        this.owner = owner;
        this.token = token;
        this.mode = mode;
    }

    @Override
    public final Object get() {
        DragOutStream dragOut = this.owner;
        long token = this.token;
        int mode = this.mode;
        android.os.ParcelFileDescriptor.AutoCloseInputStream local;
            synchronized (dragOut) {
                if (dragOut.closed) return app.mirror.ParcelableMessage.ofCode(4);
                if (token == dragOut.lastOffset) {
                    return new app.mirror.ParcelableMessage(4, 1, dragOut.offset, false, null, null, -1L);
                }
                if (!dragOut.reading || token != dragOut.offset) {
                    return app.mirror.ParcelableMessage.ofCode(20);
                }
                // Clearing reading and recording the token under the lock lets only one caller
                // read each offset; a concurrent request with the same token gets the repeat
                // answer.
                dragOut.reading = false;
                dragOut.lastOffset = token;
                local = dragOut.input;
            }
            // The read runs outside the lock on the stream captured above.
            return dragOut.readChunk(local, mode);
    }
}
