package agent.admin;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads that end at an absolute monotonic deadline: before each read the remaining time is
 * checked, and the connection's read timeout is set to it, capped at five seconds.
 */
public final class DeadlineInputStream extends FilterInputStream {
    public final Transport connection;
    public final long deadline;
    public final String message;

    public DeadlineInputStream(Transport connection, long deadline, String message, InputStream in) {
        super(in);
        this.connection = connection;
        this.deadline = deadline;
        this.message = message;
    }

    public void checkTimeout() throws IOException {
        long remainingMs = deadline - System.nanoTime() / 1_000_000L;
        if (remainingMs <= 0L) {
            throw new InterruptedIOException(message);
        }
        connection.setReadTimeout((int) Math.min(remainingMs, 5000L));
    }

    @Override
    public int read() throws IOException {
        checkTimeout();
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkTimeout();
        return super.read(b, off, len);
    }
}
