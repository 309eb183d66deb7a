package agent.admin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Collects a command's output up to 64 KiB; the rest is read and dropped. */
public final class CappedOutput {
    public static final int LIMIT = 65536;
    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public synchronized void append(byte[] data, int length) {
        int room = LIMIT - bytes.size();
        if (room > 0) bytes.write(data, 0, Math.min(room, length));
    }

    public synchronized String contents() {
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
