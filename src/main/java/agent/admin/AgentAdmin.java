/*
 * Serves the agent's admin commands on a request stream: a JSON status report, an
 * upload-and-install of an APK, and a restart. An install flows from handleCommand through
 * parseApkSize, receiveApkWithTimeouts and writeApkAtomically into a staged file. runPmInstall and
 * queryVersionCode then call pm, and each drains pm's merged output on a helper thread that
 * awaitReader waits for. The staged path and the install lock are static, so every caller shares
 * one file and installs run one at a time. Replies go out through SyncProtocol and are flushed
 * before the method returns.
 */
package agent.admin;

import android.util.Log;

import app.bridge.BridgeHandler;
import com.mirotra.andfiles.helper.DeviceAgentMain;
import com.mirotra.andfiles.helper.agent.AppProcessService;
import app.mirror.AgentServer;
import app.task.MultiTaskDispatcher;
import text.JsonText;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AgentAdmin {
    /**
     * Fixed staging path shared by all installs; handleCommand writes, installs and deletes it
     * only while holding INSTALL_LOCK.
     */
    public static final File STAGED_APK = new File(new File("/data/local/tmp/DraveTixAgent"), "staged.apk");

    /**
     * Public and static, so any code holding it blocks installs; handleCommand holds it from the
     * okay reply until the install result is flushed.
     */
    public static final ReentrantLock INSTALL_LOCK = new ReentrantLock();

    /**
     * Null is ignored and any exception from close is swallowed, so a finally block can close
     * several streams without one failure skipping the rest.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * An absent file is not an error; after a failed delete the file is checked again, so a file
     * removed concurrently still counts as deleted.
     */
    public static void deleteOrThrow(File file) throws IOException {
        if (file.exists() && !file.delete() && file.exists())
            throw new IOException("failed to delete " + file.getPath());
    }

    /**
     * Dispatches on the exact command text; only the install command uses a prefix, with its byte
     * count after the colon. The status branch needs the dispatcher's target to be a
     * DeviceAgentMain and its payload a String, or the casts throw.
     */
    public static void handleCommand(String command, InputStream inputStream, OutputStream outputStream, MultiTaskDispatcher multiTaskDispatcher,
                              Lifecycle managedLifecycle, BridgeHandler bridgeHandler) throws IOException {
        if ("agent:status".equals(command)) {
            DeviceAgentMain agent = (DeviceAgentMain) multiTaskDispatcher.target;
            String identity = (String) multiTaskDispatcher.payload;
            // Clamped to zero so a wall clock set back after start does not give negative uptime.
            long uptimeMs = Math.max(0L, System.currentTimeMillis() - agent.startedAtMs);
            AgentServer connections = agent.linkState;
            int connectionCount;
            synchronized (connections) {
                connectionCount = connections.openCount;
            }
            int rtcSessions = Math.max(0, RtcSessions.active.get());
            List children;
            children = AppProcessService.childrenSnapshot();
            List clients = agent.keyStore.snapshotClients();
            // The JSON is built by hand: quoteJson and appendValueAndKey supply quoted values, and
            // commas go only before the second and later array elements.
            StringBuilder builder = new StringBuilder("{\"agent\":26091417,\"proto\":1,\"uptimeMs\":");
            builder.append(uptimeMs);
            builder.append(",\"conns\":");
            builder.append(connectionCount);
            builder.append(",\"rtcSessions\":");
            builder.append(rtcSessions);
            builder.append(",\"identityFp\":");
            builder.append(SyncProtocol.quoteJson(identity));
            builder.append(",\"children\":[");
            for (int i = 0; i < children.size(); i++) {
                if (i > 0)
                    builder.append(',');
                AppProcessService.ChildRecord child = (AppProcessService.ChildRecord) children.get(i);
                builder.append("{\"pid\":");
                builder.append(child.pid);
                builder.append(",\"main\":");
                JsonText.appendValueAndKey(child.main, ",\"startedAtMs\":", builder);
                builder.append(child.startedAtMs);
                builder.append('}');
            }
            builder.append("],\"clients\":[");
            for (int i = 0; i < clients.size(); i++) {
                if (i > 0)
                    builder.append(',');
                ClientEntry client = (ClientEntry) clients.get(i);
                builder.append("{\"id\":");
                JsonText.appendValueAndKey(client.id, ",\"name\":", builder);
                JsonText.appendValueAndKey(client.name, ",\"addedVia\":", builder);
                builder.append(SyncProtocol.quoteJson(client.addedVia));
                builder.append('}');
            }
            SyncProtocol.writeOkayWithMessage(outputStream, builder.append("]}").toString());
            outputStream.flush();
            return;
        }
        if (command.startsWith("agent:install-apk:")) {
            long contentLength;

            try {
                // 18 is the length of the agent:install-apk: prefix, so only the byte count is
                // parsed; agent:install-apk:4096 yields 4096.
                contentLength = parseApkSize(command.substring(18));
            } catch (IllegalArgumentException exception) {
                // A bad size is refused before the lock is taken and before any APK bytes are
                // read, with the message PROTO or apk too large.
                SyncProtocol.writeFailStatus(outputStream, exception.getMessage());
                outputStream.flush();
                return;
            }

            // Only one install may be staged and executed at a time
            INSTALL_LOCK.lock();
            try {
                // The okay goes out only after the size is accepted and the lock is held, and the
                // body is read only after it is flushed.
                SyncProtocol.writeOkay(outputStream);
                outputStream.flush();

                // Receive the APK with a 20-second timeout, restoring the previous timeout afterwards
                File stagedApkFile = STAGED_APK;
                CommandResult pmOutput;

                try {
                    // Reads exactly contentLength bytes into the staged file; bridgeHandler is the
                    // value source set to 20000 during the read and restored after it.
                    receiveApkWithTimeouts(inputStream, stagedApkFile, contentLength, bridgeHandler);
                    // Try to execute /system/bin/pm to actually install
                    try {
                        pmOutput = runPmInstall(stagedApkFile);
                    } finally {
                        try {
                            deleteOrThrow(stagedApkFile);
                        } catch (IOException exception) {
                            Log.e("DraveTixAgentAdmin", "failed to delete staged APK " + stagedApkFile.getPath(), exception);
                        }
                    }
                    // pm has already succeeded here, so a failed version query still reports ok
                    // true, with versionCode 0 standing for an unknown value.
                    if (pmOutput.exitStatus == 0) {
                        long installedVersion;

                        try {
                            installedVersion = queryVersionCode();
                        } catch (IOException exception) {
                            installedVersion = 0L;
                            Log.e("DraveTixAgentAdmin", "installed versionCode unavailable after successful pm install", exception);
                        }
                        SyncProtocol.writeHexString(outputStream, "{\"ok\":true,\"versionCode\":" + installedVersion + "}");
                    } else
                        SyncProtocol.writeHexString(outputStream, "{\"ok\":false,\"error\":" + SyncProtocol.quoteJson(pmOutput.output.trim()) + "}");
                } catch (IOException exception) {
                    // An IOException from receiving, running pm or a pm timeout becomes an ok
                    // false reply; one with no message is reported by its simple class name.
                    String message = exception.getMessage();
                    SyncProtocol.writeHexString(outputStream, "{\"ok\":false,\"error\":" +
                            SyncProtocol.quoteJson(message == null ? exception.getClass().getSimpleName() : message) + "}");
                }
                outputStream.flush();
            } finally {
                INSTALL_LOCK.unlock();
            }
            return;
        }
        if ("agent:restart".equals(command)) {
            try {
                // start runs first; if it throws, the error is sent back and stop is never called.
                managedLifecycle.start();
            } catch (IOException exception) {
                String message = exception.getMessage();
                SyncProtocol.writeOkayWithMessage(outputStream, "{\"ok\":false,\"error\":" +
                        SyncProtocol.quoteJson(message == null ? exception.getClass().getSimpleName() : message) + "}");
                outputStream.flush();
                return;
            }
            SyncProtocol.writeOkayWithMessage(outputStream, "{\"ok\":true}");
            outputStream.flush();
            // stop runs only after the success reply has been flushed.
            managedLifecycle.stop();
            return;
        }

        // Any other command text gets this failure reply.
        SyncProtocol.writeFailStatus(outputStream, "unsupported service");
    }

    /**
     * Runs pm install -r on the file with stderr merged into stdout, so one reader captures both;
     * returns the text and exit status, or throws if pm has not exited within 120 seconds.
     */
    public static CommandResult runPmInstall(File apk) throws IOException {
        Process process = new ProcessBuilder("/system/bin/pm", "install", "-r", apk.getPath())
                .redirectErrorStream(true)
                .start();
        CappedOutput output = new CappedOutput();
        AtomicReference<IOException> readFailure = new AtomicReference<>();
        // Output is drained on its own thread while this one waits, so pm cannot stall on a full
        // output pipe before the timeout.
        Thread reader = new Thread(new StreamReaderTask(process, output, readFailure, 0), "amdp-agent-pm-install");

        reader.start();
        try {
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("pm install timed out");
            }
            awaitReader(reader, "pm install");
            // A read error recorded by the reader thread is rethrown here, on the caller's thread.
            if (readFailure.get() != null) throw readFailure.get();
            return new CommandResult(output.contents(), process.exitValue());
        } catch (InterruptedException exception) {
            // The interrupt flag is restored and pm is killed before the interrupt is reported as
            // an IOException.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IOException("pm install interrupted", exception);
        } finally {
            closeQuietly(process.getInputStream());
            closeQuietly(process.getOutputStream());
            closeQuietly(process.getErrorStream());
        }
    }

    /**
     * Follows runPmInstall with a 10-second limit, dumping the agent's own package; a non-zero
     * exit, or output with no versionCode value, throws.
     */
    public static long queryVersionCode() throws IOException {
        Process process = new ProcessBuilder("/system/bin/pm", "dump", "com.mirotra.andfiles.helper")
                .redirectErrorStream(true)
                .start();
        CappedOutput output = new CappedOutput();
        AtomicReference<IOException> readFailure = new AtomicReference<>();
        Thread reader = new Thread(new StreamReaderTask(process, output, readFailure, 1), "amdp-agent-pm-dump");

        reader.start();
        try {
            if (!process.waitFor(10L, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("pm dump timed out");
            }
            awaitReader(reader, "pm dump");
            if (readFailure.get() != null) throw readFailure.get();
            if (process.exitValue() != 0) throw new IOException("pm dump failed");
            return parseVersionCode(output.contents());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IOException("pm dump interrupted", exception);
        } finally {
            closeQuietly(process.getInputStream());
            closeQuietly(process.getOutputStream());
            closeQuietly(process.getErrorStream());
        }
    }

    /**
     * Joins for 1000 ms, then up to 4000 ms more, 5000 ms in all; a reader still alive after that
     * is only logged, so callers go on with partial output instead of blocking.
     */
    public static void awaitReader(Thread reader, String operation) throws IOException {
        try {
            reader.join(1000L);
            if (!reader.isAlive()) return;
            Log.w("DraveTixAgentAdmin", operation + " output reader still active after 1000ms; waiting up to 5000ms");
            reader.join(4000L);
            if (reader.isAlive())
                Log.w("DraveTixAgentAdmin", operation + " output reader still active after 5000ms; using partial output");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("command output interrupted", exception);
        }
    }

    /**
     * Accepts a decimal count from 1 to 67108864 bytes (64 MiB): 1048576 passes, while an empty
     * string, abc, 0 or -5 fail with PROTO, and 67108865 fails with apk too large.
     */
    public static long parseApkSize(String arg) {
        if (arg.isEmpty())
            throw new IllegalArgumentException("PROTO");
        long size;

        try {
            size = Long.parseLong(arg);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("PROTO");
        }
        if (size <= 0)
            throw new IllegalArgumentException("PROTO");
        if (size > 67108864L)
            throw new IllegalArgumentException("apk too large");
        return size;
    }

    /**
     * Lines are split on any line break, and the digits after the first versionCode= that has at
     * least one digit are returned: in versionCode=1234 minSdk=21 the scan stops at the space,
     * giving 1234.
     */
    public static long parseVersionCode(String pmDumpOutput) throws IOException {
        String[] lines = pmDumpOutput.split("\\R");

        for (String line : lines) {
            int idx = line.indexOf("versionCode=");
            if (idx >= 0) {
                // 12 is the length of versionCode=; a match with no digits after it is skipped and
                // the search moves to the next line.
                int valueStart = idx + 12;
                int end = valueStart;
                while (end < line.length() && Character.isDigit(line.charAt(end)))
                    end++;
                if (end > valueStart)
                    return Long.parseLong(line.substring(valueStart, end));
            }
        }
        throw new IOException("versionCode missing after install");
    }

    /**
     * Copies exactly contentLength bytes into a .tmp sibling, syncs it, then renames it onto the
     * staged path, so the staged name is not given to a partly written file; on any IOException
     * the temp file is removed.
     */
    public static void writeApkAtomically(InputStream inputStream, File stagedApkFile, long contentLength) throws IOException {
        File parent = stagedApkFile.getParentFile();
        // The second isDirectory check accepts a directory created by someone else between the
        // first check and mkdirs.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
            throw new IOException("failed to create " + parent.getPath());
        File temp = new File(stagedApkFile.getPath() + ".tmp");
        try {
            try (FileOutputStream outputStream = new FileOutputStream(temp)) {
                byte[] transferBuffer = new byte[65536];
                long remaining = contentLength;

                while (remaining > 0) {
                    // Each read asks for at most the remaining count, so no bytes past the APK are
                    // taken from the stream; a 100000-byte APK reads up to 65536, then at most the
                    // 34464 left.
                    int read = inputStream.read(transferBuffer, 0, (int) Math.min(transferBuffer.length, remaining));
                    if (read == -1)
                        throw new IOException("unexpected EOF while reading APK");
                    outputStream.write(transferBuffer, 0, read);
                    remaining -= read;
                }
                // Forces the data to disk before the rename makes it visible under the staged
                // name.
                outputStream.getFD().sync();
            }
            if (!temp.renameTo(stagedApkFile))
                throw new IOException("failed to replace " + stagedApkFile.getPath());
        } catch (IOException exception) {
            try {
                // A cleanup failure is attached as suppressed, so the original error is the one
                // thrown.
                deleteOrThrow(temp);
            } catch (IOException cleanupFailure) {
                exception.addSuppressed(cleanupFailure);
            }
            throw exception;
        }
    }

    /**
     * Sets the source's value to 20000 for the transfer and restores the earlier value afterwards.
     * If both transfer and restore fail, the transfer error is thrown with the restore error
     * suppressed; if only the restore fails, its error is thrown.
     */
    public static void receiveApkWithTimeouts(InputStream inputStream, File stagedApkFile, long contentLength, ValueSource source) throws IOException {
        int previousTimeout = source.currentValue();
        IOException failure = null;
        try {
            source.applyValue(20_000);
            writeApkAtomically(inputStream, stagedApkFile, contentLength);
        } catch (IOException exception) {
            failure = exception;
            throw exception;
        } finally {
            try {
                source.applyValue(previousTimeout);
            } catch (IOException restoreFailure) {
                if (failure == null)
                    throw restoreFailure;
                failure.addSuppressed(restoreFailure);
            }
        }
    }
}
