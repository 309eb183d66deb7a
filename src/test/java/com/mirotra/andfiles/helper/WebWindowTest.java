package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import agent.admin.SyncProtocol;
import app.dradenex.ApkPathResolver;
import app.dradenex.MediaSession2;
import app.dradenex.SessionWorker;
import app.dradenex.WebGatewayService;

/**
 * A web window on /media: the window's MirrorServerMain child is a Process whose stdout the test
 * writes (app_process and a screen encoder are not here), put in the gateway's sessions as
 * startSession does after launch; the browser attaches to it with its /ws token and gets the video
 * header and frames; the window's state reaches /ws.
 */
@RunWith(RobolectricTestRunner.class)
public class WebWindowTest {
    private static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, 0x11, 0, 0, 0, 1, 0x68, 0x22};
    private DeviceAgentMain agent;

    @After
    public void stopAgent() {
        if (agent != null) agent.stop();
    }

    @Test
    public void browserWatchesAWindow() throws Exception {
        agent = WebAccessTest.startAgentOnLoopback();
        WebGatewayService gateway = agent.web;
        int port = gateway.configureWebService(true).frameRate;
        String code = ApkPathResolver.encodeCode(128, gateway.pool.issueTicket(System.currentTimeMillis())).display;
        Browser control = new Browser(port, "/ws");
        control.send(0x81, "{\"t\":\"attach\",\"proto\":2,\"clientId\":\"web-1\",\"code\":\"" + code + "\"}");
        String token = (String) SyncProtocol.parseJsonObject(new String(control.next(), StandardCharsets.UTF_8)).get("token");

        // The child: handshake (mirror kind) and video config now, a key frame once the browser is attached.
        Pipe stdout = Pipe.open();
        DataOutputStream child = new DataOutputStream(Channels.newOutputStream(stdout.sink()));
        child.writeInt(MirrorServerMain.MAGIC);
        child.writeInt(MirrorServerMain.VERSION);
        child.writeLong(0);
        child.writeByte(0);
        child.writeByte(1);
        child.writeInt(800);
        child.writeInt(600);
        child.writeInt(CONFIG.length);
        child.write(CONFIG);
        Child window = new Child(Channels.newInputStream(stdout.source()));
        MediaSession2 session = ReflectionHelpers.callConstructor(MediaSession2.class,
                ClassParameter.from(WebGatewayService.class, gateway), ClassParameter.from(String.class, "web-1"),
                ClassParameter.from(String.class, "s1-1"), ClassParameter.from(int.class, 1),
                ClassParameter.from(String.class, "web"),
                ClassParameter.from(Process.class, window));
        synchronized (gateway.lock) {
            gateway.sessions.put("s1-1", session);
        }
        new Thread(new SessionWorker(session, 1)).start();

        Browser media = new Browser(port, "/media");
        media.send(0x81, "{\"t\":\"attach\",\"proto\":2,\"token\":\"" + token + "\",\"sessionId\":\"s1-1\"}");
        assertTrue(new String(media.next(), StandardCharsets.UTF_8).contains("\"attached\""));
        byte[] header = media.next();
        assertEquals(1, header[0]);
        Map<String, Object> video = SyncProtocol.parseJsonObject(new String(header, 2, header.length - 2, StandardCharsets.UTF_8));
        assertEquals("avc1.42c01f", video.get("codec"));

        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        child.writeByte(2);
        child.writeLong(1000);
        child.writeByte(1);
        child.writeInt(frame.length);
        child.write(frame);
        byte[] sent = media.next();
        assertEquals(1, sent[0]);
        assertEquals(1000, new DataInputStream(new ByteArrayInputStream(sent, 2, 8)).readLong());
        assertArrayEquals(frame, Arrays.copyOfRange(sent, 10, sent.length));
        assertEquals("live", control.windowState().get("state"));

        // A tap on the window reaches the child's stdin as a pointer control packet (20: id, action, x, y).
        media.send(0x82, "\u0004\u0001{\"c\":\"input\",\"type\":\"pointer\",\"id\":1,\"action\":0,\"x\":10,\"y\":20}");
        byte[] pointer = {20, 1, 0, 0, 0, 0, 10, 0, 0, 0, 20};
        long deadline = System.currentTimeMillis() + 5000;
        while (!endsWith(window.stdin.toByteArray(), pointer) && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(endsWith(window.stdin.toByteArray(), pointer));

        // The phone closes the window: the child exits, and the browser is told.
        child.close();
        Map<String, Object> closed = control.windowState();
        assertEquals("closed", closed.get("state"));
        assertEquals("closed-by-phone", closed.get("reason"));
        assertTrue(gateway.sessions.isEmpty());
    }

    private static boolean endsWith(byte[] data, byte[] tail) {
        return data.length >= tail.length && Arrays.equals(Arrays.copyOfRange(data, data.length - tail.length, data.length), tail);
    }

    /** A browser WebSocket on one path. */
    private static final class Browser {
        private final Socket socket;
        private final DataInputStream in;

        Browser(int port, String path) throws IOException {
            socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: x\r\nOrigin: https://app.site.example\r\n"
                    + "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.readUnsignedByte());
        }

        void send(int opcode, String text) throws IOException {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(opcode);
            out.write(0x80 | data.length);
            byte[] mask = {1, 2, 3, 4};
            out.write(mask);
            for (int i = 0; i < data.length; i++) out.write(data[i] ^ mask[i & 3]);
            out.flush();
        }

        byte[] next() throws IOException {
            in.readUnsignedByte();
            int length = in.readUnsignedByte() & 0x7f;
            if (length == 126) length = in.readUnsignedShort();
            else if (length == 127) length = (int) in.readLong();
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        }

        /** The next window-state message on /ws. */
        Map<String, Object> windowState() throws IOException {
            while (true) {
                byte[] frame = next();
                Map<String, Object> message = SyncProtocol.parseJsonObject(
                        new String(frame, 2, frame.length - 2, StandardCharsets.UTF_8));
                if ("window-state".equals(message.get("c"))) return message;
            }
        }
    }

    /** A child whose stdout the test writes. */
    private static final class Child extends Process {
        private final InputStream stdout;
        final ByteArrayOutputStream stdin = new ByteArrayOutputStream();

        Child(InputStream stdout) {
            this.stdout = stdout;
        }

        @Override public OutputStream getOutputStream() { return stdin; }
        @Override public InputStream getInputStream() { return stdout; }
        @Override public InputStream getErrorStream() { return new ByteArrayInputStream(new byte[0]); }
        @Override public int waitFor() { return 0; }
        @Override public int exitValue() { return 0; }
        @Override public void destroy() { }
    }
}
