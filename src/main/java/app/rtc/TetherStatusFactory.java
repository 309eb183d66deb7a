package app.rtc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import android.net.ConnectivityManager;
import android.net.Network;

import agent.admin.SyncProtocol;

/** Static helpers (a merged utility class); only the members in use are here. */
public final class TetherStatusFactory {
    private TetherStatusFactory() {
    }

    /**
     * Uninstalls a package for one user, or clears its data, through the package manager shell
     * ({@code pm uninstall|clear --user <user> <package>}); throws unless pm reports Success.
     */
    public static void uninstallOrClearData(String packageName, int userId, boolean uninstall)
            throws IOException {
        String verb = uninstall ? "uninstall" : "clear";
        Process process = new ProcessBuilder("/system/bin/pm", verb, "--user",
                Integer.toString(userId), packageName).redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("pm " + verb + " timed out");
            }
            output = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IOException("pm " + verb + " interrupted", e);
        }
        if (process.exitValue() != 0 || !output.contains("Success")) {
            throw new IOException("pm " + verb + " failed: " + output);
        }
    }

    /** The ConnectivityManager of the shell context, or null where there is none. */
    public static ConnectivityManager getConnectivityManager() {
        try {
            return SyncProtocol.getShellContext().getSystemService(ConnectivityManager.class);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Resolves a host through the active network's DNS; null when there is none or it fails. */
    public static InetAddress[] resolveAddresses(String host) {
        ConnectivityManager cm = getConnectivityManager();
        try {
            Network network = cm == null ? null : cm.getActiveNetwork();
            return network == null ? null : network.getAllByName(host);
        } catch (Throwable t) {
            return null;
        }
    }
}
