package app.dradenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import data.ValuePair;
import app.mirror.NotificationBridge;

/// Notification command: serialises the request and hands it to the notification bridge,
/// targeting the display of the owning control session when a token is given.
public final class NotifyTask implements ResultTask {
  public final NotificationGateway store;
  public final String tag;
  public final int type;
  public final String text;
  public final int id;
  public final String label;
  public final long timestamp;
  public final String detail;
  public final int level;
  public final String token;

  public NotifyTask(NotificationGateway store, String tag, int type, String text,
                    int id, String label, long timestamp, String detail, int level, String token) {
    this.store = store;
    this.tag = tag;
    this.type = type;
    this.text = text;
    this.id = id;
    this.label = label;
    this.timestamp = timestamp;
    this.detail = detail;
    this.level = level;
    this.token = token;
  }

  @Override public final String run() {
    NotificationBridge bridge;
    ValuePair binding;
    // Read both fields under one lock so the bridge and the binding belong to the same snapshot.
    synchronized (store.lock) {
      bridge = store.subscription;
      binding = store.topHolder;
    }
    if (bridge == null) return NotificationGateway.commandResult(type, tag, text, "no-permission", false);
    // -1 means no specific display; it is used when the token is empty or no control session is
    // bound.
    int displayId = -1;
    if (!token.isEmpty() && binding != null) {
      WebControlSession control = (WebControlSession) binding.first;
      displayId = ((WebGatewayService) binding.second).displayIdFor(control.ownerId, token);
    }
    try {
      // Request layout: byte type, int-length UTF-8 text, int id, long timestamp, int-length
      // label, int-length detail, int level.
      ByteArrayOutputStream req = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(req);
      dos.writeByte(type);
      byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
      dos.writeInt(textBytes.length);
      dos.write(textBytes);
      dos.writeInt(id);
      dos.writeLong(timestamp);
      byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
      dos.writeInt(labelBytes.length);
      dos.write(labelBytes);
      byte[] detailBytes = detail.getBytes(StandardCharsets.UTF_8);
      dos.writeInt(detailBytes.length);
      dos.write(detailBytes);
      dos.writeInt(level);
      dos.flush();
      bridge.handleCommand(new DataInputStream(new ByteArrayInputStream(req.toByteArray())), displayId);
    } catch (Throwable t) {
      NotificationGateway.log("notification command " + type + " failed: " + t.getClass().getSimpleName());
      // Look through the cause chain for the missing-display failure.
      String reason = "eio";
      Throwable cause = t;
      while (cause != null) {
        String message = cause.getMessage();
        if (message != null && message.contains("no own-content display")) {
          reason = "no-display";
          break;
        }
        // Stops on a self-referencing cause so the walk cannot loop forever on it.
        cause = cause.getCause() == cause ? null : cause.getCause();
      }
      return NotificationGateway.commandResult(type, tag, text, reason, false);
    }
    return NotificationGateway.commandResult(type, tag, text, null, true);
  }
}
