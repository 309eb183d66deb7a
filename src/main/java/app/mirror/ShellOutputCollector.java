package app.mirror;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a process's output into {@link #output} on its own thread (started by the caller). */
public final class ShellOutputCollector implements Runnable {
    public final Process process;
    public final int kind;
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Thread thread;

    public ShellOutputCollector(Process process, int kind) {
        this.process = process;
        this.kind = kind;
        thread = new Thread(this, "shell-output");
        thread.setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        try (InputStream in = process.getInputStream()) {
            int read;
            while ((read = in.read(buffer)) >= 0) {
                synchronized (output) {
                    output.write(buffer, 0, read);
                }
            }
        } catch (IOException ignored) {
            // The process ended or was destroyed; what was read stays.
        }
    }
}
