package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import agent.admin.ClientStore;
import app.dradenex.WebAudioSession;
import app.dradenex.WebAudioTask;
import app.dradenex.WebGatewayService;

/**
 * Device audio for the web panel: MirrorServerMain runs from its main with the arguments that
 * WebAudioSession.start gives it, and WebAudioSession reads its stdout as the gateway wires it.
 * app_process is not on this machine, so the child runs in this process behind a Process whose
 * streams are the child's stdin and stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorServerMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The device-audio session: handshake, forwarding on, the PCM format reaches the session, stop. */
    @Test
    public void deviceAudioChildFeedsTheWebAudioSession() throws Exception {
        String[] args = {"240", "1000000", "0", "mirror-source", "webaudio1", "device-audio", "0", "false", "false",
                "false", "mirror", "60", "1000000", "local-pcm"};
        InProcessChild child = new InProcessChild(args);
        WebGatewayService hub = new WebGatewayService(tmp.newFolder(), new ClientStore(tmp.newFolder()));
        WebAudioSession audio = new WebAudioSession(hub, child, false);
        hub.deviceAudioSession = audio;
        audio.setForwarding(true);
        Thread reader = new Thread(new WebAudioTask(audio, 0));
        reader.start();
        audio.mSubscribed.set(true);
        audio.sendFlag(31, false);
        audio.sendFlag(5, true);
        long deadline = System.currentTimeMillis() + 5000;
        while (audio.mFormatJson == null && !audio.mClosed.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("{\"sampleRate\":48000,\"channels\":2,\"format\":\"pcm_s16le\"}", audio.mFormatJson);
        audio.close("test done");
        // The child ends on stdin's EOF, or (blocked on a full stdout) when the session's reaper kills it.
        assertTrue("the child ends", child.waitFor(10, TimeUnit.SECONDS));
        reader.join(5000);
        assertEquals(null, hub.deviceAudioSession);
    }

    /** A child announcing another session kind, or sending an unknown tag, ends the audio session. */
    @Test
    public void wrongKindOrUnknownTagEndsTheSession() throws Exception {
        WebGatewayService hub = new WebGatewayService(tmp.newFolder(), new ClientStore(tmp.newFolder()));
        for (int[] reply : new int[][] {{1}, {0, 99}}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MirrorServerMain.MAGIC);
            out.writeInt(MirrorServerMain.VERSION);
            out.writeLong(0);
            for (int b : reply) out.writeByte(b);
            WebAudioSession audio = new WebAudioSession(hub, new RecordedChild(bytes.toByteArray()), false);
            new WebAudioTask(audio, 0).run();
            assertTrue(audio.mClosed.get());
            assertEquals(null, audio.mFormatJson);
        }
    }

    /** A finished child whose stdout was recorded. */
    private static final class RecordedChild extends Process {
        private final byte[] stdout;

        RecordedChild(byte[] stdout) {
            this.stdout = stdout;
        }

        @Override public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(stdout); }
        @Override public InputStream getErrorStream() { return new ByteArrayInputStream(new byte[0]); }
        @Override public int waitFor() { return 0; }
        @Override public int exitValue() { return 0; }
        @Override public void destroy() { }
    }

    /** MirrorServerMain.main on a thread, with System.in and System.out swapped for pipes while it takes them. */
    static final class InProcessChild extends Process {
        private final OutputStream stdin;
        private final InputStream stdout;
        private final Thread thread;

        InProcessChild(String[] args) throws Exception {
            Pipe toChild = Pipe.open();
            Pipe fromChild = Pipe.open();
            stdin = Channels.newOutputStream(toChild.sink());
            stdout = Channels.newInputStream(fromChild.source());
            InputStream savedIn = System.in;
            PrintStream savedOut = System.out;
            Object taken = new Object();
            System.setIn(Channels.newInputStream(toChild.source()));
            System.setOut(new PrintStream(Channels.newOutputStream(fromChild.sink()), true));
            thread = new Thread(() -> {
                try {
                    MirrorServerMain.main(args);
                } finally {
                    try {
                        fromChild.sink().close();
                    } catch (IOException ignored) {
                    }
                }
            }, "mirror-child");
            thread.start();
            // main swaps System.out for stderr once it holds the wire.
            while (System.out != System.err) Thread.sleep(5);
            System.setIn(savedIn);
            System.setOut(savedOut);
        }

        @Override public OutputStream getOutputStream() { return stdin; }
        @Override public InputStream getInputStream() { return stdout; }
        @Override public InputStream getErrorStream() { return new ByteArrayInputStream(new byte[0]); }

        @Override public int waitFor() throws InterruptedException {
            thread.join();
            return 0;
        }

        @Override public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
            thread.join(unit.toMillis(timeout));
            return !thread.isAlive();
        }

        @Override public boolean isAlive() { return thread.isAlive(); }
        @Override public int exitValue() { return 0; }

        /** As a kill would, ends the child's writes to its stdout. */
        @Override public void destroy() {
            try {
                stdout.close();
            } catch (IOException ignored) {
            }
        }
    }
}
