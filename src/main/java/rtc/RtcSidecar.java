package rtc;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import app.dradenex.GatewayCallback;
import glue.ServerCallback;

/**
 * The web gateway's RTC carrier (WebRTC data channels through the cloud signaling relay, so the
 * panel reaches the phone off the LAN). The WebRTC stack is not in this build: constructing one
 * fails, and the gateway then runs with "RTC transport disabled" (status {@code rtcAvailable:
 * false}).
 */
public final class RtcSidecar {
    public final Object lock = new Object();
    public volatile RtcPeer peer;

    public RtcSidecar(File dataDir, ServerCallback callback, Object rtcConfig, GatewayCallback listener) {
        throw new UnsupportedOperationException("WebRTC is not in this build");
    }

    public static void log(String message) {
        System.err.println("[DraveTix RTC] " + message);
    }

    public Collection<Object> activeSessions() {
        return Collections.emptyList();
    }

    public void setPanelAccess(boolean web, boolean rtc) {
    }

    public void resume() {
    }

    public void stop() {
    }

    public void acceptConnectCode(String codeKey) {
    }
}
