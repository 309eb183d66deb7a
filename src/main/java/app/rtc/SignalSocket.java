package app.rtc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import agent.admin.ByteReader;
import app.dradenex.ApkPathResolver;

/**
 * The client end of the signaling WebSocket (opened by {@code http.HttpClient.openWebSocket}):
 * text messages out, masked as a client must (RFC 6455, 5.3), whole messages in.
 */
public final class SignalSocket {
    private static final SecureRandom random = new SecureRandom();

    public final Socket socket;
    public final InputStream in;
    public final OutputStream out;
    public volatile boolean closed;

    public SignalSocket(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    public void send(String text) throws IOException {
        if (closed) throw new IOException("signaling socket closed");
        writeMasked(1, text.getBytes(StandardCharsets.UTF_8));
    }

    /** One message: position is the opcode (1 text, 8 close), data the payload; null at end of stream. */
    public ByteReader receive() throws IOException {
        return ApkPathResolver.readFrame(in, out, null);
    }

    /** Sends a close frame (status 1000) with the reason; failures are ignored, as on a closing socket. */
    public void sendControl(String reason) {
        byte[] text = reason.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[Math.min(text.length, 123) + 2];
        payload[0] = (byte) (1000 >> 8);
        payload[1] = (byte) (1000 & 0xff);
        System.arraycopy(text, 0, payload, 2, payload.length - 2);
        try {
            writeMasked(8, payload);
        } catch (IOException ignored) {
        }
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void writeMasked(int opcode, byte[] payload) throws IOException {
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        int length = payload.length;
        byte[] frame = new byte[(length < 126 ? 2 : length < 65536 ? 4 : 10) + 4 + length];
        int at = 0;
        frame[at++] = (byte) (0x80 | opcode);
        if (length < 126) {
            frame[at++] = (byte) (0x80 | length);
        } else if (length < 65536) {
            frame[at++] = (byte) (0x80 | 126);
            frame[at++] = (byte) (length >>> 8);
            frame[at++] = (byte) length;
        } else {
            frame[at++] = (byte) (0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) frame[at++] = (byte) ((long) length >>> shift);
        }
        System.arraycopy(mask, 0, frame, at, 4);
        at += 4;
        for (int i = 0; i < length; i++) frame[at + i] = (byte) (payload[i] ^ mask[i & 3]);
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }
}
