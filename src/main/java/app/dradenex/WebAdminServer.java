/*
 * Runs a loopback-only admin endpoint for the web gateway, with replies as hand-built JSON
 * strings. startServer binds a local port and starts an AcceptLoop thread that is given this
 * object. handle passes each request line to handleRequest, which parses it, branches on its "op"
 * field and acts on the shared agent, clientStore, bleHost and lanHost. When the reply's Outcome
 * is flagged, handle then calls restarter.stop(). isAllowedUid checks a caller uid against the
 * uids that the package manager reports for packageName and caches a non-empty result in
 * allowedUids.
 */
package app.dradenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.Log2;
import com.mirotra.andfiles.wirelessadb.SystemAdbManagerCompat;
import app.mirror.AcceptLoop;
import app.mirror.MirrorConfig;
import rtc.RtcSidecar;
import agent.admin.ClientEntry;
import agent.admin.ClientStore;
import agent.admin.Lifecycle;
import agent.admin.PersistedString;
import agent.admin.Settings2;
import agent.admin.SyncProtocol;
import agent.admin.WakeTokens;

/**
 * Loopback TCP admin server. Binds the first free port in 127.0.0.1:13022-13031 and answers
 * one-line JSON requests that drive status/control operations (enable/disable, LAN/BLE mode,
 * disconnect, token tickets, sidecar status). {@link #isAllowedUid(int)} tells whether a caller
 * uid belongs to this package.
 */
public final class WebAdminServer {
    public final WebGatewayService agent;
    public final ClientStore clientStore;
    public final String packageName;
    /**
     * Set while a restart started by "agent.restart" is in progress, so that overlapping restart
     * requests start only one restart.
     */
    public final AtomicBoolean restartInProgress = new AtomicBoolean(false);

    /**
     * Assigned only inside the synchronized startServer, which returns this socket's port rather
     * than binding again once it is set.
     */
    public ServerSocket serverSocket;
    /**
     * Volatile and replaced as a whole array, so a reader sees either the old uid list or the new
     * one, never a partly filled array.
     */
    public volatile int[] allowedUids;

    /**
     * agent.restart treats a null restarter as unavailable, so callers may pass null when restarts
     * are not supported.
     */
    public WebAdminServer(WebGatewayService agent, ClientStore clientStore, String packageName, Lifecycle restarter, BleHost bleHost, LanHost lanHost) {
        this.agent = agent;
        this.clientStore = clientStore;
        this.packageName = packageName;
        this.restarter = restarter;
        this.bleHost = bleHost;
        this.lanHost = lanHost;
    }

    public final Lifecycle restarter;
    public final BleHost bleHost;
    public final LanHost lanHost;

