/*
 * Wraps the mirror server for three jobs: resolving text through the server, forwarding an http
 * URL to the peer and blocking for its answer, and writing six flag booleans. The forward
 * registers a latch in the server's listener map under a fresh token, sends the request, then
 * waits on the latch until it is signaled or three seconds pass.
 */
package app.mirror;

import android.os.SystemClock;

import app.Log2;

import com.mirotra.andfiles.helper.MirrorServerMain;

import java.io.DataOutputStream;
import java.io.IOException;

/** Forwards Android URLs to the Mac and writes the mirror's feature flags. */
public final class UrlForwarder implements StringTransform, Writable {
    public final MirrorServerMain mirrorServer;

    public UrlForwarder(MirrorServerMain server) {
        this.mirrorServer = server;
    }

    @Override
    public final String transform(String url) {
        mirrorServer.getClass();
        return MirrorServerMain.resolveText(10000L, url);
    }

    /** Forwards one http URL to the Mac and waits up to three seconds for its answer. */
    public boolean forwardUrlToMac(String url) {
        MirrorServerMain server = mirrorServer;
        server.getClass();
        if (!MirrorUtils.isHttpUrl(url)) {
            return false;
        }

        FlagLatch response = new FlagLatch();
        long requestToken;
        synchronized (server.listenerMap) {
            // Tokens come from lastActivityMs under the map lock; once incrementing overflows to a
            // value at or below zero, the counter restarts at 1.
            requestToken = server.lastActivityMs;
            server.lastActivityMs = requestToken + 1L;
            if (server.lastActivityMs <= 0L) {
                server.lastActivityMs = 1L;
            }
            server.listenerMap.put(requestToken, response);
        }

        boolean forwarded;
        try {
            server.sendOpenUrl(requestToken, url.trim());
            synchronized (response) {
                long deadline = SystemClock.uptimeMillis() + Math.max(0L, 3000L);
                // The loop rechecks the flag after each wait, so early or spurious wakeups only
                // shorten the next wait and never end it.
                while (true) {
                    if (response.signaled) {
                        forwarded = response.result;
                        break;
                    }
                    long remaining = deadline - SystemClock.uptimeMillis();
                    if (remaining <= 0L) {
                        forwarded = false;
                        break;
                    }
                    response.wait(remaining);
                }
            }
        } catch (Throwable t) {
            forwarded = false;
            // On a failure the entry is removed and the latch is signaled false before logging.
            synchronized (server.listenerMap) {
                server.listenerMap.remove(requestToken);
            }
            response.signal(false);
            Log2.logFailure(t, new StringBuilder("Failed to forward Android URL to Mac: "));
            return forwarded;
        }

        // A timed-out or refused request has its entry removed; a successful one leaves it in the
        // map.
        if (!forwarded) {
            synchronized (server.listenerMap) {
                server.listenerMap.remove(requestToken);
            }
        }
        return forwarded;
    }

    @Override
    public final void writeTo(DataOutputStream output) throws IOException {
        MirrorServerMain server = this.mirrorServer;
        DisplaySession displayInfo = server.displayInfo;
        boolean interactive = true;
        // The first two flags are always written as true.
        output.writeBoolean(interactive);
        output.writeBoolean(interactive);
        output.writeBoolean(server.mirrorKind == 1);
        // Fused only in fusion mode, and only when the active display matches the session's target
        // display.
        boolean fused = server.isFusionMode()
                && displayInfo != null
                && server.activeDisplayId == displayInfo.targetDisplay;
        output.writeBoolean(fused);
        output.writeBoolean(!server.focusStarted);
        boolean inputReady = displayInfo != null
                && displayInfo.isPreferredClientReady()
                && server.input != null
                && server.output != null;
        output.writeBoolean(inputReady);
    }
}
