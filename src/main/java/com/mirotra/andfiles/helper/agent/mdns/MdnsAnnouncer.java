/*
 * Advertises this agent over multicast DNS. It builds PTR, SRV, TXT and A records through
 * MdnsPacket and sends them on every interface that is up, supports multicast, is not loopback or
 * point-to-point and has an IPv4 address. start() creates a handler thread whose first task opens
 * the socket, registers for connectivity changes, starts a receive thread and sends a burst of
 * announces, then re-announces every 15 minutes. A daemon thread reads incoming queries, checks
 * them with MdnsQuery and posts answers back to the handler thread, so every send and the timing
 * fields stay on that one thread. stop() unregisters the callback, cancels pending posts and sends
 * goodbye records on the handler thread before closing the socket.
 */
package com.mirotra.andfiles.helper.agent.mdns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public final class MdnsAnnouncer {
    private static final String MULTICAST_GROUP = "224.0.0.251";
    private static final int MDNS_PORT = 5353;

    /**
     * 15 * 60,000 ms = 900,000 ms between periodic re-announces.
     */
    private static final long ANNOUNCE_PERIOD_MS = 15 * 60_000L;
    /**
     * A burst is three announces at 0 s, 1 s and 2 s: the first is sent at once and the others are
     * posted with delays of i * 1000 ms for i = 1 and 2.
     */
    private static final int ANNOUNCE_BURST_COUNT = 3;
    private static final long ANNOUNCE_BURST_INTERVAL_MS = 1000L;
    private static final long ANSWER_MIN_INTERVAL_MS = 1000L;
    /**
     * receive() truncates longer datagrams, so the query parser sees at most the first 2048 bytes.
     */
    private static final int RECEIVE_BUFFER_SIZE = 2048;

    /**
     * Pairs an interface with the first non-loopback IPv4 address found on it; that address
     * becomes the A record in packets sent on that interface.
     */
    private static final class InterfaceBinding {
        final NetworkInterface networkInterface;
        final Inet4Address address;

        InterfaceBinding(NetworkInterface networkInterface, Inet4Address address) {
            this.networkInterface = networkInterface;
            this.address = address;
        }
    }

    /**
     * Derives the advertised values from a device id. With deviceId "ABCDEF0123456789XY",
     * instanceLabel is "AMDA-abcdef01", hostLabel is "amda-abcdef01" and idHex16 is
     * "abcdef0123456789". A null id gives "AMDA-", "amda-" and an empty idHex16.
     */
    public static final class Identity {
        public final String instanceLabel;
        public final String hostLabel;
        public final String idHex16;
        public final int port;
        public final int agentVersionCode;
        public final String deviceName;

        public Identity(String deviceId, int port, int agentVersionCode, String deviceName) {
            String idPrefix = prefix(deviceId, 8);
            this.instanceLabel = "AMDA-" + idPrefix;
            this.hostLabel = "amda-" + idPrefix;
            this.idHex16 = prefix(deviceId, 16);
            this.port = port;
            this.agentVersionCode = agentVersionCode;
            this.deviceName = truncateUtf8(deviceName == null ? "" : deviceName, 32);
        }

        /**
         * Lowercases with Locale.US so the result does not depend on the default locale. A value
         * shorter than len is returned whole, and null becomes "".
         */
        private static String prefix(String value, int len) {
            String s = value == null ? "" : value.toLowerCase(Locale.US);
            return s.length() >= len ? s.substring(0, len) : s;
        }

        private static String truncateUtf8(String s, int maxBytes) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            if (bytes.length <= maxBytes) return s;
            // Steps end back over UTF-8 continuation bytes (10xxxxxx) so the cut never splits a
            // character. If a 3-byte character fills bytes 30..32, bytes[32] and bytes[31] are
            // continuations, end stops at 30, and 30 bytes are kept.
            int end = maxBytes;
            while (end > 0 && (bytes[end] & 0xc0) == 0x80) end--;
            return new String(bytes, 0, end, StandardCharsets.UTF_8);
        }
    }

    private final Identity identity;
    /**
     * Fully qualified names used only for matching queries, e.g.
     * "AMDA-abcdef01._dravetix._tcp.local." and "amda-abcdef01.local.".
     */
    private final String instanceName;
    private final String hostName;
    // Shell-attributed Context for ConnectivityManager callback registration.
    private final Context attributionContext;
    /**
     * Guards started, stopped, thread, handler and the callback fields, which start(), stop(), the
     * handler thread and the receive thread touch from different threads.
     */
    private final Object lifecycleLock = new Object();

    /**
     * Volatile because the receive thread reads it while the handler thread opens and closes it.
     */
    private volatile MulticastSocket socket;
    /**
     * Written by openSocket and read by startReceiveLoop, both on the handler thread.
     */
    private boolean sendOnly;
    private HandlerThread thread;
    /**
     * Volatile because the receive thread reads it to post answers; null once stop() has run.
     */
    private volatile Handler handler;
    /**
     * Both flags only ever go from false to true, so an instance runs at most once and cannot be
     * restarted after stop().
     */
    private boolean started;
    private boolean stopped;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Stays null when the group name fails to resolve, and emitAllInterfaces then skips every
     * send.
     */
    private InetAddress groupAddress;
    /**
     * Elapsed-realtime of the last announce (goodbyes excluded); 0 means none yet, and
     * maybeAnswerQuery treats that as no throttle.
     */
    private long lastAnnounceElapsedMs;
    /**
     * Makes the skipped-emit message print at most once per instance.
     */
    private boolean emitSkippedLogged;

    /**
     * Reschedules itself under the lock only while running. After stop() no new post is made, and
     * removeCallbacksAndMessages drops the pending one.
     */
    private final Runnable periodicAnnounce = new Runnable() {
        @Override public void run() {
            announceAllInterfaces();
            synchronized (lifecycleLock) {
                Handler h = handler;
                if (h != null && started && !stopped) h.postDelayed(this, ANNOUNCE_PERIOD_MS);
            }
        }
    };

    public MdnsAnnouncer(Identity identity, Context attributionContext) {
        if (identity == null) throw new IllegalArgumentException("identity == null");
        this.identity = identity;
        this.attributionContext = attributionContext;
        this.instanceName = identity.instanceLabel + "." + MdnsPacket.SERVICE_TYPE;
        this.hostName = identity.hostLabel + ".local.";
    }

    public void start() {
        synchronized (lifecycleLock) {
            // The flag is claimed before the thread is built, so a second or concurrent start()
            // returns at once.
            if (started) return;
            started = true;
        }
        HandlerThread t = new HandlerThread("amdp-mdns");
        t.start();
        Handler h = new Handler(t.getLooper());
        synchronized (lifecycleLock) {
            // stop() ran while the thread was being created; that thread is quit and never
            // published, so stop() had nothing to clean up.
            if (stopped) {
                t.quitSafely();
                return;
            }
            thread = t;
            handler = h;
        }
        // Setup runs on the handler thread in this order: the socket must exist before the receive
        // loop and the burst use it, and registration needs handler already published.
        h.post(() -> {
            openSocket();
            registerNetworkCallback();
            startReceiveLoop();
            announceBurst();
            h.postDelayed(periodicAnnounce, ANNOUNCE_PERIOD_MS);
        });
    }

    public void stop() {
        Handler h;
        HandlerThread t;
        synchronized (lifecycleLock) {
            if (stopped) return;
            stopped = true;
            h = handler;
            t = thread;
            handler = null;
            thread = null;
        }
        // Done first so onAvailable and onLost cannot post new bursts during shutdown.
        unregisterNetworkCallback();
        // h is null when stop() ran before start() published its handler; no socket was opened
        // then.
        if (h == null) return;
        // Drops pending periodic and burst posts, and the setup task too if it has not run, in
        // which case the goodbye below finds no socket and skips.
        h.removeCallbacksAndMessages(null);
        // quitSafely still runs messages already due, so this goodbye-and-close task runs before
        // the looper ends.
        h.post(() -> {
            announceGoodbyeAllInterfaces();
            closeSocket();
        });
        if (t != null) t.quitSafely();
    }

    private boolean isRunning() {
        synchronized (lifecycleLock) {
            return started && !stopped;
        }
    }

    private void openSocket() {
        try {
            // The system property points the announcer at another group, e.g. an address of this
            // machine when it runs off the device.
            groupAddress = InetAddress.getByName(System.getProperty("dravetix.mdns.group", MULTICAST_GROUP));
        } catch (IOException e) {
            System.err.println("[DraveTix Device Agent] mDNS group address unavailable: " + e.getMessage());
            return;
        }
        MulticastSocket bound = null;
        try {
            // Created unbound from a null address so SO_REUSEADDR is set before the bind to 5353,
            // letting it share the port with other mDNS sockets on the host.
            MulticastSocket s = new MulticastSocket((SocketAddress) null);
            bound = s;
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(MDNS_PORT));
            // mDNS packets are sent with IP TTL 255.
            s.setTimeToLive(255);
            joinGroupOnInterfaces(s);
            socket = s;
            sendOnly = false;
        } catch (IOException bindFailure) {
            // Releases the port and any joined groups of the partly set-up socket before falling
            // back.
            if (bound != null) bound.close();
            System.err.println("[DraveTix Device Agent] mDNS bind " + MDNS_PORT
                + " failed, send-only: " + bindFailure.getMessage());
            try {
                // Fallback on an ephemeral port: it can still multicast announces but never
                // receives queries, so startReceiveLoop skips it.
                MulticastSocket s = new MulticastSocket();
                s.setTimeToLive(255);
                socket = s;
                sendOnly = true;
            } catch (IOException e) {
                System.err.println("[DraveTix Device Agent] mDNS send socket unavailable: " + e.getMessage());
                // With no socket every emit returns early after logging once.
                socket = null;
            }
        }
    }

    // Best-effort: a failed join on one interface is logged and skipped.
    private void joinGroupOnInterfaces(MulticastSocket s) {
        // Membership follows the interface list at open time; the network callbacks only
        // re-announce.
        InetSocketAddress group = new InetSocketAddress(groupAddress, MDNS_PORT);
        for (InterfaceBinding b : activeInterfaces()) {
            try {
                s.joinGroup(group, b.networkInterface);
            } catch (IOException e) {
                System.err.println("[DraveTix Device Agent] mDNS join group failed on "
                    + b.networkInterface.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Clearing the field first makes emits and the receive loop see null; close() also makes a
     * blocked receive() throw, which ends the loop quietly.
     */
    private void closeSocket() {
        MulticastSocket s = socket;
        socket = null;
        if (s != null && !s.isClosed()) s.close();
    }

    // Only a bound (not send-only) socket can receive queries.
    private void startReceiveLoop() {
        MulticastSocket s = socket;
        if (s == null || sendOnly) return;
        Thread rx = new Thread(this::receiveLoop, "amdp-mdns-rx");
        // Daemon, so it never keeps the process alive; it exits when the socket closes or stop()
        // is seen.
        rx.setDaemon(true);
        rx.start();
    }

    // Closing the socket on stop() ends the loop; any other IOException stops reception
    // for good while announcing keeps running.
    private void receiveLoop() {
        // One buffer serves every packet; each query is checked before the next receive()
        // overwrites it.
        byte[] buf = new byte[RECEIVE_BUFFER_SIZE];
        while (isRunning()) {
            MulticastSocket s = socket;
            if (s == null || s.isClosed()) return;
            // A fresh packet each round resets the length to the full buffer, which receive() then
            // shrinks to the datagram size.
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
            try {
                s.receive(pkt);
            } catch (IOException e) {
                // Silent when the exception came from stop() closing the socket.
                if (isRunning() && !s.isClosed()) {
                    System.err.println("[DraveTix Device Agent] mDNS receive stopped: "
                        + e.getMessage() + " (query answering disabled; announce continues)");
                }
                return;
            }
            if (MdnsQuery.matchesLocalRecords(pkt.getData(), pkt.getLength(), instanceName, hostName)) {
                Handler h = handler;
                // Answering is posted to the handler thread so sends and lastAnnounceElapsedMs
                // stay on one thread.
                if (h != null) h.post(this::maybeAnswerQuery);
            }
        }
    }

    // Answers matching queries with a full re-announce, at most once per ANSWER_MIN_INTERVAL_MS.
    private void maybeAnswerQuery() {
        long now = SystemClock.elapsedRealtime();
        // With the last announce at 10,000 ms, a query at 10,600 ms (600 < 1000) is dropped and
        // one at 11,200 ms re-announces. Answers go out as ordinary multicast announces.
        if (lastAnnounceElapsedMs != 0L && now - lastAnnounceElapsedMs < ANSWER_MIN_INTERVAL_MS) return;
        announceAllInterfaces();
    }

    // Pending burst posts are cancelled by stop()'s removeCallbacksAndMessages.
    private void announceBurst() {
        Handler h = handler;
        // handler is null after stop(), so no burst is scheduled once stopping has begun.
        if (h == null) return;
        announceAllInterfaces();
        for (int i = 1; i < ANNOUNCE_BURST_COUNT; i++) {
            h.postDelayed(this::announceAllInterfaces, i * ANNOUNCE_BURST_INTERVAL_MS);
        }
    }

    // Sends one packet per interface, each with that interface's IPv4 address in the A record.
    private void announceAllInterfaces() {
        emitAllInterfaces(false);
    }

    private void announceGoodbyeAllInterfaces() {
        emitAllInterfaces(true);
    }

    private void emitAllInterfaces(boolean goodbye) {
        MulticastSocket s = socket;
        if (s == null || s.isClosed() || groupAddress == null) {
            if (!emitSkippedLogged) {
                emitSkippedLogged = true;
                System.err.println("[DraveTix Device Agent] mDNS emit skipped: socket unavailable, device is not discoverable via mDNS");
            }
            return;
        }
        // Only announces count toward the answer throttle; goodbyes leave the timestamp unchanged.
        if (!goodbye) lastAnnounceElapsedMs = SystemClock.elapsedRealtime();
        // Interfaces are re-enumerated on every emit, so address changes are picked up without
        // reopening the socket.
        for (InterfaceBinding b : activeInterfaces()) {
            try {
                MdnsPacket.Params params = new MdnsPacket.Params(
                    identity.instanceLabel, identity.hostLabel, identity.port,
                    identity.agentVersionCode, identity.idHex16, identity.deviceName,
                    b.address.getAddress());
                byte[] pkt = goodbye ? MdnsPacket.buildGoodbye(params) : MdnsPacket.buildAnnounce(params);
                // The socket is shared across interfaces, so the outgoing interface is set right
                // before each send.
                s.setNetworkInterface(b.networkInterface);
                s.send(new DatagramPacket(pkt, pkt.length, groupAddress, MDNS_PORT));
            } catch (Exception e) {
                System.err.println("[DraveTix Device Agent] mDNS send failed on "
                    + b.networkInterface.getName() + ": " + e.getMessage());
            }
        }
    }

    private List<InterfaceBinding> activeInterfaces() {
        List<InterfaceBinding> out = new ArrayList<>();
        Enumeration<NetworkInterface> ifaces;
        try {
            ifaces = NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
            System.err.println("[DraveTix Device Agent] mDNS interface enumeration failed: " + e.getMessage());
            // An empty list makes emits and group joins do nothing this time.
            return out;
        }
        if (ifaces == null) return out;
        while (ifaces.hasMoreElements()) {
            NetworkInterface iface = ifaces.nextElement();
            try {
                if (!iface.isUp() || iface.isLoopback()) continue;
                if (!iface.supportsMulticast()) continue;
                if (iface.isPointToPoint()) continue;
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        out.add(new InterfaceBinding(iface, (Inet4Address) a));
                        // Only the first IPv4 address per interface is used.
                        break;
                    }
                }
            } catch (Exception ignored) {}
        }
        return out;
    }

    // Needs a shell-attributed context; without one only the startup and periodic
    // announces run.
    private void registerNetworkCallback() {
        if (attributionContext == null) {
            System.err.println("[DraveTix Device Agent] mDNS network callback unavailable: no shell-attributed context (startup + periodic announce only)");
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) attributionContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                // Callbacks run on h, the handler thread, so the bursts they start are serialized
                // with all other sends.
                @Override public void onAvailable(Network network) { announceBurst(); }
                @Override public void onLost(Network network) { announceBurst(); }
            };
            Handler h;
            synchronized (lifecycleLock) {
                // Reads handler under the lock; if stop() has already cleared it, nothing is
                // registered.
                if (stopped || handler == null) return;
                h = handler;
            }
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), cb, h);
            boolean raced;
            // If stop() ran during registration it found no callback to unregister, so the
            // registration is undone here instead of being stored.
            synchronized (lifecycleLock) {
                raced = stopped;
                if (!raced) {
                    connectivityManager = cm;
                    networkCallback = cb;
                }
            }
            if (raced) cm.unregisterNetworkCallback(cb);
        } catch (Throwable t) {
            // Leaves nothing for stop() to unregister after a failed registration.
            connectivityManager = null;
            networkCallback = null;
            System.err.println("[DraveTix Device Agent] mDNS network callback registration failed: " + t.getMessage());
        }
    }

    private void unregisterNetworkCallback() {
        ConnectivityManager cm;
        ConnectivityManager.NetworkCallback cb;
        // Taking and clearing both fields under the lock means a callback is unregistered at most
        // once.
        synchronized (lifecycleLock) {
            cm = connectivityManager;
            cb = networkCallback;
            connectivityManager = null;
            networkCallback = null;
        }
        if (cm == null || cb == null) return;
        // Errors are ignored because the announcer is stopping anyway.
        try { cm.unregisterNetworkCallback(cb); } catch (Throwable ignored) {}
    }
}
