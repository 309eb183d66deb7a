package signal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import agent.admin.ByteReader;
import agent.admin.SyncProtocol;
import app.dradenex.ApkPathResolver;
import http.HttpClient;

/**
 * Stand-in for the RTC signaling server (wss://rtc.example/signal), which is not here: a plain
 * WebSocket server on loopback that relays a room's messages between its members. A client's
 * first message is {"t":"hello","room":<id>,"role":"device"|<other>,"v":1} (an optional "turn"
 * is accepted and not used); "room" may also be an alias that a device announced with
 * {"t":"alias","room":<its room>,"bootstrap":<alias>}. A room holds one device and one other
 * member: a newer one of the same role replaces the older, which is closed with code 4410. When
 * both are in, the device gets {"t":"peer-joined","room":..}. Every other text message (offer,
 * answer, candidate, bye) goes to the other member as it came; "ping" is answered "pong". When a
 * member leaves, the other gets {"t":"bye","reason":"peer-left"}. Point the agent at it with the
 * property dravetix.signal.url = {@link #url()}.
 */
public final class SignalingStandIn implements AutoCloseable {
    private final ServerSocket server;
    /** Room id → role → member; alias → room id. Guarded by this. */
    private final Map<String, Map<String, Member>> rooms = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();

    private final class Member {
        final Socket socket;
        final OutputStream out;
        String room;
        String role;

        Member(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(String text) {
            try {
                ApkPathResolver.writeFrame(out, 1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException gone) {
                close(1011);
            }
        }

        void close(int code) {
            try {
                ApkPathResolver.writeFrame(out, 8, new byte[] {(byte) (code >> 8), (byte) code});
            } catch (IOException ignored) {
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public SignalingStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException closed) {
                    return;
                }
                Thread serve = new Thread(() -> serve(socket), "signal-stand-in");
                serve.setDaemon(true);
                serve.start();
            }
        }, "signal-stand-in-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getLocalPort() + "/signal";
    }

    /** The members now in a room (or the room an alias names), by role. */
    public synchronized List<String> roles(String room) {
        Map<String, Member> members = rooms.get(aliases.getOrDefault(room, room));
        return members == null ? new ArrayList<>() : new ArrayList<>(members.keySet());
    }

    private void serve(Socket socket) {
        Member member = null;
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String key = null;
            String head = HttpClient.readHead(in);
            for (String line : head.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                    key = line.substring(colon + 1).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            if (!head.startsWith("GET /signal") || key == null) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + ApkPathResolver.wsAccept(key) + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            member = new Member(socket);
            while (true) {
                ByteReader frame = ApkPathResolver.readFrame(in, out, null);
                if (frame == null || frame.position == 8) return;
                if (frame.position != 1) {
                    member.close(1003);
                    return;
                }
                String text = new String(frame.data, StandardCharsets.UTF_8);
                if ("ping".equals(text)) {
                    member.send("pong");
                    continue;
                }
                Map<String, Object> message = SyncProtocol.parseJsonObject(text);
                String type = SyncProtocol.getStringOr(message, "t", "");
                if (member.room == null) {
                    if (!"hello".equals(type) || !SyncProtocol.getStringOr(message, "room", "").matches("[0-9a-f]{32}")) {
                        member.close(4400);
                        return;
                    }
                    join(member, SyncProtocol.getStringOr(message, "room", ""),
                            SyncProtocol.getStringOr(message, "role", "client"));
                } else if ("alias".equals(type) && "device".equals(member.role)) {
                    synchronized (this) {
                        aliases.put(SyncProtocol.getStringOr(message, "bootstrap", ""), member.room);
                    }
                } else {
                    Member other = other(member);
                    if (other != null) other.send(text);
                }
            }
        } catch (IOException | RuntimeException dropped) {
            // the member is gone
        } finally {
            if (member != null) leave(member);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void join(Member member, String room, String role) {
        Member replaced;
        Member device;
        synchronized (this) {
            room = aliases.getOrDefault(room, room);
            member.room = room;
            member.role = "device".equals(role) ? "device" : "client";
            Map<String, Member> members = rooms.computeIfAbsent(room, r -> new HashMap<>());
            replaced = members.put(member.role, member);
            device = members.get("device");
            if (members.size() < 2) device = null;
        }
        if (replaced != null) {
            replaced.room = null;
            replaced.close(4410);
        }
        if (device != null) device.send("{\"t\":\"peer-joined\",\"room\":" + SyncProtocol.quoteJson(room) + "}");
    }

    private synchronized Member other(Member member) {
        Map<String, Member> members = rooms.get(member.room);
        if (members == null) return null;
        for (Member m : members.values()) if (m != member) return m;
        return null;
    }

    private void leave(Member member) {
        Member other;
        synchronized (this) {
            Map<String, Member> members = member.room == null ? null : rooms.get(member.room);
            if (members == null || members.get(member.role) != member) return;
            other = other(member);
            members.remove(member.role);
            if (members.isEmpty()) {
                rooms.remove(member.room);
                aliases.values().removeIf(member.room::equals);
            }
        }
        if (other != null) other.send("{\"t\":\"bye\",\"reason\":\"peer-left\"}");
    }

    @Override
    public void close() throws IOException {
        server.close();
        List<Member> members = new ArrayList<>();
        synchronized (this) {
            for (Map<String, Member> room : rooms.values()) members.addAll(room.values());
            rooms.clear();
            aliases.clear();
        }
        for (Member m : members) m.close(1001);
    }
}
