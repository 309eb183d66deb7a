// Stand-in for the ADB library's client (served by no registry): the adb wire protocol as far as the
// app uses it. connect() sends CNXN, upgrades to TLS with the app's key when adbd answers STLS and
// waits for adbd's CNXN; shellCommand() opens "shell:<command>" and hands each WRTE to the listener
// until adbd closes the stream.
package moe.shizuku.manager.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

public final class AdbClient implements Closeable {
    public static final int A_CNXN = 0x4e584e43;
    public static final int A_OPEN = 0x4e45504f;
    public static final int A_OKAY = 0x59414b4f;
    public static final int A_CLSE = 0x45534c43;
    public static final int A_WRTE = 0x45545257;
    public static final int A_STLS = 0x534c5453;
    public static final int A_VERSION = 0x01000001;
    public static final int A_STLS_VERSION = 0x01000000;
    public static final int MAX_PAYLOAD = 1024 * 1024;

    /** Receives the shell's output as adbd sends it. */
    public interface Listener {
        void onData(byte[] data);
    }

    /** One adb packet: a 24-byte little-endian header (command, arg0, arg1, length, checksum, magic), then data. */
    public static final class Message {
        public final int command;
        public final int arg0;
        public final int arg1;
        public final byte[] data;

        public Message(int command, int arg0, int arg1, byte[] data) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.data = data;
        }

        public static Message read(InputStream in) throws IOException {
            ByteBuffer header = ByteBuffer.wrap(readFully(in, 24)).order(ByteOrder.LITTLE_ENDIAN);
            int command = header.getInt();
            int arg0 = header.getInt();
            int arg1 = header.getInt();
            int length = header.getInt();
            header.getInt();
            if (header.getInt() != ~command || length < 0 || length > MAX_PAYLOAD) {
                throw new IOException("bad adb packet header");
            }
            return new Message(command, arg0, arg1, readFully(in, length));
        }

        public void write(OutputStream out) throws IOException {
            ByteBuffer packet = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            int checksum = 0;
            for (byte b : data) checksum += b & 0xff;
            packet.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(checksum).putInt(~command);
            packet.put(data);
            out.write(packet.array());
            out.flush();
        }

        private static byte[] readFully(InputStream in, int length) throws IOException {
            byte[] bytes = in.readNBytes(length);
            if (bytes.length != length) throw new IOException("adb connection closed");
            return bytes;
        }
    }

    private final String host;
    private final int port;
    private final AdbKey key;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    public AdbClient(String host, int port, AdbKey key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public void connect() throws IOException {
        socket = new Socket(host, port);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        new Message(A_CNXN, A_VERSION, MAX_PAYLOAD, "host::\0".getBytes(StandardCharsets.UTF_8)).write(out);
        Message answer = Message.read(in);
        if (answer.command == A_STLS) {
            new Message(A_STLS, A_STLS_VERSION, 0, new byte[0]).write(out);
            SSLSocket tls = (SSLSocket) key.getSslContext().getSocketFactory().createSocket(socket, host, port, true);
            tls.startHandshake();
            socket = tls;
            in = tls.getInputStream();
            out = tls.getOutputStream();
            answer = Message.read(in);
        }
        if (answer.command != A_CNXN) throw new IOException("adbd did not accept the connection");
    }

    public void shellCommand(String command, Listener listener) throws IOException {
        int localId = 1;
        new Message(A_OPEN, localId, 0, ("shell:" + command + "\0").getBytes(StandardCharsets.UTF_8)).write(out);
        while (true) {
            Message message = Message.read(in);
            if (message.arg1 != localId) continue;
            if (message.command == A_WRTE) {
                listener.onData(message.data);
                new Message(A_OKAY, localId, message.arg0, new byte[0]).write(out);
            } else if (message.command == A_CLSE) {
                new Message(A_CLSE, localId, message.arg0, new byte[0]).write(out);
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }
}
