/*
 * Serves three uses through two untyped fields whose real types depend on the constructor used.
 * For message reading, stream is a DataInputStream and token the expected access string; for
 * timeouts, stream is a clipboard share task and token the timeout message; for relaying, stream
 * is a channel and token a task array. Each method casts the fields to the types its use needs, so
 * calling a method on an instance built for another use throws ClassCastException.
 */
package app.mirror;

import app.Log2;
import app.ble.peer.BleGattServer;
import app.ble.peer.BleSession;
import app.ble.peer.Channel;
import app.ble.peer.DeferredSend;
import app.bridge.BridgeHandler;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;

import agent.admin.OutputListener;
import util.Task2;
import agent.admin.Transport;

/** Multi-purpose holder for control-channel reading, timeouts and relaying BLE callbacks. */
public final class ControlChannel implements OutputListener {
    public final Object stream;
    public final Serializable token;
    public long deadline;

    public ControlChannel(Object stream, long attempts, Serializable token) {
        this.stream = stream;
        this.deadline = attempts;
        this.token = token;
    }

    public ControlChannel(DataInputStream input, String token) {
        this.stream = input;
        this.token = token;
    }

    public ControlChannel(long attempts, String token, String stream) {
        this.token = token;
        this.stream = stream;
        this.deadline = attempts;
    }

    @Override
    public void onDone() {
        // The work is posted onto the GATT server's host so it runs there with the captured
        // deadline and tasks.
        BridgeHandler handler = ((Channel) stream).transport;
        Task2[] tasks = (Task2[]) token;
        BleSession session = (BleSession) handler.target;
        ((BleGattServer) session.channel.server).host
                .post(new RecheckTask(this, deadline, tasks, 1));
    }

    /** Throws once the deadline has passed; otherwise sets a timeout of at most five seconds. */
    public void checkTimeout() throws InterruptedIOException {
        // deadline is an absolute time in nanoTime milliseconds: with deadline 12000 and now 9000,
        // remainingMs is 3000 and the timeout is 3000; with now 4000 it is 8000, capped to 5000.
        long remainingMs = deadline - (System.nanoTime() / 1000000L);
        if (remainingMs <= 0L) {
            // The token string is used as the exception message.
            throw new InterruptedIOException((String) token);
        } else {
            int timeout = (int) Math.min(remainingMs, 5000);
            Tasks2.ClipboardShareTask transport = (Tasks2.ClipboardShareTask) stream;
            ((Transport) transport.delegate).setTimeout(timeout);
        }
    }

    /**
     * Reads one control message: a type byte, then a length-prefixed token. Unknown types throw;
     * a token mismatch bumps the counter and is returned as {@code kind == 0}.
     */
    public com.google.android.gms.internal.firebase_auth_api.x_2 readControlMessage()
            throws IOException, InvalidAlgorithmParameterException {
        DataInputStream input = (DataInputStream) this.stream;
        int rawType;
        try {
            rawType = input.readUnsignedByte();
        } catch (EOFException endOfStream) {
            // End of stream before a type byte returns null, not an exception.
            return null;
        }

        // Types 4, 10 and 11 map to kinds 1, 2 and 3; any other byte throws.
        int kind = switch (rawType) {
            case 4 -> 1;
            case 10 -> 2;
            case 11 -> 3;
            default -> 0;
        };
        if (kind == 0) {
            throw new androidx.datastore.preferences.protobuf.l_2(
                    Log2.withNumber(rawType, "camera session refuses control type ")
            );
        } else {
            // The token length is an unsigned 16-bit value limited to 1 through 128 bytes, so zero
            // or anything longer throws before the token is read.
            int accessLength = input.readUnsignedShort();
            if (accessLength <= 0 || accessLength > 128) {
                throw new IOException(ShareMessages.surround(accessLength, "control token length ", " out of range"));
            } else {
                byte[] accessBytes = new byte[accessLength];
                input.readFully(accessBytes);
                String access = new String(accessBytes, CharsetConstants.UTF8);
                if (!((String) this.token).equals(access)) {
                    // Here deadline serves as a mismatch counter; a bad token is reported as kind
                    // 0 rather than thrown.
                    ++this.deadline;
                    return new com.google.android.gms.internal.firebase_auth_api.x_2(0, 3);
                } else {
                    return new com.google.android.gms.internal.firebase_auth_api.x_2(kind, 3);
                }
            }
        }
    }

    @Override
    public void onOutput(int kindCode, String suspendedRequest, String completedRequest) {
        BridgeHandler handler = ((Channel) stream).transport;
        DeferredSend task = new DeferredSend(this, deadline, suspendedRequest, kindCode, completedRequest);
        BleSession session = (BleSession) handler.target;
        ((BleGattServer) session.channel.server).host.post(task);
    }
}
