package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mirotra.andfiles.helper.agent.web.rtc.RtcLoadProbe;

/**
 * J13: the RTC programs run from their main as app_process runs them, their stdout read back.
 * WebRTC's native library is Android's alone, so the load probe stops at the native load.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcProgramsTest {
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
}
