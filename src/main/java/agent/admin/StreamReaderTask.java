package agent.admin;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

/** Drains a process's output into a CappedOutput (kind 0: pm install, kind 1: pm dump). */
public final class StreamReaderTask implements Runnable {
    public final Process process;
    public final CappedOutput output;
    public final AtomicReference<IOException> failure;
    public final int kind;

    public StreamReaderTask(Process process, CappedOutput output, AtomicReference<IOException> failure, int kind) {
        this.process = process;
        this.output = output;
        this.failure = failure;
        this.kind = kind;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        try (InputStream in = process.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                output.append(buffer, n);
            }
        } catch (IOException e) {
            failure.set(e);
        }
    }
}
