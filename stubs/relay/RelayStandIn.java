package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import agent.admin.SyncProtocol;

/**
 * Stand-in for the relay server (https://rtc.relay.example), which is not here: serves what the
 * app asks of it on loopback. POST /register-token {"type":1,"token":...} registers a push token
 * for waking the phone and answers its wake id, {"wakeId":"<32 hex>"}, the same id for the same
 * token. POST /account/purchase {"idToken","productId","purchaseToken"} credits a relay product's
 * quota (its digits in GB) to the account of the ID token (the Firebase Auth stand-in's
 * "stand-in:<uid>") and answers the account's {"quotaBytes":n}; as the store's check, only a
 * purchase token found in {@link #paidTokens} counts, each once, and the set starts empty: any
 * other purchase is refused (402, unpaid). Only tests add to it. Point the app at it with the
 * property dravetix.relay.base = {@link #baseUrl()}.
 */
public final class RelayStandIn implements AutoCloseable {
    /** Push token → wake id. */
    public final Map<String, String> wakeIds = new ConcurrentHashMap<>();
    /** Purchase tokens that the store reports paid (tests only), and the account quotas. */
    public final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    public final Map<String, Long> quotaBytes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public RelayStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/register-token", exchange -> {
            int status = 400;
            String reply = "{\"error\":\"bad-request\"}";
            try (InputStream in = exchange.getRequestBody()) {
                Map<String, Object> request = SyncProtocol.parseJsonObject(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
                String token = SyncProtocol.getStringOr(request, "token", "");
                if ("POST".equals(exchange.getRequestMethod()) && !token.isEmpty()
                        && SyncProtocol.getLongOr(request, "type", 0) == 1) {
                    status = 200;
                    reply = "{\"wakeId\":\"" + wakeIds.computeIfAbsent(token, t -> newWakeId()) + "\"}";
                }
            } catch (IOException badJson) {
                // answered 400
            }
            respond(exchange, status, reply);
        });
        server.createContext("/account/purchase", exchange -> {
            int status = 400;
            String reply = "{\"error\":\"bad-request\"}";
            try (InputStream in = exchange.getRequestBody()) {
                Map<String, Object> request = SyncProtocol.parseJsonObject(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
                String idToken = SyncProtocol.getStringOr(request, "idToken", "");
                String product = SyncProtocol.getStringOr(request, "productId", "");
                if (!"POST".equals(exchange.getRequestMethod()) || !idToken.startsWith("stand-in:")
                        || !product.matches("relay_\\d+g")) {
                    // answered 400
                } else if (!paidTokens.remove(SyncProtocol.getStringOr(request, "purchaseToken", ""))) {
                    status = 402;
                    reply = "{\"error\":\"unpaid\"}";
                } else {
                    long added = Long.parseLong(product.replaceAll("\\D", "")) * 1000000000L;
                    status = 200;
                    reply = "{\"quotaBytes\":" + quotaBytes.merge(idToken.substring(9), added, Long::sum) + "}";
                }
            } catch (IOException badJson) {
                // answered 400
            }
            respond(exchange, status, reply);
        });
        server.start();
    }

    private static void respond(HttpExchange exchange, int status, String reply) throws IOException {
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String newWakeId() {
        byte[] id = new byte[16];
        random.nextBytes(id);
        StringBuilder hex = new StringBuilder();
        for (byte b : id) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
