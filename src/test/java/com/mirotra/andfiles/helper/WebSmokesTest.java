package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mirotra.andfiles.helper.agent.web.WebAdminSmoke;
import com.mirotra.andfiles.helper.agent.web.WebSelfTest;

/**
 * J13: the web self-test (codes, tickets, backoff, origins, URI intents, stdout packets) and the
 * admin smoke (every admin op on a gateway of its own) run from their main and report PASS.
 * Each exits the process with status 1 on a failed check.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSmokesTest {
    @Test
    public void selfTestAndAdminSmokePass() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            WebSelfTest.main(new String[0]);
            WebAdminSmoke.main(new String[] {Files.createTempDirectory("smoke").toString()});
        } finally {
            System.setOut(console);
        }
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains("PASS WebSelfTest checks="));
        assertTrue(text, text.contains("PASS WebAdminSmoke"));
    }
}
