/*
 * Writes a transfer request header followed by one of two payload layouts chosen by mode, all in
 * DataOutputStream big-endian order.
 */
package app.mirror;

import java.io.DataOutputStream;
import java.io.IOException;

import com.mirotra.andfiles.helper.MirrorDragOutSession;

public final class PacketWriter implements Writable {
    public final int mode;
    public final MirrorDragOutSession.TransferRequest header;
    public final ParcelableMessage payload;

    public PacketWriter(MirrorDragOutSession.TransferRequest header, ParcelableMessage payload, int mode) {
        this.mode = mode;
        this.header = header;
        this.payload = payload;
    }

    @Override
    public final void writeTo(DataOutputStream output) throws IOException {
        switch (mode) {
            case 0:
                MirrorDragOutSession.TransferRequest h = this.header;
                // Mode 0 layout: request id, item index, sequence, byte count, the bytes, then a
                // single byte of 1.
                output.writeLong(h.requestId);
                output.writeInt(h.itemIndex);
                ParcelableMessage p = this.payload;
                output.writeLong(p.sequence);
                byte[] data = p.extra;
                output.writeInt(data.length);
                output.write(data);
                output.writeByte(1); // trailing flag
                break;
            default:
                MirrorDragOutSession.TransferRequest h2 = this.header;
                // Other layout: request id, item index, timeout, byte count, then the enabled flag
                // before the bytes, so a reader must take the flag between the length and the
                // data.
                output.writeLong(h2.requestId);
                output.writeInt(h2.itemIndex);
                ParcelableMessage p2 = this.payload;
                output.writeLong(p2.timeoutNanos);
                byte[] text = p2.data;
                output.writeInt(text.length);
                output.writeBoolean(p2.enabled);
                output.write(text);
                break;
        }
    }
}
