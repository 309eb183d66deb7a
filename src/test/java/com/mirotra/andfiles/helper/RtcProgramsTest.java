package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import app.mirror.ShellContext;
import com.mirotra.andfiles.helper.agent.web.rtc.RtcLoadProbe;
import com.mirotra.andfiles.helper.agent.web.rtc.RtcSelfTest;
import signal.SignalingStandIn;

/**
 * The RTC programs run from their main as app_process runs them, their stdout read back.
 * WebRTC's native library is Android's alone, so the load probe stops at the native load.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcProgramsTest {
    /** A network resolves through its DNS, which on this machine is the JVM's resolver. */
    @Implements(Network.class)
    public static class ShadowResolvingNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String output;

    /** Runs main; keeps its stdout in output and returns its exit status. */
    private int run(Runnable main) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        int status;
        try {
            status = ExitTrap.run(main);
        } finally {
            System.setOut(saved);
        }
        output = out.toString(StandardCharsets.UTF_8);
        return status;
    }

    @Test
    public void loadProbeReportsTheNativeLoadFailure() {
        assertEquals(2, run(() -> RtcLoadProbe.main(new String[0])));
        assertTrue(output, output.contains("RTCPROBE|a.loadFromApk|FAIL no APK path on CLASSPATH\n"));
        assertTrue(output, output.contains("RTCPROBE|a.loadLibrary|FAIL java.lang.UnsatisfiedLinkError: "));
        // The trapped exit is thrown through the probe's catch-all, which logs it; the first exit counts.
        assertTrue(output, output.contains("RTCPROBE|a.result|FAIL\nRTCPROBE|verdict|FAIL:a\n"));
    }

    @Test
    public void selfTestFramingPasses() {
        assertEquals(0, run(() -> RtcSelfTest.main(new String[] {"--mode=framing", "--seeds=2"})));
        assertTrue(output, output.contains("RTCSELFTEST|note|framing property test: 2 seeds, "));
        assertTrue(output, output.endsWith("RTCSELFTEST|verdict|PASS\n"));
    }

    /** The vectors one side emits, the other verifies: the same fragments, reassembled to the payload. */
    @Test
    public void selfTestVectorsRoundTrip() throws Exception {
        String file = new File(tmp.getRoot(), "vectors.tsv").getPath();
        assertEquals(0, run(() -> RtcSelfTest.main(new String[] {"--mode=vectors-emit", "--out=" + file})));
        assertEquals(0, run(() -> RtcSelfTest.main(new String[] {"--mode=vectors-verify", "--in=" + file})));
        assertTrue(output, output.contains("RTCSELFTEST|note|cross-language interop: 11 vectors verified both directions\n"));
    }

    /** The signaling host (a setting, here this machine) resolves plainly and through the active network. */
    @Test
    @Config(shadows = ShadowResolvingNetwork.class)
    public void selfTestDnsResolvesTheSignalingHost() {
        ShellContext.instance = new ShellContext(RuntimeEnvironment.getApplication());
        // The active network is made afresh, so that it has this test's shadow.
        ConnectivityManager cm = ShellContext.instance.getSystemService(ConnectivityManager.class);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(cm.getActiveNetwork().getNetId()), cm.getActiveNetworkInfo());
        String signal = System.setProperty("dravetix.signal.url", "wss://localhost/signal");
        int status;
        try {
            status = run(() -> RtcSelfTest.main(new String[] {"--mode=dns"}));
        } finally {
            if (signal != null) System.setProperty("dravetix.signal.url", signal);
            else System.clearProperty("dravetix.signal.url");
        }
        assertEquals(output, 0, status);
        assertTrue(output, output.contains("RTCSELFTEST|note|plain InetAddress.getByName -> localhost/127.0.0.1\n"));
        assertTrue(output, output.contains("RTCSELFTEST|note|summary plain=true viaNetwork=true\n"));
    }

    /** The device mode holds the sidecar's device room on the signaling server, the code's room as its alias. */
    @Test
    public void selfTestDeviceHoldsTheSidecarRoom() throws Exception {
        try (SignalingStandIn server = new SignalingStandIn()) {
            String signal = System.setProperty("dravetix.signal.url", server.url());
            try {
                assertEquals(0, run(() -> RtcSelfTest.main(new String[] {"--mode=device", "--code=ab12-cd34", "--seconds=2"})));
            } finally {
                if (signal != null) System.setProperty("dravetix.signal.url", signal);
                else System.clearProperty("dravetix.signal.url");
            }
        }
        assertTrue(output, output.contains("RTCSELFTEST|note|codeKey=AB12CD34\n"));
        assertTrue(output, output.matches("(?s).*RTCSELFTEST\\|note\\|final=room=\\w{32} joined=true aliases=1 session=false.*"));
    }
}
