package dradenex;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Finds the uid that owns a loopback TCP connection from the kernel's socket table ({@code
 * /proc/net/tcp} or {@code tcp6}): the row whose local port is the peer's port and whose remote
 * port is ours.
 */
public final class Dradenex {
    /**
     * Where the socket tables are read ({@code /proc/net}). Only a test points it elsewhere, to
     * a table that shows the loopback peer under an app uid, as on a device.
     */
    public static volatile String procNet = "/proc/net";

    private Dradenex() {
    }

    /** The uid owning the socket bound to peerPort and connected to localPort, or -1. */
    public static int findUid(int peerPort, int localPort, String table) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(table), StandardCharsets.US_ASCII))) {
            reader.readLine(); // header
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 8) continue;
                if (port(fields[1]) == peerPort && port(fields[2]) == localPort) {
                    return Integer.parseInt(fields[7]);
                }
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return -1;
    }

    /** The port of an "ADDRESS:PORT" column (hex). */
    private static int port(String column) {
        int colon = column.lastIndexOf(':');
        return colon < 0 ? -1 : Integer.parseInt(column.substring(colon + 1), 16);
    }
}
