/*
 * Runs the device side of a browser mirroring gateway. It binds a listener on the first free port
 * in a small range, admits one control client at a time, and starts up to four mirror sessions for
 * that client, each in a numbered slot. The shared lock guards the client, its token, the session
 * and reservation maps, focus and the start gate. audioLock, rtcLock, orphanSweepLock and the
 * widget bridge's own lock each guard their own state. A start reserves a slot, launches the
 * session outside the lock, then re-checks under the lock that the reservation and client are
 * still current before publishing it. Client changes bump clientToken, and disable or revoke tear
 * down handlers, sessions and device audio.
 */
package app.dradenex;

import com.mirotra.andfiles.helper.agent.pairing.PairingCoordinator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.os.SystemClock;

import app.Log2;
import glue.ServerCallback;
import helper.HelperClient;
import app.mirror.MirrorConfig;
import notification.NetworkSnapshot;
import app.rtc.NetworkChangeCallback;
import rtc.RtcChannel;
import rtc.RtcPeer;
import rtc.RtcSidecar;
import token.TokenPool;
import support.MessageFormatter;
import agent.admin.ClientStore;
import agent.admin.SyncProtocol;
import com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat;
import com.mirotra.andfiles.helper.UserContexts;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class WebGatewayService {
  /**
   * Inclusive range that enable() tries in order, ten ports in all; if 13012 is taken but 13013
   * binds, the listener ends up on 13013.
   */
  private static final int FUSION_SERVICE_PORT = 13012;
  private static final int FUSION_SERVICE_PORT_END = 13021;
  /**
   * Cap on reservations plus registered sessions, as counted by sessionCount(); startSession
   * answers BUSY at this count.
   */
  private static final int MAX_SESSIONS = 4;
  /**
   * Longest time startSession waits on lock for stopping sessions to leave before it answers BUSY.
   */
  private static final long START_ADMISSION_TIMEOUT_MS = 5000;
  /**
   * Delay before the orphan sweep runs after disable() or after the last window is destroyed.
   */
  private static final long IDLE_RTC_STOP_MS = 20000;
  /**
   * Shorter sweep delay used right after enable().
   */
  private static final long IDLE_STARTUP_SWEEP_MS = 3000;
  public final File dataDir;
  public final ClientStore settings;
  /** One-time tickets (admin ticket.sign); shared with the agent's desktop pairing. */
  public final TokenPool pool;
  /** Approval pairing of a browser on the phone (attach with neither code nor token); set by the agent. */
  public volatile PairingCoordinator pairingCoordinator;
  public final int protocolVersion;
  public final String deviceName;
  public final String secretHash;
  public final NetworkSnapshot networkMonitor;
  /** The RTC configuration (app/mirror/AttestationKey), handed to the RTC sidecar only. */
  public final Object rtcConfig;
  public final HelperClient server = new HelperClient(this);
  public final WidgetChannel widgetBridge = new WidgetChannel(this);
  /**
   * Guards activeClient, clientToken, sessions, reservations, focusedSession, pendingStart,
   * panelOption and audioFocus; it is also the monitor that startSession waits on and that
   * removals notifyAll on.
   */
  public final Object lock = new Object();
  /**
   * Serializes updateRtcChannel so two callers cannot both take and close the peer's pending
   * channel.
   */
  public final Object rtcLock = new Object();
  /**
   * Guards deviceAudioSession and audioOwner.
   */
  public final Object audioLock = new Object();
  /**
   * Guards lastSweepTime in scheduleOrphanSweep.
   */
  public final Object orphanSweepLock = new Object();
  public final NetworkSnapshot networkWatcher = new NetworkSnapshot(new GatewayCallback(this, 1));
  /**
   * Registered sessions keyed by session id; a session is only put here after its launch succeeded
   * and its reservation was still valid.
   */
  public final HashMap<String, MediaSession2> sessions = new HashMap<>();
  /**
   * Slots held by starts whose session is still launching, keyed by the session id they will get.
   */
  public final HashMap<String, ReadyWaiter> reservations = new HashMap<>();
  public volatile boolean enabled;
  public volatile boolean rtcEnabled;
  public volatile RtcSidecar rtcSidecar;
  public volatile FrameWatcher frameWatcher;
  /** When the control client last sent a frame; the mirror children's heartbeats pause when it is stale. */
  public volatile long createdAt = SystemClock.elapsedRealtime();
  /**
   * Elapsed-realtime wake time of the latest sweep actually scheduled.
   */
  public long lastSweepTime;
  public WebControlSession activeClient;
  /**
   * Incremented on every attach, disable and revoke of the active client; detachClient acts only
   * if the token it holds still matches.
   */
  public long clientToken;
  /**
   * Feeds the hex suffix of new session ids, so ids stay distinct even when a slot is reused.
   */
  public long sessionCounter;
  public MediaSession2 focusedSession;
  public boolean audioFocus;
  public boolean panelOption;
  /**
   * Battery level last pushed by pushBatteryInfo; -1 makes the first reading always differ and get
   * pushed.
   */
  public int lastStateVersion = -1;
  /**
   * Charging flag last pushed by pushBatteryInfo, compared together with the level.
   */
  public boolean lastMessageId;
  public WebAudioSession deviceAudioSession;
  /**
   * Reservation that later starts wait on while it is pending; it is set only when it is the sole
   * reservation or session at creation.
   */
  public ReadyWaiter pendingStart;
  /**
   * Empty when no owner is set; cleared when the owning session is destroyed, on detach and on
   * stopDeviceAudio.
   */
  public String audioOwner = "";
  /** The status last broadcast to the app (publishStatus). */
  public volatile String publishedStatus;

  /** Wraps a string in single quotes for use as one shell argument. */
  public static String shellQuote(String s) {
    // Closes the quote, emits a double-quoted single quote, and reopens; for example
    // shellQuote("it's") yields 'it'"'"'s'.
    return "'" + s.replace("'", "'\"'\"'") + "'";
  }

  public static void logInfo(String message) {
    Log2.printTagged("[DraveTix Web Gateway] ", message, System.err);
  }

  public WebGatewayService(File dataDir, ClientStore settings) {
    // Delegates with a fixed secret string and device name, and with no network monitor or RTC
    // config.
    this(dataDir, settings, "SMOKESERIAL", "Pixel Test", null, null);
  }

  public WebGatewayService(
      File dataDir,
      ClientStore settings,
      String publicDeviceSecret,
      String deviceName,
      NetworkSnapshot networkMonitor,
      Object rtcConfig) {
    // Delegates with a fresh TokenPool constructed with 24.
    this(dataDir, settings, publicDeviceSecret, deviceName, networkMonitor, rtcConfig, new TokenPool(24));
  }

  public WebGatewayService(
      File dataDir,
      ClientStore settings,
      String publicDeviceSecret,
      String deviceName,
      NetworkSnapshot networkMonitor,
      Object rtcConfig,
      TokenPool pool) {
    this.pool = pool;
    this.dataDir = dataDir;
    this.settings = settings;
    this.protocolVersion = 26091417;
    this.deviceName = deviceName;
    // secretHash ends up as 64 lowercase hex chars of SHA-256 over the UTF-8 secret; a null secret
    // digests zero bytes, and if digesting throws the hash stays empty.
    String sh = "";
    try {
      byte[] d =
          MessageDigest.getInstance("SHA-256")
              .digest(
                  publicDeviceSecret == null
                      ? new byte[0]
                      : publicDeviceSecret.getBytes(StandardCharsets.UTF_8));
      StringBuilder h = new StringBuilder(d.length * 2);
      // Masking with 0xff stops negative bytes from sign-extending, so byte -1 formats as "ff"
      // rather than "ffffffff".
      for (byte b : d) h.append(String.format("%02x", b & 0xff));
      sh = h.toString();
    } catch (Exception e) {
    }
    this.secretHash = sh;
    this.networkMonitor = networkMonitor;
    this.rtcConfig = rtcConfig;
    // Remove partial downloads left over from an earlier run.
    File[] parts = new File(dataDir, "dl").listFiles();
    // listFiles() gives null when the dl directory is missing, so nothing is deleted then.
    if (parts != null)
      for (File part : parts) if (part.getName().endsWith(".part")) part.delete();
  }

  /**
   * Loops until it returns an existing phone session, waits behind a pending start and retries, or
   * reserves a slot and launches. It returns REJECTED whenever the caller stops being the current
   * client, and BUSY when the cap still holds after admission. On launch failure it returns a
   * ResponseState carrying the reserved id with its fourth flag set.
   */
  public ResponseState startSession(
      WebControlSession client,
      String clientId,
      String title,
      CaptureOptions options,
      int width,
      int height,
      int density,
      float scale,
      String origin) {
    // For phone-origin starts, an existing ready session or persistent reservation of this client
    // is re-announced and returned instead of opening a second one.
    boolean fromPhone = "phone".equals(origin);
    while (true) {
      ReadyWaiter waiter;
      int slot = 0;
      String sessionId = null;
      ReadyWaiter reservation = null;
      synchronized (lock) {
        if (!isCurrentClient(client, clientId)) return ResponseState.REJECTED;
        if (fromPhone) {
          ResponseState existing = findPhoneSession(clientId);
          if (existing != null) {
            Payload payload = existing.payload;
            client.sendWindowState(
                payload.sessionId, payload.state, payload.displayName, null, "phone");
            return existing;
          }
        }
        // A gate that is no longer pending is closed and cleared so it cannot block; a pending one
        // makes this caller await it outside the lock and restart the loop.
        waiter = pendingStart;
        if (waiter != null && !waiter.isPending()) {
          waiter.markClosed();
          pendingStart = null;
          waiter = null;
        }
        if (waiter == null) {
          // Wait a while for stopping sessions to free a slot.
          long deadline = System.currentTimeMillis() + START_ADMISSION_TIMEOUT_MS;
          // Waits only while some session is stopping and may free a slot; with no stopping
          // session the loop breaks at once and BUSY follows. lock.wait releases the lock, so the
          // client is re-checked after each wake.
          while (sessionCount() >= MAX_SESSIONS) {
            boolean stopping = false;
            for (MediaSession2 session : sessions.values()) {
              if (session.stopped.get()) {
                stopping = true;
                break;
              }
            }
            if (!stopping) break;
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0L) break;
            try {
              lock.wait(remaining);
            } catch (InterruptedException e) {
              // Restores the interrupt flag for the caller before rejecting.
              Thread.currentThread().interrupt();
              return ResponseState.REJECTED;
            }
            if (!isCurrentClient(client, clientId)) return ResponseState.REJECTED;
          }
          if (sessionCount() >= MAX_SESSIONS) return ResponseState.BUSY;
          // Picks the lowest slot from 1 that no session or reservation holds; with slots 1 and 3
          // taken it returns 2, and it clamps to MAX_SESSIONS if every slot is taken.
          slot = 1;
          while (true) {
            if (slot > MAX_SESSIONS) {
              slot = MAX_SESSIONS;
              break;
            }
            boolean used = false;
            for (MediaSession2 session : sessions.values()) used |= session.slot == slot;
            for (ReadyWaiter other : reservations.values()) used |= other.slot == slot;
            if (!used) break;
            slot++;
          }
          // For slot 2 with sessionCounter going from 9 to 10, the id is "s2-a".
          sessionId = "s" + slot + "-" + Long.toHexString(++sessionCounter);
          reservation = new ReadyWaiter(slot, clientId, sessionId, fromPhone);
          reservations.put(sessionId, reservation);
          // Becomes the gate only when it is the only entry, so later concurrent starts wait for
          // this first launch.
          if (sessionCount() == 1) pendingStart = reservation;
        }
      }
      // Awaiting happens after leaving the synchronized block, so the gate's own launch can take
      // the lock to finish.
      if (waiter != null) {
        waiter.await();
        continue;
      }
      // Sessions of a client using the "rtc-remote" transport are launched with the remote flag.
      boolean remote = "rtc-remote".equals(client.transport);
      File downloadDir = new File(dataDir, "dl");
      MediaSession2 session;
      // The launch does I/O and runs without the lock; the reservation keeps the slot meanwhile.
      try {
        session =
            MediaSession2.launch(
                this,
                clientId,
                sessionId,
                slot,
                title,
                options,
                width,
                height,
                density,
                scale,
                origin,
                remote,
                downloadDir);
      } catch (IOException e) {
        rollbackStart(reservation);
        logInfo("failed to start web fusion session: " + e);
        // rollbackStart has already freed the slot and woken waiters before this response is
        // built.
        return new ResponseState(reservation.sessionId, false, false, true, null);
      }
      boolean panelOptionNow;
      boolean accepted;
      synchronized (lock) {
        panelOptionNow = panelOption;
        // Accepted only if disable, revoke or rollback did not remove this reservation during the
        // launch and the caller is still the current client.
        accepted =
            reservations.get(sessionId) == reservation && isCurrentClient(client, clientId);
        if (accepted) {
          reservations.remove(sessionId);
          sessions.put(sessionId, session);
          // Handing the session to the reservation wakes callers awaiting it, unless the
          // reservation was closed in the meantime.
          synchronized (reservation) {
            if (!reservation.closed) {
              reservation.session = session;
              reservation.notifyAll();
            }
          }
        } else if (reservations.remove(sessionId) == reservation) {
          if (pendingStart == reservation) pendingStart = null;
          lock.notifyAll();
        }
      }
      if (!accepted) {
        reservation.markClosed();
        // Clearing finalState and finalReason means no final window state is carried;
        // destroySession only reports a state when finalState is non-null.
        session.finalState = null;
        session.finalReason = null;
        session.close("start reservation cancelled");
        stopIfIdle("start reservation cancelled");
        return ResponseState.REJECTED;
      }
      session.applyPanelOption(panelOptionNow);
      notifyState(sessionId, "opening", title, null);
      // The started compare-and-set makes the worker threads start at most once per session.
      if (!session.stopped.get() && session.started.compareAndSet(false, true)) {
        Thread stdout = new Thread(new SessionWorker(session, 1), "web-mirror-stdout");
        stdout.setDaemon(true);
        stdout.start();
        Thread heartbeat = new Thread(new SessionWorker(session, 2), "web-mirror-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
        try {
          // Held under writeLock so this two-byte command cannot interleave with other writers of
          // the control stream; a write failure is logged and the session goes on.
          synchronized (session.writeLock) {
            session.control.writeByte(17);
            session.control.writeByte(3);
            session.control.flush();
          }
        } catch (IOException e) {
          MediaSession2.log("keep awake request failed: " + e);
        }
        Thread opening = new Thread(new SessionWorker(session, 3), "web-mirror-opening");
        opening.setDaemon(true);
        opening.start();
      }
      // A successful start answers with the reserved id and every flag false.
      return new ResponseState(reservation.sessionId, false, false, false, null);
    }
  }

  /**
   * Returns -1 for a null client, an empty session id, an unknown session, a session owned by
   * another client, or a widget display id that is not positive.
   */
  public int getDisplayId(String clientId, String sessionId) {
    if (clientId == null || sessionId.isEmpty()) return -1;
    MediaSession2 session;
    synchronized (lock) {
      session = sessions.get(sessionId);
    }
    if (session != null && clientId.equals(session.clientId)) {
      int displayId = session.widgetDisplayId;
      if (displayId > 0) return displayId;
    }
    return -1;
  }

  /**
   * Any IOException while reading or parsing yields false, as does a missing file or a missing
   * "enabled" key.
   */
  public boolean readPersistedEnabled() {
    File state = new File(dataDir, "web_service.json");
    if (!state.isFile()) return false;
    try (FileInputStream in = new FileInputStream(state);
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[512];
      int read;
      while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
      return SyncProtocol.getBooleanOr(
          SyncProtocol.parseJsonObject(new String(out.toByteArray(), StandardCharsets.UTF_8)),
          "enabled",
          false);
    } catch (IOException ignored) {
      return false;
    }
  }

  public void stopIfIdle(String reason) {
    synchronized (lock) {
      // Device audio stops only once no session and no reservation remain.
      if (!sessions.isEmpty() || !reservations.isEmpty()) return;
    }
    stopDeviceAudio(reason);
  }

  /**
   * Returns true and drops the message when the caller is not the current client; returns false
   * for a command not in ALLOWED_COMMANDS or a message over 65536 chars.
   */
  public boolean relayWidgetMessage(WebControlSession client, String command, String message) {
    String ownerId = client.ownerId;
    synchronized (lock) {
      if (ownerId == null || !isCurrentClient(client, ownerId)) return true;
    }
    WidgetChannel bridge = widgetBridge;
    for (int i = 0; i < WidgetChannel.ALLOWED_COMMANDS.length; i++) {
      if (!WidgetChannel.ALLOWED_COMMANDS[i].equals(command)) continue;
      if (message.length() > 65536) break;
      // Only widget-sync is kept per owner, so handleBridgeSocket can replay it when the bridge
      // reconnects.
      if ("widget-sync".equals(command)) {
        synchronized (bridge.lock) {
          bridge.pending.put(ownerId, message);
        }
      }
      bridge.send(ownerId, message);
      return true;
    }
    return false;
  }

  public void openWidgetOnDisplay(WebControlSession client, long token, String sessionId) {
    String ownerId = client.ownerId;
    synchronized (lock) {
      if (ownerId == null || !isCurrentClient(client, ownerId)) return;
    }
    // widget-open-on is sent only when getDisplayId finds a positive display id for this owner's
    // session.
    int displayId = getDisplayId(ownerId, sessionId);
    if (displayId > 0) {
      widgetBridge.send(
          ownerId,
          "{\"c\":\"widget-open-on\",\"token\":" + token + ",\"displayId\":" + displayId + "}");
    }
  }

  /**
   * Ends the attachment of a client connection, but only if the session and token still match.
   * Handlers released under the lock are aborted after it is released.
   */
  public void detachClient(WebControlSession session, long token) {
    ArrayList<MediaSocketHandler> list = new ArrayList<>();
    synchronized (lock) {
      if (activeClient != session || clientToken != token) return;
      activeClient = null;
      for (MediaSession2 x : sessions.values()) {
        if (session.ownerId.equals(x.clientId)) {
          MediaSocketHandler handler = x.currentHandler();
          if (handler != null && x.releaseHandler(handler)) list.add(handler);
        }
      }
    }
    // Forwarding is turned off but the audio session stays open, so a returning client can resume
    // it.
    synchronized (audioLock) {
      audioOwner = "";
      WebAudioSession audio = deviceAudioSession;
      if (audio != null && !audio.mClosed.get()) deviceAudioSession.setForwarding(false);
    }
    WidgetChannel bridge = widgetBridge;
    String ownerId = session.ownerId;
    // Dropping the pending widget-sync keeps a later bridge reconnect from replaying this owner's
    // state.
    synchronized (bridge.lock) {
      bridge.pending.remove(ownerId);
    }
    bridge.send(ownerId, "{\"c\":\"widget-detach\"}");
    for (MediaSocketHandler x : list) x.abort("preempted");
  }

  /**
   * Releases only when the session is still the registered one, so a destroyed session's handler
   * is not touched.
   */
  public void releaseHandler(MediaSocketHandler handler, MediaSession2 session) {
    if (session == null) return;
    synchronized (lock) {
      if (sessions.get(session.sessionId) == session) session.releaseHandler(handler);
    }
  }

  public void releaseRtc() {
    RtcSidecar s = rtcSidecar;
    // While either flag is on, the sidecar is kept and only refreshed; otherwise the watcher and
    // sidecar are stopped and every ticket in the pool is dropped.
    if (enabled || rtcEnabled) {
      if (s != null) {
        s.setPanelAccess(enabled, rtcEnabled);
        updateRtcChannel(false);
      }
      return;
    }
    networkWatcher.stop();
    rtcSidecar = null;
    if (s != null) s.stop();
    synchronized (pool) {
      pool.tickets.clear();
    }
  }

  public void rollbackStart(ReadyWaiter reservation) {
    synchronized (lock) {
      // The gate is cleared only if this reservation was still registered and was the gate;
      // waiters are woken either way.
      if (reservations.remove(reservation.sessionId) == reservation
          && pendingStart == reservation) {
        pendingStart = null;
      }
      lock.notifyAll();
    }
    reservation.markClosed();
    stopIfIdle("last start rolled back");
  }

  /** Focuses the live session with the lowest slot. */
  public void refocus() {
    // Every caller here holds lock, which guards both sessions and focusedSession.
    MediaSession2 best = null;
    for (MediaSession2 x : sessions.values()) {
      if ("live".equals(x.state) && !x.stopped.get() && (best == null || x.slot < best.slot)) {
        best = x;
      }
    }
    focusedSession = best;
  }

  /**
   * Stores the flag as audioFocus and applies it as inputRequested to the currently focused
   * session, outside the lock.
   */
  public void setFocused(boolean reason) {
    MediaSession2 s;
    synchronized (lock) {
      audioFocus = reason;
      s = focusedSession;
    }
    if (s != null) s.inputRequested = reason;
  }

  /**
   * Ignored unless the service is enabled and the caller is the active client; turning audio off
   * stops and closes the device audio session.
   */
  public void setDeviceAudio(WebControlSession client, boolean on, String owner) {
    synchronized (lock) {
      if (!enabled || activeClient != client || client == null) return;
    }
    if (!on) {
      stopDeviceAudio("panel disabled audio");
      return;
    }
    WebAudioSession replaced;
    WebAudioSession started;
    String config;
    synchronized (audioLock) {
      audioOwner = owner == null ? "" : owner;
      replaced = deviceAudioSession;
      started = null;
      // An open session with the same transport kind as the client (both rtc-remote or both not)
      // is reused; otherwise the old one is replaced by a new one.
      if (replaced != null
          && !replaced.mClosed.get()
          && replaced.mRemote == "rtc-remote".equals(client.transport)) {
        boolean wasForwarding = replaced.mForwarding;
        replaced.setForwarding(true);
        // A reused session that was already forwarding has its format JSON sent to the client
        // again; a newly started one sends nothing here.
        config = wasForwarding ? replaced.mFormatJson : null;
        replaced = null;
      } else {
        if (replaced != null) replaced.setForwarding(false);
        deviceAudioSession = null;
        try {
          WebAudioSession audio = WebAudioSession.start(this, "rtc-remote".equals(client.transport));
          deviceAudioSession = audio;
          audio.setForwarding(true);
          started = audio;
          config = null;
        } catch (IOException x) {
          logInfo("device audio start failed: " + x);
          config = null;
        }
      }
    }
    // The replaced session is closed outside audioLock.
    if (replaced != null) replaced.close("carrier tier changed");
    if (started != null) {
      // The mSubscribed compare-and-set makes the reader threads and initial flags start at most
      // once per audio session.
      if (!started.mClosed.get() && started.mSubscribed.compareAndSet(false, true)) {
        Thread stdout = new Thread(new WebAudioTask(started, 0), "web-audio-stdout");
        stdout.setDaemon(true);
        stdout.start();
        Thread heartbeat = new Thread(new WebAudioTask(started, 1), "web-audio-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
        started.sendFlag(31, false);
        started.sendFlag(5, started.mForwarding);
      }
      logInfo("device audio started pid=" + started.mPid + " owner=" + owner);
    }
    // The format frame goes to whichever client is active at send time.
    if (config != null) {
      WebControlSession current;
      synchronized (lock) {
        current = activeClient;
      }
      if (current != null) current.sendFrame(2, 1, config);
    }
  }

  public void setPanelOption(WebControlSession client, boolean value) {
    ArrayList<MediaSession2> list;
    synchronized (lock) {
      if (activeClient != client) return;
      panelOption = value;
      list = new ArrayList<>(sessions.values());
    }
    // Applied outside the lock to a snapshot, so sessions added later get the value from
    // startSession instead.
    for (MediaSession2 x : list) x.applyPanelOption(value);
  }

  public void scheduleOrphanSweep(long delay, String reason) {
    long now = SystemClock.elapsedRealtime();
    // A negative delay counts as zero.
    long wake = Math.max(0L, delay) + now;
    synchronized (orphanSweepLock) {
      // Skipped when the last scheduled wake plus 2000 ms is at or after the new one; with
      // lastSweepTime 21000, a wake of 23000 is skipped and a wake of 23001 is scheduled.
      if (lastSweepTime + 2000L >= wake) return;
      lastSweepTime = wake;
    }
    Thread thread = new Thread(new OrphanSweepTask(this, delay, wake, reason), "web-orphan-sweep");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Takes lock then the server monitor; the port is -1 while no listener is bound.
   */
  public MirrorConfig buildStatus() {
    synchronized (lock) {
      boolean enabledNow = enabled, rtcNow = rtcEnabled;
      int port;
      synchronized (server) {
        ServerSocket listener = (ServerSocket) server.serverSocket;
        port = listener == null ? -1 : listener.getLocalPort();
      }
      int count = sessionCount();
      return new MirrorConfig(port, count, enabledNow, rtcNow);
    }
  }

  /**
   * With an active client whose sidecar has no active sessions, or when forced, the peer's pending
   * channel is taken and closed. The sidecar is resumed unless the client has no sessions, so with
   * no active client it is always resumed.
   */
  public void updateRtcChannel(boolean force) {
    RtcSidecar sidecar = rtcSidecar;
    if (sidecar == null) return;
    synchronized (rtcLock) {
      // A client without any RTC sessions drops the pending channel.
      boolean clientWithoutSessions = false;
      if (hasActiveClient()) {
        boolean empty;
        synchronized (sidecar.lock) {
          empty = sidecar.activeSessions().isEmpty();
        }
        clientWithoutSessions = empty;
      }
      if (clientWithoutSessions || force) {
        RtcPeer peer;
        synchronized (sidecar.lock) {
          peer = sidecar.peer;
        }
        if (peer != null) {
          RtcChannel channel;
          synchronized (peer.sidecar.lock) {
            channel = peer.pendingChannel;
            peer.pendingChannel = null;
          }
          // The channel is closed after leaving the sidecar lock.
          if (channel != null) channel.close();
        }
      }
      if (!clientWithoutSessions) sidecar.resume();
    }
  }

  /**
   * Synchronized on this so enable or disable and the persisted flag cannot interleave; if
   * enable() throws, nothing is persisted.
   */
  public synchronized MirrorConfig configureWebService(boolean on) throws IOException {
    if (on) enable();
    else disable();
    persistEnabled();
    return buildStatus();
  }

  /**
   * Writes a temp file, syncs it to disk, then renames it over the target, so readPersistedEnabled
   * never sees a half-written file; a failed rename throws and leaves the temp file.
   */
  public void persistEnabled() throws IOException {
    File target = new File(dataDir, "web_service.json");
    File temp = new File(target.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(temp)) {
      String json = "{\"enabled\":" + enabled + "}";
      out.write(json.getBytes(StandardCharsets.UTF_8));
      out.getFD().sync();
    }
    if (!temp.renameTo(target)) throw new IOException("failed to persist web service state");
  }

  public Stamp attachClient(WebControlSession client, String clientId) {
    ArrayList<MediaSocketHandler> attached = new ArrayList<>();
    WebControlSession previous;
    long token;
    synchronized (lock) {
      WebControlSession current = activeClient;
      // Rejected, with token -1, when the service is disabled, another owner still has sessions or
      // reservations, or a different owner is active.
      if (!enabled
          || hasOtherClient(clientId)
          || (current != null && !clientId.equals(current.ownerId))) {
        return new Stamp(true, -1L);
      }
      previous = activeClient;
      activeClient = client;
      token = ++clientToken;
      // The same owner attaching on a new connection preempts the old one: its window handlers are
      // released here and aborted after the lock.
      if (previous != null && previous != client) {
        for (MediaSession2 x : sessions.values()) {
          if (!previous.ownerId.equals(x.clientId)) continue;
          MediaSocketHandler old = x.currentHandler();
          if (old != null && x.releaseHandler(old)) attached.add(old);
        }
      }
    }
    // The old connection is ended outside the lock with reason "preempted".
    if (previous != null && previous != client) previous.endSession("preempted");
    for (MediaSocketHandler handler : attached) handler.abort("preempted");
    return new Stamp(false, token);
  }

  /**
   * Callers hold lock; reservations count toward the cap as much as sessions.
   */
  public int sessionCount() {
    return reservations.size() + sessions.size();
  }

  /**
   * Installs the socket as the widget bridge, closing any earlier one, replays each owner's
   * pending widget-sync, then reads frames until EOF. Any other read error or a bad length throws
   * out of the loop.
   */
  public void handleBridgeSocket(Socket socket) throws IOException {
    WidgetChannel bridge = widgetBridge;
    // No read timeout, so the loop blocks until the peer sends or closes.
    socket.setSoTimeout(0);
    socket.setTcpNoDelay(true);
    Socket previous;
    synchronized (bridge.lock) {
      previous = bridge.socket;
      bridge.socket = socket;
      bridge.output = socket.getOutputStream();
    }
    if (previous != null) {
      try {
        previous.close();
      } catch (IOException ignored) {
      }
    }
    // The replay uses a copy taken under the bridge lock, so send() runs without it.
    HashMap<String, String> replay;
    synchronized (bridge.lock) {
      replay = new HashMap<String, String>(bridge.pending);
    }
    for (Map.Entry<String, String> entry : replay.entrySet()) {
      bridge.send(entry.getKey(), entry.getValue());
    }
    DataInputStream in = new DataInputStream(socket.getInputStream());
    while (true) {
      int length;
      try {
        length = in.readInt();
      } catch (EOFException e) {
        return;
      }
      // The length counts the type byte plus the rest; 0, negatives and anything over 4194304 are
      // refused.
      if (length < 1 || length > 4194304) {
        throw new IOException(Log2.withNumber(length, "widget bridge frame length "));
      }
      // Frame: type byte, 16-bit owner length, owner id, then the payload.
      int type = in.readUnsignedByte();
      // Example: length 20 with type 2 leaves a 19-byte frame; an owner length of 5 puts the owner
      // at bytes 2 to 6 and the 12-byte payload from offset 7.
      length--;
      byte[] frame = new byte[length];
      in.readFully(frame);
      int ownerLength = (frame[0] & 0xff) << 8 | frame[1] & 0xff;
      String ownerId = new String(frame, 2, ownerLength, StandardCharsets.UTF_8);
      int offset = ownerLength + 2;
      // Type 2 frames carry binary payloads sent, with a header, only to the active client whose
      // owner id matches; frames for any other owner are dropped.
      if (type == 2) {
        int size = length - offset;
        byte[] payload = new byte[size];
        System.arraycopy(frame, offset, payload, 0, size);
        WebGatewayService owner = bridge.gateway;
        WebControlSession client;
        synchronized (owner.lock) {
          client = owner.activeClient;
          if (client == null || !ownerId.equals(client.ownerId)) continue;
        }
        client.enqueue(WebControlSession.withHeader(payload, 8, 1), false);
        continue;
      }
      // Every other type is JSON; an unparsable message leaves the command empty and nothing is
      // forwarded.
      String message = new String(frame, offset, length - offset, StandardCharsets.UTF_8);
      String command = "";
      try {
        command = SyncProtocol.getStringOr(SyncProtocol.parseJsonObject(message), "c", "");
      } catch (IOException ignored) {
      }
      // Only the first two FORWARDED_COMMANDS are checked, and a match goes to the active client
      // when its owner id matches.
      for (int i = 0; i < 2; i++) {
        if (WidgetChannel.FORWARDED_COMMANDS[i].equals(command)) {
          WebGatewayService owner = bridge.gateway;
          WebControlSession client;
          synchronized (owner.lock) {
            client = owner.activeClient;
            if (client == null || !ownerId.equals(client.ownerId)) break;
          }
          client.sendFrame(4, 1, message);
          break;
        }
      }
    }
  }

  /**
   * Binds a media handler to a session owned by the active client; BUSY means another handler is
   * already attached.
   */
  public Outcome attachWindow(String clientId, String sessionId, MediaSocketHandler handler) {
    MediaSession2 session;
    synchronized (lock) {
      session = sessions.get(sessionId);
      WebControlSession active = activeClient;
      if (session == null
          || session.stopped.get()
          || !clientId.equals(session.clientId)
          || active == null
          || !clientId.equals(active.ownerId)) return Outcome.REJECTED;
      if (session.currentHandler() != null) return Outcome.BUSY;
      if (!session.tryAttach(handler)) return Outcome.REJECTED;
    }
    // Replay the cached session state to the newly attached handler.
    if (session.currentHandler() == handler && !session.stopped.get()) {
      // Replays the cached stream header, task state, window and state messages, extra and overlay
      // state and a display-off notice, then reapplies the viewport and asks for a key frame so
      // the new viewer gets a full picture.
      String header = session.videoHeader;
      if (header != null) handler.sendControl(1, header);
      Boolean away = session.taskAway;
      if (away != null) handler.sendControl(4, "{\"c\":\"task-state\",\"away\":" + away + "}");
      String windowMessage = session.windowMessage;
      if (windowMessage != null) handler.sendControl(4, windowMessage);
      String stateMessage = session.stateMessage;
      if (stateMessage != null) handler.sendControl(4, stateMessage);
      if (session.hasExtraState) session.sendExtraState(handler);
      if (session.hasOverlayState) session.sendOverlayState(handler);
      if (session.ready && session.displayPowerOff) {
        handler.sendControl(4, "{\"c\":" + SyncProtocol.quoteJson("display-power") + ",\"on\":false}");
      }
      session.applyViewport(session.viewport);
      session.requestKeyFrame();
    }
    // Also reached when the handler was replaced or the session stopped right after attaching; in
    // that case nothing is replayed.
    return new Outcome(0, session, false);
  }

  /**
   * Tells the app (WEB_CLIENT_CONNECTED, as the shell, to the current user) that the web status
   * changed; unless forced, only when enabled/port/sessions/client/RTC differ from the last one.
   */
  public void publishStatus(boolean force) {
    MirrorConfig status = buildStatus();
    boolean connected = hasActiveClient();
    String key =
        status.variableBitrate + "/" + status.frameRate + "/" + status.bitrate + "/" + status.secure
            + "/" + connected + "/" + (rtcSidecar != null);
    // The key joins four MirrorConfig fields with the connection flag and whether an RTC sidecar
    // exists.
    if (!force && key.equals(publishedStatus)) return;
    // Recorded before the broadcast, so a failed broadcast is not repeated for the same key unless
    // forced.
    publishedStatus = key;
    try {
      Intent intent =
          new Intent("com.mirotra.andfiles.helper.action.WEB_CLIENT_CONNECTED")
              .setPackage("com.mirotra.andfiles.helper")
              .putExtra("connected", connected)
              .putExtra("enabled", status.variableBitrate);
      // Any Throwable from the broadcast is only logged.
      SystemActivityManagerCompat.create()
          .broadcastIntentToUser(intent, null, false, false, UserContexts.currentUserId());
    } catch (Throwable t) {
      logInfo("status broadcast failed: " + t);
    }
  }

  public String getActiveClientId() {
    synchronized (lock) {
      return activeClient == null ? null : activeClient.ownerId;
    }
  }

  public String getSessionOwner(String sessionId) {
    synchronized (lock) {
      MediaSession2 session = sessions.get(sessionId);
      return session == null ? null : session.clientId;
    }
  }

  /**
   * The "/media" path gets a media socket handler; every other path gets a control session that
   * also receives the ticket pool.
   */
  public Runnable createHandler(
      Socket socket, String path, String remoteAddress, GatewayTask task) {
    if ("/media".equals(path)) return new MediaSocketHandler(socket, this, settings, task);
    return new WebControlSession(socket, this, settings, pool, remoteAddress, task);
  }

  /**
   * Cleared under audioLock and closed outside it, so a second call finds null and does nothing.
   */
  public void stopDeviceAudio(String reason) {
    WebAudioSession audio;
    synchronized (audioLock) {
      audio = deviceAudioSession;
      deviceAudioSession = null;
      audioOwner = "";
    }
    if (audio != null) audio.close(reason);
  }

  public String buildDeviceInfo(int level, boolean charging) {
    StringBuilder json = new StringBuilder("{\"c\":\"device-info\",\"device\":{\"id\":");
    // The device id sent is secretHash, not the secret itself.
    Log2.appendJson(secretHash, ",\"name\":", json);
    Log2.appendJson(deviceName, ",\"android\":", json);
    Log2.appendJson(Build.VERSION.RELEASE, ",\"sdk\":", json);
    Log2.appendFields(
        json, Build.VERSION.SDK_INT, ",\"battery\":{\"level\":", level, ",\"charging\":");
    json.append(charging).append("}");
    // The storage section is left out when StatFs throws a RuntimeException.
    String storage = "";
    try {
      StatFs stat = new StatFs("/storage/emulated/0");
      storage =
          ",\"storage\":{\"total\":"
              + stat.getTotalBytes()
              + ",\"free\":"
              + stat.getAvailableBytes()
              + "}";
    } catch (RuntimeException ignored) {
    }
    return MessageFormatter.format(storage, "}}", json);
  }

  /**
   * Tears the service down: the flag drops first so concurrent starts fail isCurrentClient. Then
   * audio, the widget bridge, the listener and every open connection are closed, the client and
   * every session and reservation are cleared, and the RTC sidecar is released when neither flag
   * is on.
   */
  public void disable() {
    enabled = false;
    stopDeviceAudio("web service disabled");
    NotificationGateway.INSTANCE.scheduleUnsubscribe(null);
    Socket bridge;
    synchronized (widgetBridge.lock) {
      bridge = widgetBridge.socket;
      widgetBridge.socket = null;
      widgetBridge.output = null;
      widgetBridge.pending.clear();
    }
    if (bridge != null)
      try {
        bridge.close();
      } catch (IOException ignored) {
      }
    // Open connections are copied and cleared under their set's monitor before closing, so closes
    // do not run under that monitor.
    synchronized (server) {
      ServerSocket listener = (ServerSocket) server.serverSocket;
      if (listener != null) {
        try {
          listener.close();
        } catch (Exception ignored) {
        }
        server.serverSocket = null;
      }
      server.acceptThread = null;
      HashSet<?> connections = (HashSet<?>) server.connections;
      HashSet<Object> open;
      synchronized (connections) {
        open = new HashSet<>(connections);
        connections.clear();
      }
      for (Object x : open) {
        Socket connection = (Socket) x;
        if (connection == null) continue;
        try {
          connection.close();
        } catch (Exception ignored) {
        }
      }
    }
    WebControlSession oldClient;
    ArrayList<MediaSession2> list;
    ArrayList<ReadyWaiter> pendingReservations;
    ArrayList<MediaSocketHandler> attached = new ArrayList<>();
    synchronized (lock) {
      oldClient = activeClient;
      activeClient = null;
      // Bumping the token turns any in-flight detachClient for the old client into a no-op.
      ++clientToken;
      list = new ArrayList<>(sessions.values());
      sessions.clear();
      for (MediaSession2 s : list) {
        MediaSocketHandler handler = s.detachHandler();
        if (handler != null) attached.add(handler);
      }
      pendingReservations = new ArrayList<>(reservations.values());
      reservations.clear();
      focusedSession = null;
      pendingStart = null;
      // Waiters in startSession wake, find the service disabled and return REJECTED.
      lock.notifyAll();
    }
    // Closing the reservations releases callers awaiting them; a launch still in progress then
    // finds its reservation gone and closes its own session.
    for (ReadyWaiter reservation : pendingReservations) reservation.markClosed();
    if (oldClient != null) oldClient.endSession("closed-by-phone");
    for (MediaSocketHandler v : attached) v.abort("closed-by-phone");
    for (MediaSession2 s : list) {
      // Cleared so these sessions carry no final window state when closed.
      s.finalState = null;
      s.finalReason = null;
      s.close("web service disabled");
    }
    releaseRtc();
    scheduleOrphanSweep(IDLE_RTC_STOP_MS, "web service disabled");
  }

  /**
   * Removes only this owner's client, sessions and reservations; other owners are left as they
   * are.
   */
  public void revokeClient(String ownerId, boolean disconnect) {
    ArrayList<MediaSession2> list = new ArrayList<>();
    ArrayList<MediaSocketHandler> attached = new ArrayList<>();
    ArrayList<ReadyWaiter> removed = new ArrayList<>();
    WebControlSession oldClient = null;
    synchronized (lock) {
      // The token is bumped only when the revoked owner was the active client.
      if (activeClient != null && ownerId.equals(activeClient.ownerId)) {
        oldClient = activeClient;
        activeClient = null;
        ++clientToken;
      }
      Iterator<MediaSession2> li = sessions.values().iterator();
      while (li.hasNext()) {
        MediaSession2 session = li.next();
        if (!ownerId.equals(session.clientId)) continue;
        li.remove();
        list.add(session);
        MediaSocketHandler handler = session.detachHandler();
        if (handler != null) attached.add(handler);
        if (focusedSession == session) focusedSession = null;
      }
      Iterator<ReadyWaiter> ri = reservations.values().iterator();
      while (ri.hasNext()) {
        ReadyWaiter reservation = ri.next();
        if (!ownerId.equals(reservation.key)) continue;
        ri.remove();
        removed.add(reservation);
        if (pendingStart == reservation) pendingStart = null;
      }
      refocus();
      lock.notifyAll();
    }
    for (ReadyWaiter x : removed) x.markClosed();
    // Device audio stops only if something belonged to this owner.
    if (oldClient != null || !list.isEmpty() || !removed.isEmpty())
      stopDeviceAudio(disconnect ? "client revoked" : "client disconnected");
    // disconnect true sends "revoked" and logs "client revoked"; false sends "closed-by-phone" and
    // logs "client disconnected".
    String reason = disconnect ? "revoked" : "closed-by-phone";
    if (oldClient != null) oldClient.endSession(reason);
    for (MediaSocketHandler mediaSocketHandler : attached) mediaSocketHandler.abort(reason);
    for (MediaSession2 mediaSession2 : list) {
      mediaSession2.finalState = null;
      mediaSession2.finalReason = null;
      mediaSession2.close(disconnect ? "client revoked" : "client disconnected");
    }
  }

  public void enable() throws IOException {
    // A second call while enabled does nothing; an existing listener is kept and not rebound.
    if (enabled) return;
    synchronized (server) {
      ServerSocket current = (ServerSocket) server.serverSocket;
      if (current == null) {
        ServerSocket s = null;
        IOException last = null;
        for (int p = FUSION_SERVICE_PORT; p <= FUSION_SERVICE_PORT_END; p++) {
          ServerSocket candidate = null;
          try {
            candidate = new ServerSocket();
            candidate.setReuseAddress(true);
            // Binds on all interfaces with a backlog of 16; a failed candidate is closed before
            // trying the next port.
            candidate.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), p), 16);
            s = candidate;
            break;
          } catch (IOException e) {
            last = e;
            if (candidate != null) {
              try {
                candidate.close();
              } catch (IOException ignored) {
              }
            }
          }
        }
        // When every port fails, the last bind error is rethrown and enabled stays false.
        if (s == null) throw last == null ? new IOException("no web port available") : last;
        server.serverSocket = s;
        Thread acceptThread = new Thread(new GatewayTask(server, 0), "web-gateway-accept");
        server.acceptThread = acceptThread;
        acceptThread.setDaemon(true);
        acceptThread.start();
        s.getLocalPort();
      } else {
        current.getLocalPort();
      }
    }
    // Set only after a listener is bound and its accept thread is started.
    enabled = true;
    ensureRtc();
    scheduleOrphanSweep(IDLE_STARTUP_SWEEP_MS, "web service enabled");
  }

  public void ensureRtc() {
    // Builds the sidecar once; a failed build is logged, leaves rtcSidecar null and skips the rest
    // of this method.
    if (rtcSidecar == null) {
      try {
        ServerCallback callback = new ServerCallback(server, 29);
        GatewayCallback listener = new GatewayCallback(this, 0);
        RtcSidecar sidecar;
        try {
          sidecar = new RtcSidecar(dataDir, callback, rtcConfig, listener);
        } catch (Throwable e) {
          RtcSidecar.log("sidecar init failed, RTC transport disabled: " + e);
          sidecar = null;
        }
        rtcSidecar = sidecar;
      } catch (Throwable e) {
        rtcSidecar = null;
        logInfo("rtc sidecar disabled: " + e);
      }
    }
    RtcSidecar sidecar = rtcSidecar;
    if (sidecar == null) return;
    sidecar.setPanelAccess(enabled, rtcEnabled);
    updateRtcChannel(false);
    NetworkSnapshot watcher = networkWatcher;
    // The watcher is set up only while it has no callback, so repeated calls do not register
    // twice.
    synchronized (watcher) {
      if ((NetworkChangeCallback) watcher.callback == null) {
        try {
          watcher.connectivity =
              (ConnectivityManager)
                  SyncProtocol.getShellContext().getSystemService("connectivity");
          // Network callbacks are delivered on this thread's looper, off the caller's thread.
          HandlerThread thread = new HandlerThread("rtc-net-watch");
          watcher.handlerThread = thread;
          thread.setDaemon(true);
          ((HandlerThread) watcher.handlerThread).start();
          ConnectivityManager connectivity = (ConnectivityManager) watcher.connectivity;
          // The initial usability comes from the active network at registration time.
          Network activeNetwork = connectivity.getActiveNetwork();
          NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(activeNetwork);
          // Internet capability (12) and validated (16).
          boolean usable =
              capabilities != null
                  && capabilities.hasCapability(12)
                  && capabilities.hasCapability(16);
          NetworkChangeCallback callback =
              new NetworkChangeCallback(watcher, usable, activeNetwork);
          connectivity.registerDefaultNetworkCallback(
              callback, new Handler(((HandlerThread) watcher.handlerThread).getLooper()));
          watcher.callback = callback;
        } catch (Throwable e) {
          // On any failure the watcher is stopped and the RTC sidecar keeps running without it.
          watcher.stop();
          String message = "connectivity watcher unavailable: " + e;
          System.err.println("[DraveTix RTC] " + message);
        }
      }
    }
  }

  /**
   * Callers hold lock. A ready, not-stopped session of the client is preferred; otherwise a
   * persistent reservation of the client yields an "opening" payload with an empty name and zero
   * sizes.
   */
  public ResponseState findPhoneSession(String clientId) {
    for (MediaSession2 x : sessions.values()) {
      if (x.ready && !x.stopped.get() && clientId.equals(x.clientId)) {
        return new ResponseState(
            x.sessionId,
            false,
            false,
            false,
            new Payload(x.sessionId, x.displayName, x.displayId, x.state, x.width, x.height, x.tag));
      }
    }
    for (ReadyWaiter x : reservations.values()) {
      if (x.persistent && clientId.equals(x.key)) {
        return new ResponseState(
            x.sessionId,
            false,
            false,
            false,
            new Payload(x.sessionId, "", 0, "opening", 0, 0, "phone"));
      }
    }
    return null;
  }

  /**
   * Also false while disabled or when the active client's owner id is empty.
   */
  public boolean hasActiveClient() {
    synchronized (lock) {
      WebControlSession client = activeClient;
      return enabled && client != null && !client.ownerId.isEmpty();
    }
  }

  /**
   * True if any session or reservation belongs to another owner; it reads the maps unlocked, and
   * every caller here holds lock.
   */
  public boolean hasOtherClient(String owner) {
    for (MediaSession2 x : sessions.values()) {
      if (!owner.equals(x.clientId)) return true;
    }
    for (ReadyWaiter x : reservations.values()) {
      if (!owner.equals(x.key)) return true;
    }
    return false;
  }

  /**
   * Sends one path to the session's process and returns true only after the whole command is
   * flushed.
   */
  public boolean importFile(String clientId, String sessionId, File file) {
    MediaSession2 s;
    synchronized (lock) {
      s = sessions.get(sessionId);
    }
    boolean sent = false;
    if (s != null && clientId != null && clientId.equals(s.clientId)) {
      List<String> paths = Collections.singletonList(file.getAbsolutePath());
      if (paths != null && !paths.isEmpty()) {
        try {
          synchronized (s.writeLock) {
            s.control.writeByte(13);
            s.control.writeInt(s.taskId);
            s.control.writeInt(paths.size());
            for (String path : paths) {
              // Each path goes out as a 4-byte length and its UTF-8 bytes; "/a" writes 2 and then
              // two bytes.
              byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
              s.control.writeInt(bytes.length);
              s.control.write(bytes);
            }
            s.control.flush();
            sent = true;
          }
        } catch (IOException e) {
          MediaSession2.log("import files failed: " + e);
        }
      }
    }
    return sent;
  }

  /**
   * Also false while another owner still has sessions or reservations, even if this client is the
   * active one.
   */
  public boolean isCurrentClient(WebControlSession session, String ownerId) {
    return enabled
        && activeClient == session
        && session != null
        && ownerId.equals(session.ownerId)
        && !hasOtherClient(ownerId);
  }

  public boolean isFocused(String sessionId) {
    synchronized (lock) {
      return focusedSession != null && focusedSession.sessionId.equals(sessionId);
    }
  }

  public void notifyRtcChanged() {
    updateRtcChannel(false);
    FrameWatcher watcher = frameWatcher;
    if (watcher != null) watcher.refresh();
  }

  public void pushBatteryInfo()
      throws PackageManager.NameNotFoundException, IOException, ClassNotFoundException,
          IllegalAccessException, NoSuchFieldException, NoSuchMethodException,
          InvocationTargetException {
    BatteryManager bm = SyncProtocol.getShellContext().getSystemService(BatteryManager.class);
    int level = bm.getIntProperty(4);
    int status = bm.getIntProperty(6);
    // Status 2 or 5 counts as charging.
    boolean charging = status == 2 || status == 5;
    WebControlSession client;
    synchronized (lock) {
      client = activeClient;
      // Nothing is sent without a client or when level and charging both match the last push; the
      // stored values update under the lock before sending.
      if (client == null || level == lastStateVersion && charging == lastMessageId) return;
      lastStateVersion = level;
      lastMessageId = charging;
    }
    client.sendFrame(4, 1, buildDeviceInfo(level, charging));
  }

  public void pushText(String message) {
    WebControlSession client;
    synchronized (lock) {
      client = activeClient;
    }
    // The message is JSON-quoted before being wrapped in the text frame.
    if (client != null)
      client.sendFrame(3, 1, "{\"text\":" + SyncProtocol.quoteJson(message) + "}");
  }

  public void markSessionLive(String sessionId) {
    MediaSession2 session;
    boolean focusGained;
    synchronized (lock) {
      session = sessions.get(sessionId);
      if (session == null || session.stopped.get()) return;
      MediaSession2 previous = focusedSession;
      // The session gets focus only if it is now the live session with the lowest slot.
      refocus();
      MediaSession2 current = focusedSession;
      focusGained = current == session && previous != current;
    }
    notifyState(sessionId, "live", session.displayName, null);
    // Only a session that just gained focus inherits audioFocus as inputRequested.
    if (focusGained) session.inputRequested = audioFocus;
  }

  /**
   * Unregisters a session and repairs focus, the start gate and device audio. Final state and
   * reason are read before the lock, and only a non-null final state is reported to the client.
   */
  public void destroySession(MediaSession2 session, String reason) {
    String oldState = session.finalState;
    String oldReason = session.finalReason;
    boolean becameEmpty;
    boolean displayChanged;
    MediaSession2 newFocus;
    MediaSocketHandler old;
    synchronized (lock) {
      // The identity check makes repeat calls, or calls for a replaced session, do nothing.
      if (sessions.get(session.sessionId) != session) return;
      sessions.remove(session.sessionId);
      ReadyWaiter waiter = pendingStart;
      // If the gate's launch produced this session, the gate is closed so waiters do not wait on a
      // dead session.
      if (waiter != null) {
        MediaSession2 started;
        synchronized (waiter) {
          started = waiter.session;
        }
        if (started == session) {
          pendingStart.markClosed();
          pendingStart = null;
        }
      }
      // Focus moves to the lowest-slot live session left, and that session inherits audioFocus
      // below.
      if (focusedSession == session) focusedSession = null;
      MediaSession2 previous = focusedSession;
      refocus();
      newFocus = focusedSession;
      displayChanged = newFocus != null && newFocus != previous;
      old = session.detachHandler();
      becameEmpty = sessions.isEmpty() && reservations.isEmpty();
      lock.notifyAll();
    }
    // The handler is aborted with the final reason, or "closed-by-phone" when there is none.
    if (old != null) old.abort(oldReason == null ? "closed-by-phone" : oldReason);
    if (displayChanged) newFocus.inputRequested = audioFocus;
    // With no session or reservation left, audio stops and an orphan sweep is scheduled.
    if (becameEmpty) {
      stopDeviceAudio("last window closed");
      scheduleOrphanSweep(IDLE_RTC_STOP_MS, "last window closed");
    } else {
      String owner;
      synchronized (audioLock) {
        owner = audioOwner;
      }
      // Rechecked under audioLock because the owner may change between the two locked reads.
      if (session.sessionId.equals(owner)) {
        synchronized (audioLock) {
          if (session.sessionId != null && session.sessionId.equals(audioOwner)) audioOwner = "";
        }
      }
    }
    if (oldState != null) notifyState(session.sessionId, oldState, session.displayName, oldReason);
    logInfo("web fusion session destroyed " + session.sessionId + ": " + reason);
  }

  public void notifyState(String sessionId, String key, String context, String accessToken) {
    WebControlSession client;
    String platformSessionId;
    MediaSession2 newFocus = null;
    boolean focusChanged;
    synchronized (lock) {
      client = activeClient;
      MediaSession2 session = sessions.get(sessionId);
      platformSessionId = session == null ? null : session.tag;
      focusChanged = false;
      // On "grace" focus is recomputed, and a newly focused session inherits audioFocus.
      if ("grace".equals(key)) {
        MediaSession2 oldFocus = focusedSession;
        refocus();
        newFocus = focusedSession;
        focusChanged = newFocus != null && newFocus != oldFocus;
      }
    }
    if (focusChanged) newFocus.inputRequested = audioFocus;
    // Nothing is sent when no client is active; the session's tag travels with the state, or null
    // once the session is gone.
    if (client != null)
      client.sendWindowState(sessionId, key, context, accessToken, platformSessionId);
  }

  /** The browser's app list and icons (/ws "app-list", "app-icons"; added for WebControlSession's routing). */
  public final com.mirotra.andfiles.helper.agent.web.AppListService appList =
      new com.mirotra.andfiles.helper.agent.web.AppListService();
}
