package agent.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The agent's shell services: "shell:" runs the command under /system/bin/sh with stderr merged
 * into stdout; "exec2:" runs it with stdout only on the connection (stderr goes to the agent's
 * log). The connection's input feeds the command's stdin. Both return when the command exits.
 */
public abstract class ShellExec {
    public static void runShell(String command, Transport connection) throws IOException, InterruptedException {
        run(command, connection, true);
    }

    public static void runAsRoot(String command, Transport connection) throws IOException, InterruptedException {
        run(command, connection, false);
    }

    static void run(String command, Transport connection, boolean mergeStderr) throws IOException, InterruptedException {
        ProcessBuilder builder = command.isEmpty()
                ? new ProcessBuilder("/system/bin/sh")
                : new ProcessBuilder("/system/bin/sh", "-c", command);
        builder.redirectErrorStream(mergeStderr);
        if (!mergeStderr) builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        Thread input = new Thread(() -> {
            try {
                pump(connection.getInputStream(), process.getOutputStream(), true);
            } catch (IOException ignored) {
                // The client closed its side; the command sees EOF on stdin.
            }
        }, "amdp-shell-stdin");
        input.setDaemon(true);
        input.start();
        try {
            pump(process.getInputStream(), connection.getOutputStream(), false);
            process.waitFor();
        } finally {
            process.destroy();
        }
    }

    static void pump(InputStream in, OutputStream out, boolean closeOut) throws IOException {
        byte[] buffer = new byte[65536];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } finally {
            if (closeOut) out.close();
        }
    }
}
