package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mirotra.andfiles.helper.agent.web.WebAdminSmoke;
import com.mirotra.andfiles.helper.agent.web.WebGatewaySmoke;
import com.mirotra.andfiles.helper.agent.web.WebSelfTest;

/**
 * The web self-test (codes, tickets, backoff, origins, URI intents, stdout packets) and the
 * admin smoke (every admin op on a gateway of its own) run from their main and report PASS (each
 * exits the process with status 1 on a failed check); the gateway smoke serves until killed.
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

    /** The gateway smoke serves until it is killed: it reports its port, and the gateway there checks origins. */
    @Test
    public void gatewaySmokeServes() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        String dir = Files.createTempDirectory("gateway").toString();
        Thread smoke = new Thread(() -> WebGatewaySmoke.main(new String[] {dir}), "gateway-smoke");
        smoke.setDaemon(true);
        try {
            smoke.start();
            long deadline = System.currentTimeMillis() + 10000;
            while (!out.toString("UTF-8").contains("SMOKE_READY") && !out.toString("UTF-8").contains("SMOKE_FAIL")
                    && System.currentTimeMillis() < deadline) Thread.sleep(20);
        } finally {
            System.setOut(console);
        }
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains("SMOKE_READY"));
        int port = Integer.parseInt(text.replaceAll("(?s).*SMOKE_PORT=(\\d+).*", "$1"));
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(("GET /ws HTTP/1.1\r\nHost: x\r\nOrigin: https://evil.example.com\r\nUpgrade: websocket"
                    + "\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 403"));
        }
    }
}
