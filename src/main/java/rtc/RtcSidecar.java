package rtc;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;

import agent.admin.AnswerResult;
import agent.admin.OutputListener;
import agent.admin.RequestFilter;
import app.mirror.AcceptLoop;
import app.rtc.MacLinkHub;
import app.rtc.PeerEndpoint;
import app.rtc.RtcCrypto;
import app.rtc.SignalingClient;
import app.rtc.SignalingListener;
import glue.ServerCallback;

/**
 * The web gateway's RTC carrier (WebRTC data channels through the cloud signaling server, so the
 * panel reaches the phone off the LAN). While web access or the pairing window is on it keeps a
 * device room of its own on the signaling server; {@link #acceptConnectCode} announces the room
 * a connect code derives ({@code MacLinkHub.deriveRoomId("dravetix-rtc-room-v1", code key)}) as
 * its alias, so a panel holding the code finds it. A panel's offer is answered by a
 * {@link PeerEndpoint} keyed by the code, whose "amdp" data channels go to the web server as
 * accepted connections ({@link ServerCallback} 29). One panel session at a time; it is also the
 * session's candidate output.
 */
public final class RtcSidecar implements SignalingListener, OutputListener {
    public final Object lock = new Object();
    public volatile RtcPeer peer;
    public final File dataDir;
    public final RequestFilter callback;
    public final Object rtcConfig;
    public final Runnable listener;
    /** This device's room: 16 random bytes, hex. */
    public final String roomId;
    public final ArrayList<String> aliases = new ArrayList<>();
    public byte[] codeKey;
    public boolean webAccess;
    public boolean rtcAccess;
    public boolean stopped;
    public SignalingClient deviceRoom;
    public PeerEndpoint session;

    public RtcSidecar(File dataDir, RequestFilter callback, Object rtcConfig, Runnable listener) {
        this.dataDir = dataDir;
        this.callback = callback;
        this.rtcConfig = rtcConfig;
        this.listener = listener;
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        roomId = RtcCrypto.toHex(id);
    }

    public static void log(String message) {
        System.err.println("[DraveTix RTC] " + message);
    }

    /** The panel sessions now up (callers hold {@link #lock}). */
    public Collection<Object> activeSessions() {
        ArrayList<Object> sessions = new ArrayList<>();
        if (session != null) sessions.add(session);
        return sessions;
    }

    public void setPanelAccess(boolean web, boolean rtc) {
        synchronized (lock) {
            webAccess = web;
            rtcAccess = rtc;
        }
    }

    /** Joins the device room unless it is joined, stopped or no access is on. */
    public void resume() {
        SignalingClient room;
        synchronized (lock) {
            if (stopped || deviceRoom != null || !(webAccess || rtcAccess)) return;
            room = deviceRoom = new SignalingClient(roomId, this);
        }
        Thread worker = new Thread(new AcceptLoop(room, 13), "rtc-sidecar-signal");
        worker.setDaemon(true);
        room.workerThread = worker;
        worker.start();
    }

    /** Joins the device room now, as the pairing window does (RtcSelfTest's device mode); false once stopped. */
    public boolean openSignalingWindow() {
        synchronized (lock) {
            if (stopped) return false;
            rtcAccess = true;
        }
        resume();
        return true;
    }

    /** One line of state for the self-test's log. */
    public String describeState() {
        synchronized (lock) {
            return "room=" + roomId + " joined=" + (deviceRoom != null && deviceRoom.connected) + " aliases="
                    + aliases.size() + " session=" + (session != null) + " web=" + webAccess + " rtc=" + rtcAccess;
        }
    }

    public void stop() {
        SignalingClient room;
        PeerEndpoint ended;
        synchronized (lock) {
            stopped = true;
            room = deviceRoom;
            deviceRoom = null;
            ended = session;
            session = null;
        }
        if (room != null) room.stop();
        if (ended != null) ended.onDisconnected();
    }

    /** Announces the connect code's room as this device's alias (now, and on every join). */
    public void acceptConnectCode(String connectCode) {
        byte[] key = RtcCrypto.codeKeyBytes(connectCode);
        String alias = MacLinkHub.deriveRoomId("dravetix-rtc-room-v1", key);
        SignalingClient room;
        synchronized (lock) {
            codeKey = key;
            if (!aliases.contains(alias)) aliases.add(alias);
            room = deviceRoom;
        }
        if (room != null) room.sendAlias(alias);
    }

    @Override
    public AnswerResult negotiate(SignalingClient client, String offerSdp) {
        byte[] key;
        PeerEndpoint replaced;
        synchronized (lock) {
            if (codeKey == null || client != deviceRoom) return null;
            key = codeKey;
            replaced = session;
            session = null;
        }
        if (replaced != null) replaced.onDisconnected();
        PeerEndpoint answering = PeerEndpoint.create("web-panel", key, this, callback, 65536);
        if (answering == null) return null;
        AnswerResult answer = answering.onOfferReceived(offerSdp);
        synchronized (lock) {
            session = answering;
        }
        listener.run();
        return answer;
    }

    @Override
    public void onIceCandidate(SignalingClient sender, String sdpMid, int sdpMLineIndex, String candidate) {
        PeerEndpoint current;
        synchronized (lock) {
            current = session;
        }
        if (current != null) current.addRemoteCandidate(sdpMLineIndex, sdpMid, candidate);
    }

    @Override
    public void onPeerLeft(String reason) {
        log("the panel left: " + reason);
    }

    /** The room is joined again 5 s after it closed, while the sidecar runs. */
    @Override
    public void onSignalingClosed(SignalingClient sender, boolean leaveRequested, String reason) {
        log("device room closed: " + reason);
        synchronized (lock) {
            if (deviceRoom == sender) deviceRoom = null;
        }
        MacLinkHub.startDaemon("rtc-sidecar-rejoin", () -> {
            try {
                Thread.sleep(5000L);
                resume();
            } catch (InterruptedException ignored) {
            }
        });
    }

    @Override
    public void onRoomJoined(SignalingClient sender) {
        ArrayList<String> known;
        synchronized (lock) {
            known = new ArrayList<>(aliases);
        }
        for (String alias : known) sender.sendAlias(alias);
    }

    @Override
    public void onPeerJoined(SignalingClient sender, String roomId) {
        log("a panel joined the device room");
    }

    /** The session's local candidates go to the panel through the device room. */
    @Override
    public void onOutput(int sdpMLineIndex, String sdpMid, String candidate) {
        SignalingClient room;
        synchronized (lock) {
            room = deviceRoom;
        }
        if (room != null) room.sendCandidate(sdpMLineIndex, sdpMid, candidate);
    }

    /** The session's connection failed: it ends. */
    @Override
    public void onDone() {
        PeerEndpoint ended;
        synchronized (lock) {
            ended = session;
            session = null;
        }
        if (ended != null) ended.onDisconnected();
        listener.run();
    }
}