    /**
     * Swallows any close failure; a null argument is a no-op.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (Exception ignored) {}
    }

    /**
     * Reads bytes up to '\n' and decodes them as UTF-8, dropping one trailing '\r', so "op\r\n"
     * yields "op". A bare "\n" yields "", and end of stream with nothing read yields null. A final
     * line without '\n' is returned as is, keeping any '\r'. At most 8192 bytes fit before the
     * newline: the next byte throws.
     */
    public static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        boolean sawAny = false;
        while ((value = input.read()) != -1) {
            if (value == '\n') {
                byte[] raw = line.toByteArray();
                int len = raw.length;
                if (len > 0 && raw[len - 1] == '\r') len--;
                return new String(raw, 0, len, StandardCharsets.UTF_8);
            }
            sawAny = true;
            if (line.size() >= 8 * 1024) throw new IOException("admin request line too long");
            line.write(value);
        }
        return sawAny ? new String(line.toByteArray(), StandardCharsets.UTF_8) : null;
    }

    /**
     * Flushes after each line so the peer receives the reply without waiting for further output.
     */
    public static void writeLine(OutputStream output, String line) throws IOException {
        output.write(line.getBytes(StandardCharsets.UTF_8));
        output.write('\n');
        output.flush();
    }

    /** Switches the LAN or BLE discovery mode and returns the resulting status JSON. */
    public final String setDiscovery(Map<String, Object> request) throws IOException {
        // The mode is looked up before the channel is checked, but a bad channel is reported
        // first. "ble" passes true to setMode and "lan" passes false.
        String channel = SyncProtocol.getStringOr(request, "channel", "");
        String modeValue = SyncProtocol.getStringOr(request, "mode", "");
        DeviceSelection mode = null;
        for (DeviceSelection value : DeviceSelection.values()) {
            if (value.value.equals(modeValue)) { mode = value; break; }
        }
        if (!"lan".equals(channel) && !"ble".equals(channel)) return "{\"ok\":false,\"error\":\"bad-channel\"}";
        if (mode == null) return "{\"ok\":false,\"error\":\"bad-mode\"}";
        bleHost.setMode("ble".equals(channel), mode);
        agent.publishStatus(false);
        return statusJson(agent.buildStatus());
    }

    /** Dispatches one admin request: maps op to handler, returns outcome JSON. */
    public final Outcome handleRequest(String line) {
        // Every reply, successful or not, is wrapped by Outcome.error. Only the restart branch
        // builds an Outcome with its flag set.
        Map<String, Object> request;
        try {
            request = SyncProtocol.parseJsonObject(line);
        } catch (IOException error) {
            return Outcome.error("{\"ok\":false,\"error\":\"bad-json\"}");
        }
        String op = SyncProtocol.getStringOr(request, "op", "");
        // One timestamp is taken per request, so the ticket that is issued and the outstanding
        // check use the same "now".
        long now = System.currentTimeMillis();
        try {
            switch (op) {
                case "web.status":
                    agent.publishStatus(false);
                    return Outcome.error(statusJson(agent.buildStatus()));
                case "web.toggle": {
                    boolean on = SyncProtocol.getBooleanOr(request, "on", false);
                    return Outcome.error(statusJson(agent.configureWebService(on)));
                }
                case "turn.url": {
                    // Persist the TURN URL; only republish status when it actually changed.
                    String url = SyncProtocol.getStringOr(request, "url", "").trim();
                    PersistedString turnUrl = Settings2.turnUrl;
                    boolean unchanged = url.equals(turnUrl.value);
                    turnUrl.set(url);
                    if (!unchanged) agent.publishStatus(true);
                    return Outcome.error("{\"ok\":true}");
                }
                case "discovery.set":
                    return Outcome.error(setDiscovery(request));
                case "token.list":
                    return Outcome.error(listClientsJson());
                case "token.revoke": {
                    return Outcome.error(revokeToken(SyncProtocol.getStringOr(request, "clientId", "")));
                }
                case "ticket.sign":
                    // The ttlMs value of 300000 ms (five minutes) is written into the reply here
                    // and is not read from the pool.
                    return Outcome.error("{\"ok\":true,\"ticket\":" + SyncProtocol.quoteJson(ApkPathResolver.encodeTicket(agent.pool.issueTicket(now))) + ",\"ttlMs\":300000}");
                case "ticket.state": {
                    // A negative decoded ticket reports outstanding false without consulting the
                    // pool.
                    long ticket = ApkPathResolver.decodeTicket(SyncProtocol.getStringOr(request, "ticket", ""));
                    return Outcome.error("{\"ok\":true,\"outstanding\":" + (ticket >= 0L && agent.pool.isOutstanding(ticket, now)) + "}");
                }
                case "pairing.toggle": {
                    boolean rtc = SyncProtocol.getBooleanOr(request, "on", false);
                    MirrorConfig status;
                    // Locking on agent keeps the flag change, the start or release, and the status
                    // snapshot together against other code that locks agent. Enabling when already
                    // enabled does nothing, while disabling always calls releaseRtc.
                    synchronized (agent) {
                        if (rtc) {
                            if (!agent.rtcEnabled) { agent.rtcEnabled = true; agent.ensureRtc(); }
                        } else {
                            agent.rtcEnabled = false;
                            agent.releaseRtc();
                        }
                        status = agent.buildStatus();
                    }
                    return Outcome.error(statusJson(status));
                }
                case "rtc.code": {
                    String connectCode = SyncProtocol.getStringOr(request, "codeKey", "");
                    if (connectCode.isEmpty()) return Outcome.error("{\"ok\":false,\"error\":\"missing-codeKey\"}");
                    boolean ok = false;
                    RtcSidecar sidecar = agent.rtcSidecar;
                    // With no sidecar the reply is still ok:true, with rtc:false, and no status is
                    // published.
                    if (sidecar != null) { sidecar.acceptConnectCode(connectCode); agent.publishStatus(false); ok = true; }
                    return Outcome.error("{\"ok\":true,\"rtc\":" + ok + "}");
                }
                case "adb.pair": {
                    String password = SyncProtocol.getStringOr(request, "password", "");
                    if (password.isEmpty()) return Outcome.error("{\"ok\":false,\"error\":\"empty-password\"}");
                    // Only the password is required. A missing serviceName is passed as an empty
                    // string.
                    SystemAdbManagerCompat.create().enablePairingByQrCode(
                            SyncProtocol.getStringOr(request, "serviceName", ""), password);
                    return Outcome.error("{\"ok\":true}");
                }
                case "battery.changed":
                    agent.pushBatteryInfo();
                    return Outcome.error("{\"ok\":true}");
                case "wake.id":
                    WakeTokens.wakeId.set(SyncProtocol.getStringOr(request, "wakeId", ""));
                    return Outcome.error("{\"ok\":true}");
                case "client.disconnect": {
                    String targetId = SyncProtocol.getStringOr(request, "clientId", "");
                    if (targetId.isEmpty()) return Outcome.error("{\"ok\":false,\"error\":\"missing-clientId\"}");
                    // If the id is not among lanHost's connected ids, the reply is ok:true.
                    // Otherwise it follows lanHost.isConnected(targetId). revokeClient runs in
                    // both cases.
                    boolean matchedActive = lanHost.connectedIds().contains(targetId);
                    boolean disconnected = !matchedActive || lanHost.isConnected(targetId);
                    agent.revokeClient(targetId, false);
                    return disconnected ? Outcome.error("{\"ok\":true}") : Outcome.error("{\"ok\":false,\"error\":\"disconnect-rejected\"}");
                }
                case "remote.disconnect":
                    return Outcome.error("{\"ok\":" + lanHost.isConnected(null) + "}");
                case "mac.link":
                    // Without an "on" key this only reports the current LAN link state.
                    if (request.containsKey("on")) lanHost.setEnabled(SyncProtocol.getBooleanOr(request, "on", false));
                    return Outcome.error(lanHost.toJson());
                case "agent.restart": {
                    Lifecycle restartAction = restarter;
                    if (restartAction == null) return Outcome.error("{\"ok\":false,\"error\":\"restart-unavailable\"}");
                    // A second caller during a restart gets ok:true without starting another.
                    if (!restartInProgress.compareAndSet(false, true)) return Outcome.error("{\"ok\":true}");
                    try {
                        restartAction.start();
                    } catch (IOException error) {
                        // Clears the flag on failure so a later request can try again. The
                        // rethrown error becomes an error reply in the outer catch.
                        restartInProgress.set(false);
                        throw error;
                    }
                    // The set flag makes handle call restarter.stop() after this reply is built.
                    // The null check above ensures restarter is non-null there.
                    return new Outcome(1, "{\"ok\":true}", true);
                }
                default:
                    return Outcome.error("{\"ok\":false,\"error\":\"unknown-op\"}");
            }
        } catch (Exception error) {
            // String.valueOf turns a null exception message into the text "null" before quoting.
            return Outcome.error("{\"ok\":false,\"error\":" + SyncProtocol.quoteJson(String.valueOf(error.getMessage())) + "}");
        }
    }

    public final String handle(String line) {
        Outcome outcome = handleRequest(line);
        // stop runs after handleRequest returns, so the reply payload is already prepared when the
        // restart lifecycle is stopped.
        if (outcome.flag) restarter.stop();
        return (String) outcome.payload;
    }

    public final boolean isAllowedUid(int uid) {
        // Only application uids are considered.
        if (uid < 10000 || uid > 19999) return false;
        // A cache hit returns at once. A miss runs the package-manager lookup again even when a
        // cache exists, so uids added later can still be found.
        int[] cached = allowedUids;
        if (cached != null) {
            for (int allowed : cached) if (allowed == uid) return true;
        }
        int[] resolved = new int[0];
        try {
            Process process = new ProcessBuilder("/system/bin/pm", "list", "packages", "-U", packageName)
                .redirectErrorStream(true)
                .start();
            try {
                // Waits up to 10 seconds for pm. On timeout the process is killed and resolved
                // stays empty. Output is read only after the process has exited.
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                } else {
                    StringBuilder output = new StringBuilder();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = process.getInputStream().read(buffer)) != -1) {
                        output.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
                    }
                    // Splits on any line break, and the first line that names this package wins,
                    // even when its uid list is empty.
                    findLine: for (String line : output.toString().split("\\R")) {
                        int[] parsed = parseUidLine(line);
                        if (parsed != null) {
                            resolved = parsed;
                            break findLine;
                        }
                    }
                }
            } finally {
                // Always runs, so the pm process is killed even after a normal exit or a read
                // failure.
                process.destroyForcibly();
            }
        } catch (Exception resolveError) {
            Log2.log("[DraveTix Web Gateway] ", "resolve helper uid failed: " + resolveError, System.err);
        }
        // Only a non-empty result is cached, so a failed lookup is retried on the next call.
        if (resolved.length > 0) allowedUids = resolved;
        for (int allowed : resolved) if (allowed == uid) return true;
        return false;
    }

    /**
     * Returns the uid list if this `pm list packages -U <pkg>` line names
     * THIS package, else null.
     */
    public final int[] parseUidLine(String line) {
        // For example "package:app.x uid:10123,10456" with packageName "app.x" yields [10123,
        // 10456]. Tokens may appear in any order.
        String pkg = null;
        String uids = null;
        for (String part : line.trim().split("\\s+")) {
            if (part.startsWith("package:")) pkg = part.substring("package:".length());
            else if (part.startsWith("uid:")) uids = part.substring("uid:".length());
        }
        if (pkg == null || !pkg.equals(packageName)) return null;
        // A matching line without "uid:" returns an empty array rather than null, which still
        // stops the caller's search.
        if (uids == null) return new int[0];
        String[] parts = uids.trim().split(",");
        int[] parsed = new int[parts.length];
        int count = 0;
        for (String value : parts) {
            String trimmed = value.trim();
            if (trimmed.isEmpty()) continue;
            // Empty and non-numeric entries are skipped, so "10123,abc" parses one value and the
            // array is compacted to [10123].
            try { parsed[count++] = Integer.parseInt(trimmed); } catch (NumberFormatException ignored) {}
        }
        if (count == parsed.length) return parsed;
        int[] compact = new int[count];
        System.arraycopy(parsed, 0, compact, 0, count);
        return compact;
    }

    public final synchronized int startServer() throws IOException {
        if (serverSocket != null) return serverSocket.getLocalPort();
        ServerSocket socket = null;
        IOException error = null;
        for (int port = 13022; port <= 13031; port++) {
            ServerSocket candidate = null;
            try {
                candidate = new ServerSocket();
                candidate.setReuseAddress(true);
                candidate.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
                socket = candidate;
                break;
            } catch (IOException bindError) {
                closeQuietly(candidate);
                error = bindError;
            }
        }
        // When every port fails, the last bind error is thrown.
        if (socket == null) throw error == null ? new IOException("no admin port available") : error;
        serverSocket = socket;
        Thread thread = new Thread(new AcceptLoop(this, 8), "web-admin-accept");
        // As a daemon, the accept thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    public final String statusJson(MirrorConfig status) {
        StringBuilder json = new StringBuilder();
        // In each appendQuoted call below, the second argument holds the text of the next key, so
        // every key is written one step ahead of its value. The reply ends with bleSupported
        // always true.
        json.append("{\"ok\":true,\"agentVersionCode\":").append(agent.protocolVersion);
        json.append(",\"webVersionCode\":128");
        json.append(",\"enabled\":").append(status.variableBitrate);
        json.append(",\"macEnabled\":").append(status.secure);
        json.append(",\"port\":").append(status.frameRate);
        json.append(",\"activeSessions\":").append(status.bitrate);
        json.append(",\"connectedName\":");
        String connected = "";
        String activeId = agent.getActiveClientId();
        if (activeId != null) {
            for (Object entry : clientStore.snapshotClients()) {
                ClientEntry client = (ClientEntry) entry;
                // Only a non-secure entry whose id equals the active client id supplies the name.
                // With no match, or a null name, an empty string is sent.
                if (client.secure || !activeId.equals(client.id)) continue;
                connected = client.name != null ? client.name : "";
                break;
            }
        }
        Log2.appendQuoted(connected, ",\"connected\":", json);
        json.append(agent.hasActiveClient());
        json.append(",\"rtcAvailable\":").append(agent.rtcSidecar != null);
        json.append(",\"lanMode\":");
        Log2.appendQuoted(bleHost.state().value, ",\"bleMode\":", json);
        Log2.appendQuoted(bleHost.bleState().value, ",\"bleSupported\":true}", json);
        // refresh runs after both modes have been read, so this reply shows the state from before
        // the refresh.
        bleHost.refresh();
        return json.toString();
    }

    public final String listClientsJson() throws IOException {
        // Copied into a new set so the active client id can be added without changing lanHost's
        // collection. The same set decides both which clients are listed and each one's
        // "connected" flag.
        Set<String> connectedIds = new HashSet<>(lanHost.connectedIds());
        String activeId = agent.getActiveClientId();
        if (activeId != null) connectedIds.add(activeId);
        ArrayList<ClientEntry> clients = clientStore.listActiveClients(connectedIds);
        StringBuilder json = new StringBuilder();
        json.append("{\"ok\":true,\"clients\":[");
        boolean first = true;
        for (ClientEntry client : clients) {
            if (!first) json.append(',');
            first = false;
            boolean connected = connectedIds.contains(client.id);
            json.append("{\"id\":");
            Log2.appendQuoted(client.id, ",\"name\":", json);
            Log2.appendQuoted(client.name, ",\"platform\":", json);
            Log2.appendQuoted(client.note, ",\"addedVia\":", json);
            Log2.appendQuoted(client.addedVia, ",\"lastSeenAt\":", json);
            // lastSeenAt is taken from updatedAt, and the platform field carries client.note.
            json.append(client.updatedAt);
            json.append(",\"connected\":").append(connected).append('}');
        }
        json.append("]}");
        return json.toString();
    }

    public final String revokeToken(String clientId) throws IOException {
        if (clientId.isEmpty()) return "{\"ok\":false,\"error\":\"missing-clientId\"}";
        // The reply reports only whether the store marked the client revoked. revokeClient is
        // called with true whether or not that succeeded.
        boolean revoked = clientStore.markRevoked(clientId);
        lanHost.isConnected(clientId);
        agent.revokeClient(clientId, true);
        return "{\"ok\":" + revoked + "}";
    }
}
