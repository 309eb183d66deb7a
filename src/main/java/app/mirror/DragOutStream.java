package app.mirror;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.session.ConnectionListener;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Reads a provider stream in chunks while hashing it with SHA-256. offset counts the bytes
 * delivered so far.
 */
public final class DragOutStream {
    public final long totalSize;
    public final int chunkLimit;
    public final Uri uri;
    public final MessageDigest digest;
    public ParcelFileDescriptor.AutoCloseInputStream input;
    public long offset;
    public long lastOffset = -1;
    public long readBytes;
    public boolean reading;
    public boolean closed;
    public TaskRunnable timeoutTask;
    public final ConnectionListener host;
    public DragOutStream(ConnectionListener host, long totalSize, int chunkLimit, Uri uri) {
        this.host = host;
        this.totalSize = totalSize;
        this.chunkLimit = chunkLimit;
        this.uri = uri;
        try { this.digest = MessageDigest.getInstance("SHA-256"); }
        catch (Throwable error) { throw new IllegalStateException(error); }
    }
    /**
     * Idempotent. State is changed under the lock, but the timeout is removed and the stream
     * closed outside it, to avoid blocking other callers.
     */
    public final void close() {
        TaskRunnable timeout;
        InputStream closing;
        synchronized (this) {
            if (closed) return;
            closed = true;
            reading = false;
            readBytes++;
            timeout = timeoutTask;
            timeoutTask = null;
            closing = input;
        }
        if (timeout != null) host.handler.removeCallbacks(timeout);
        try { if (closing != null) closing.close(); } catch (Throwable ignored) {}
    }

    public final ParcelableMessage readChunk(ParcelFileDescriptor.AutoCloseInputStream stream, int requested) {
        // Each chunk is capped at 256 KiB whatever is requested.
        int length = Math.min(requested, 262144);
        byte[] data = new byte[length];
        int read;
        try { read = stream.read(data); } catch (Throwable error) {
            close();
            Log.i("AndDriveMirrorIme", "dragout provider read failed at offset=" + offset + " " + error.getClass().getSimpleName() + " " + ErrorRedactor.redactPaths(error.getMessage()));
            return ParcelableMessage.ofCode(13);
        }
        synchronized (this) {
            // A close() from another thread during the read makes the result code 4.
            if (closed) return ParcelableMessage.ofCode(4);
            // End of stream returns the digest and the final offset, e.g. 300000 after two reads
            // of 262144 and 37856.
            if (read < 0) { byte[] sum = digest.digest(); long finalOffset = offset; close(); return new ParcelableMessage(2, 1, offset, true, null, sum, finalOffset); }
            // A zero-byte read counts as a failure, as does going past 1 TiB (2^40); the check is
            // written to avoid overflow.
            if (read == 0 || offset > 1099511627776L - read) { close(); return ParcelableMessage.ofCode(13); }
            digest.update(data, 0, read);
            byte[] slice = read == data.length ? data : Arrays.copyOf(data, read);
            long current = offset;
            offset += read;
            reading = true;
            return new ParcelableMessage(1, 1, current, false, slice, null, -1L);
        }
    }
}
