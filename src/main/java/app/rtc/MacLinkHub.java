package app.rtc;

import app.mirror.AttestationKey;
import app.mirror.ConnectionListener;
import app.mirror.LongKeyExtractor;
import app.task.NamedThreadFactory;
import agent.admin.ClientEntry;
import agent.admin.ClientStore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared state of the Mac link's room memberships. At most one
 * {@link RoomLink} holds the claim ({@link #claimedRoom}).
 *
 * <p>{@link #lock} guards the room list, the claim and the notify timer.
 */
public final class MacLinkHub {
    public RoomLink claimedRoom;
    /** Set when the next claim should start the Mac-link notification. */
    public boolean notifyPending;
    public boolean notifySent;
    public ScheduledFuture retryTask;
    public Object retryToken;

    public final Object lock = new Object();
    public final ArrayList<RoomLink> rooms = new ArrayList<>();

    public final ScheduledThreadPoolExecutor executor =
            new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(17));

    public final ClientStore service;
    public final AttestationKey store;
    public final ConnectionListener signaling;

    public MacLinkHub(ClientStore service, AttestationKey store, ConnectionListener signaling) {
        this.service = service;
        this.store = store;
        this.signaling = signaling;
        // The single core thread may exit after 30 s idle. Cancelled timers leave the queue at
        // once instead of waiting for their 5-minute deadline.
        executor.setKeepAliveTime(30L, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        executor.setRemoveOnCancelPolicy(true);
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            // Each call gets its own Mac, so concurrent callers share no instance.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is a required algorithm on every Java platform, so failure is treated as
            // unrecoverable.
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    public static void log(String message) {
        System.err.println("[DraveTix RTC] mac-link: " + message);
    }

    /**
     * Derives a room id: HKDF-SHA256 extract with an all-zero salt, then one
     * expand block over the versioned label, hex-encoded and cut to 32 chars.
     */
    public static String deriveRoomId(String label, byte[] secret) {
        // HKDF extract: PRK = HMAC(salt, secret), with the salt as the key.
        byte[] prk = hmacSha256(new byte[32], secret);
        // The label is appended with no separator.
        byte[] info = ("dravetix-cloud-room-v1" + label).getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[info.length + 1];
        System.arraycopy(info, 0, block, 0, info.length);
        // Trailing counter byte 1 gives the first HKDF expand block, T(1) = HMAC(PRK, info ||
        // 0x01), which is 32 bytes.
        block[info.length] = 1;
        // Two hex characters per byte, so 32 characters keep the first 16 of the 32 MAC bytes.
        return RtcCrypto.toHex(hmacSha256(prk, block)).substring(0, 32);
    }

    /**
     * Daemon threads do not keep the process alive.
     */
    public static void startDaemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The notify timer (RunnableTask kind 20, not in this build): when no Mac attached within the
     * deadline, the rooms close and the Mac link with them. A timer whose token was replaced or
     * cleared does nothing.
     */
    public final void closeRoomsAfterDeadline(Object token) {
        ArrayList<RoomLink> closing;
        synchronized (lock) {
            if (retryToken != token) {
                return;
            }
            closing = resetSession();
        }
        log("no Mac showed up within the deadline, closing the cloud rooms");
        for (RoomLink room : closing) {
            room.teardown("deadline");
        }
        signaling.watcher.closeAll();
    }

    /**
     * Cancels the notify timer, drops the claim and empties the room list.
     *
     * @return the rooms that were listed
     */
    public final ArrayList<RoomLink> resetSession() {
        // Callers hold lock. The token is nulled first, so the cancelled timer's token no longer
        // matches.
        retryToken = null;
        Future pending = retryTask;
        if (pending != null) {
            pending.cancel(false);
            retryTask = null;
        }
        // Copied before clearing, so the caller still gets the rooms that were listed.
        ArrayList<RoomLink> clients = new ArrayList<>(rooms);
        rooms.clear();
        claimedRoom = null;
        notifyPending = false;
        return clients;
    }

    /** Active clients with an address, in descending key order, at most three. */
    public final List<ClientEntry> activeRooms() {
        ArrayList<ClientEntry> listed = new ArrayList<>();
        for (ClientEntry client : (List<ClientEntry>) service.snapshotClients()) {
            // Only non-secure clients in state "active" qualify, and remark must hold a non-empty
            // address.
            if (client.secure || !"active".equals(client.state)) {
                continue;
            }
            String address = client.remark;
            if (address == null || address.isEmpty()) {
                continue;
            }
            listed.add(client);
        }
        listed.sort(Comparator.comparingLong(new LongKeyExtractor(2))
                .reversed());
        // Returns fewer than three when fewer qualify, and an empty list when none do.
        return listed.subList(0, Math.min(3, listed.size()));
    }
}
