/*
 * Drives a WebAdminServer through a fixed script of JSON ops and asserts on response substrings
 * and on flags or arrays that the test doubles expose. The steps depend on their order. web.toggle
 * on runs before web.status, which expects the endpoint to be enabled. ticket.sign supplies the
 * token that ticket.state queries. The disconnect doubles are changed between calls. The first
 * failed check throws, and main's catch switches the gateway off and exits with status 1.
 */
package com.mirotra.andfiles.helper.agent.web;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import agent.admin.ClientStore;
import agent.admin.Lifecycle;
import agent.admin.SyncProtocol;

import app.dradenex.BleHost;
import app.dradenex.LanHost;
import app.dradenex.WebAdminServer;
import app.dradenex.WebGatewayService;
import app.dradenex.DeviceSelection;
import app.dradenex.ApkPathResolver;

/**
 * Smoke test for the local-admin ops of {@link WebAdminServer}. The state directory is taken from
 * the first argument; the restart and disconnect hooks are test doubles backed by flags.
 */
public final class WebAdminSmoke {

    public static void main(String[] args) {
        // The directory is created if absent and is shared by the ClientStore and the gateway, so
        // state from an earlier run in the same path may still be present.
        final String statePath = args.length >= 1 ? args[0] : "/data/local/tmp/DraveTixWebSmoke";
        final File stateDir = new File(statePath);
        //noinspection ResultOfMethodCallIgnored
        stateDir.mkdirs();
        // Left null until construction succeeds, so the failure handler only tries to switch off a
        // gateway that exists.
        WebGatewayService gateway = null;
        try {
            final ClientStore store = new ClientStore(stateDir);
            gateway = new WebGatewayService(stateDir, store);

            final AtomicBoolean wsInterrupted = new AtomicBoolean(false);
            final AtomicBoolean activeInterrupted = new AtomicBoolean(false);
            // The agent.restart check at the end passes only if the server calls both start and
            // stop on this hook, because each sets a different flag.
            final Lifecycle tunnel = new Lifecycle() {
                @Override public void start() { wsInterrupted.set(true); }
                @Override public void stop() { activeInterrupted.set(true); }
            };
            // Index 0 is checked as the lan channel and index 1 as the ble channel; the checks
            // read this array directly, so they assume the host writes selections through to it.
            final DeviceSelection[] selections = new DeviceSelection[] { DeviceSelection.ON, DeviceSelection.ON };
            final BleHost lives = new BleHost(selections);

            // Client ids the disconnect hook reports as remote peers, and whether it lets
            // them be dropped.
            final HashSet<String> directClientIds = new HashSet<>();
            final AtomicBoolean disconnectRemote = new AtomicBoolean(false);
            // connectedIds returns the live set, so ids added later are seen. isConnected ignores
            // the id and only reflects the disconnectRemote flag.
            final LanHost disconnectSpy = new LanHost() {
                @Override public Set<String> connectedIds() { return directClientIds; }
                @Override public boolean isConnected(String clientId) { return disconnectRemote.get(); }
            };

            final WebAdminServer admin = new WebAdminServer(
                    gateway, store, "com.example.none", tunnel, lives, disconnectSpy);

            // web.toggle ON: the gateway reports a port in its range
            final String onResp = admin.handle("{\"op\":\"web.toggle\",\"on\":true}");
            check("web.toggle on", onResp, onResp.contains("\"ok\":true") && onResp.contains("\"enabled\":true"));
            // A missing port falls back to -1, which then fails the range check instead of
            // throwing.
            final long port = SyncProtocol.getLongOr(SyncProtocol.parseJsonObject(onResp), "port", -1L);
            // The bound port must fall within 13012 to 13021 inclusive, a window of ten ports.
            check("web.toggle port bound", onResp, port >= 13012L && port <= 13021L);

            // web.status reports the enabled state and both version codes
            final String statusResp = admin.handle("{\"op\":\"web.status\"}");
            check("web.status enabled", statusResp, statusResp.contains("\"enabled\":true"));
            check("web.status agent version",
                    statusResp, statusResp.contains("\"agentVersionCode\":26091417"));
            check("web.status web version",
                    statusResp, statusResp.contains("\"webVersionCode\":128"));

            // discovery.set changes only the requested channel and rejects modes outside the
            // closed set.
            final String setLan = admin.handle(
                    "{\"op\":\"discovery.set\",\"channel\":\"ble\",\"mode\":\"off\"}");
            // Sets only the ble channel to off; lan at index 0 must still be ON.
            check("discovery.set 只改指定通道", setLan,
                    selections[1] == DeviceSelection.OFF && selections[0] == DeviceSelection.ON);
            final String setBoth = admin.handle("{\"op\":\"discovery.set\",\"channel\":\"lan\",\"mode\":\"off\"}");
            check("discovery.set 落到 lan", setBoth, selections[0] == DeviceSelection.OFF);
            // The mode value is not one of the accepted modes, so lan must keep the OFF set by the
            // previous call rather than change.
            final String setBad = admin.handle("{\"op\":\"discovery.set\",\"channel\":\"lan\",\"mode\":\"offf\"}");
            check("discovery.set 拒绝闭集外的档位", setBad,
                    selections[0] == DeviceSelection.OFF && setBad.contains(""));

            // ticket.sign returns a code that decodes back to a ticket.
            final String signResp = admin.handle("{\"op\":\"ticket.sign\"}");
            check("ticket.sign", signResp, signResp.contains("\"ok\":true") && signResp.contains("\"ticket\":"));
            // Takes the text between the quotes after "ticket": in the response; the next line
            // requires it to decode to a non-negative value.
            final String token = jsonStringField(signResp, "ticket");
            check("ticket decodes", token, ApkPathResolver.decodeTicket(token) >= 0L);

            // ticket.state reports the outstanding code
            final String stateResp = admin.handle("{\"op\":\"ticket.state\",\"ticket\":" + q(token) + "}");
            check("ticket.state outstanding", stateResp, stateResp.contains("\"outstanding\":true"));

            // token.list returns client array
            final String listResp = admin.handle("{\"op\":\"token.list\"}");
            check("token.list", listResp, listResp.contains("\"ok\":true")
                    && listResp.contains("\"clients\":["));

            // Disconnecting an unknown client id succeeds.
            final String missingDisconnect = admin.handle(
                    "{\"op\":\"client.disconnect\",\"clientId\":\"nonexistent\"}");
            check("client.disconnect", missingDisconnect, missingDisconnect.contains("\"ok\":true"));

            // A remote peer is rejected until the disconnect hook allows dropping it.
            directClientIds.add("remote-client");
            // While the spy reports the client as not droppable, the server must answer ok false
            // with a disconnect-rejected reason.
            final String rejectedDisconnect = admin.handle(
                    "{\"op\":\"client.disconnect\",\"clientId\":\"remote-client\"}");
            check("client.disconnect rejected remote", rejectedDisconnect,
                    rejectedDisconnect.contains("\"ok\":false") && rejectedDisconnect.contains("disconnect-rejected"));
            // Flipping the flag makes isConnected true for every id, so the same request must now
            // succeed.
            disconnectRemote.set(true);
            final String edgeDisconnect = admin.handle(
                    "{\"op\":\"client.disconnect\",\"clientId\":\"remote-client\"}");
            check("client.disconnect accepted remote", edgeDisconnect,
                    edgeDisconnect.contains("\"ok\":true"));

            // token.revoke on a nonexistent client never fakes success
            final String terminateMiss = admin.handle("{\"op\":\"token.revoke\",\"clientId\":\"nonexistent\"}");
            check("token.revoke nonexistent -> false", terminateMiss, terminateMiss.contains("\"ok\":false"));

            // web.toggle OFF: endpoint disabled
            final String offResp = admin.handle("{\"op\":\"web.toggle\",\"on\":false}");
            check("web.toggle off", offResp, offResp.contains("\"enabled\":false"));

            // Unknown ops are rejected explicitly.
            final String bad = admin.handle("{\"op\":\"bogus\"}");
            check("unknown op rejected", bad, bad.contains("unknown-op"));

            // agent.restart must trigger both interrupt hooks and report success.
            final String restartResp = admin.handle("{\"op\":\"agent.restart\"}");
            check("agent.restart takeover dispatched", restartResp,
                    restartResp.contains("\"ok\":true") && wsInterrupted.get() && activeInterrupted.get());

            System.out.println("PASS WebAdminSmoke: local-admin ops functional");
        } catch (Throwable t) {
            // The web service is switched off before exiting, so a failed run does not leave the
            // endpoint enabled.
            if (gateway != null) {
                try { gateway.configureWebService(false); } catch (Throwable ignored) {}
            }
            System.out.println("FAIL WebAdminSmoke: " + t.getMessage());
            t.printStackTrace();
            // A non-zero status lets a calling script detect the failure.
            System.exit(1);
        }
    }

    /**
     * Wraps the value in quotes without escaping, so it suits only values free of quotes and
     * backslashes.
     */
    private static String q(String s) {
        return "\"" + s + "\"";
    }

    /**
     * On failure the AssertionError carries the check name and the full response, and main's catch
     * prints it. On success the same pair is printed, so the log shows every response.
     */
    public static void check(String name, String haystack, boolean pass) {
        if (!pass) {
            throw new AssertionError(name + " -> " + haystack);
        }
        System.out.println(name + " -> " + haystack);
    }

    /** Extracts the quoted value of {@code "key":"..."} from a flat JSON line. */
    private static String jsonStringField(String json, String key) {
        // For key ticket the needle is "ticket":" and on {"ok":true,"ticket":"AB12"} the method
        // returns AB12. Only the first match is used, and escaped quotes are not handled.
        final String needle = "\"" + key + "\":\"";
        final int start = json.indexOf(needle);
        if (start < 0) {
            return "";
        }
        final int valueStart = start + needle.length();
        final int end = json.indexOf("\"", valueStart);
        // Without a closing quote the rest of the string is returned.
        return end < 0 ? json.substring(valueStart) : json.substring(valueStart, end);
    }
}
