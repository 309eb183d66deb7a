/*
 * Mirrors the device's notifications by registering a listener with the framework notification
 * service through reflection, then turning active and snoozed notifications into JSON snapshots
 * sent through the logger. start() must run first: it creates `listener` and `registration`, which
 * fetching and the cancel and snooze commands need, and then does a first refresh. handleCommand
 * reads one fixed-layout command from a binary stream and dispatches it to refresh, cancel,
 * snooze, drop-recent, open or action handling. Record maps, ranks and image bookkeeping are
 * guarded by `lock`, and the parsed-info cache by `cacheLock`. stop() clears everything and
 * unregisters the listener.
 */
package app.mirror;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.service.notification.StatusBarNotification;

import app.bridge.BridgeHandler;
import callbacks.BinderCallback;
import com.mirotra.andfiles.helper.AppLauncher;
import dravetix.widget.ApiKey;
import listener.ListenerBinder;
import listener.ListenerStub;
import listener.RankTable;
import util.TargetKinds;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationBridge {
	/**
	 * Monitor taken by the methods that read or rebuild the three record maps, excludedImageKeys
	 * and the started and snoozed flags.
	 */
	public final Object lock = new Object();
	public final ShellContext context;
	public final int userId;
	public final Logger2 logger;
	public final BridgeHandler whitelist;
	public final AppLauncher fallbackLauncher;
	/**
	 * Live notifications that are neither systemHidden nor snoozed, keyed by notification key and
	 * rebuilt on every fetch.
	 */
	public final LinkedHashMap<String, NotificationRecord> activeRecords = new LinkedHashMap<>();
	/**
	 * Live notifications flagged systemHidden, plus every snoozed one, rebuilt on every fetch.
	 */
	public final LinkedHashMap<String, NotificationRecord> hiddenRecords = new LinkedHashMap<>();
	/**
	 * Records that are no longer live; pruneRecent bounds them to 20 entries and 30 minutes after
	 * removedAt, and any key that is live again is dropped from here.
	 */
	public final LinkedHashMap<String, NotificationRecord> recentRecords = new LinkedHashMap<>();
	/**
	 * Rank per notification key, filled by applyRanks and capped at 256 entries by trimRanks;
	 * rankOf returns -1000 for keys not present here.
	 */
	public final LinkedHashMap<String, Integer> rankByKey = new LinkedHashMap<>();
	/**
	 * Image keys seen while building the previous snapshot; toJson leaves these images out of the
	 * next one.
	 */
	public final LinkedHashSet<String> excludedImageKeys = new LinkedHashSet<>();

	// Parsed info cache keyed by notification key; an entry is reused only
	// while its stored postTime matches the notification's postTime.
	public final Object cacheLock = new Object();
	public final LinkedHashMap<String, TimedValue> entryCache = new LinkedHashMap<>();

	/**
	 * Set once by start() so that a second call returns early; stop() resets it so start() can run
	 * again.
	 */
	public boolean started;
	/**
	 * Set true after a successful snooze command and reset by stop().
	 */
	public boolean snoozed;
	/**
	 * Set by start() and cleared by stop(); fetchNotifications and the cancel and snooze commands
	 * need it non-null.
	 */
	public ListenerBinder listener;
	public ApiKey registration;

	public NotificationBridge(ShellContext context, int userId, Logger2 logger, AppLauncher fallbackLauncher) {
		this.context = context;
		// A negative user id is clamped to 0.
		this.userId = Math.max(0, userId);
		this.logger = logger;
		this.fallbackLauncher = fallbackLauncher;

		BridgeHandler loaded;
		try {
			// 读取 SystemUI 的系统级白名单，转换成 O(1) 查询集合。
			Resources resources = context.getPackageManager().
					getResourcesForApplication("com.android.systemui");
			// getIdentifier returns 0 when SystemUI has no such array, and that case yields an
			// empty package set instead of a lookup failure.
			int resId = resources.getIdentifier("system_foreground_notification_whitelist",
					"array", "com.android.systemui");
			Set<String> packages = resId == 0
					? Collections.emptySet()
					: new HashSet<>(Arrays.asList(resources.getStringArray(resId)));
			loaded = new BridgeHandler(packages, 19);
		} catch (PackageManager.NameNotFoundException e) {
			// SystemUI 资源不可见时使用空白名单。
			loaded = new BridgeHandler(Collections.emptySet(), 19);
		}
		whitelist = loaded;
	}

	/**
	 * Because && binds tighter than ||, this is true for any group summary, for any notification
	 * from the helper package, and for the other package only on its two named channels.
	 */
	public static boolean isIgnorable(StatusBarNotification sbn) {
		Notification n = sbn.getNotification();
		String pkg = sbn.getPackageName();
		return (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0
				|| "com.mirotra.andfiles.helper".equals(pkg)
				|| "com.mirotra.np".equals(pkg)
				&& ("__undo__notify".equals(n.getChannelId())
				|| "__dismiss_notify".equals(n.getChannelId()));
	}

	/**
	 * Maps a PendingIntent to a numeric target kind: 5 for null, 1 activity, 2 broadcast, 4
	 * foreground service, 3 service, and 6 otherwise. The foreground-service test runs before the
	 * plain service test.
	 */
	public static int targetKind(PendingIntent pendingIntent) {
		if (pendingIntent == null) {
			return 5;
		}
		if (pendingIntent.isActivity()) {
			return 1;
		}
		if (pendingIntent.isBroadcast()) {
			return 2;
		}
		if (pendingIntent.isForegroundService()) {
			return 4;
		}
		if (pendingIntent.isService()) {
			return 3;
		}
		return 6;
	}

	/**
	 * Reads a string written as a big-endian 4-byte length followed by that many UTF-8 bytes. A
	 * negative length counts as 0 and gives "".
	 */
	public static String readString(DataInputStream input) throws IOException {
		int length = Math.max(0, input.readInt());
		if (length == 0) {
			return "";
		}
		// Read in chunks so the buffer grows only with the bytes actually received.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int read = input.read(chunk, 0, Math.min(chunk.length, remaining));
			// Throws if the stream ends before the declared length is read, so a truncated frame
			// fails and the reader does not wait for more.
			if (read < 0) {
				throw new EOFException();
			}
			bytes.write(chunk, 0, read);
			remaining -= read;
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads one command frame on the given display and runs it; every failure, checked or not, is
	 * rethrown unchanged.
	 */
	public final void handleCommand(DataInputStream input, int displayId) {
		try {
			// Frame layout: command byte, key, action index, snooze duration, reply text, fallback
			// package, fallback user. Every field is read whatever the command, so each frame is
			// consumed in full.
			int command = input.readUnsignedByte();
			String key = readString(input).trim();
			int actionIndex = input.readInt();
			long snoozeDuration = input.readLong();
			String remoteInputText = readString(input);
			// The trimmed fallback package and the int that follows are kept here as `input` and
			// `position`, which the log line and fallbackToApp treat as the package and the user.
			JsonParser trustedFallback = new JsonParser(readString(input).trim(),
					input.readInt(), 1);
			logger.log("Notification command received command=" + command
					+ " key=" + ErrorRedactor.redactCacheKey(key)
					+ " actionIndex=" + actionIndex
					+ " display=" + displayId
					+ " replyPresent=true"
					+ " replyLength=" + remoteInputText.length()
					+ " fallbackPackage=" + trustedFallback.input
					+ " fallbackUser=" + trustedFallback.position);

			// Commands: 1 refresh, 2 cancel, 3 snooze, 5 forget a recent record, 6 open the
			// content intent, 7 run an action, 8 reply through an action. Any other value, 4
			// included, is only logged.
			switch (command) {
				case 1:
					refresh();
					break;
				case 2: {
					ListenerBinder currentListener = this.listener;
					if (currentListener == null) {
						throw new IllegalStateException("Notification listener is unavailable");
					}
					ApiKey currentRegistration = this.registration;
					if (currentRegistration == null) {
						throw new IllegalStateException("Notification listener is not registered");
					}
					if (key == null || key.trim().isEmpty()) {
						throw new IllegalArgumentException("Notification key is required");
					}
					// The key is already trimmed at read time, so this one-element array holds
					// exactly the key that was checked above.
					String[] keys = new String[] { key.trim() };
					try {
						Class<?> listenerInterface = Class.forName("android.service.notification.INotificationListener");
						Object token = ListenerBinder.wrap((ListenerStub) currentRegistration.token);
						Object service = currentListener.binder;
						// Reflection is used because the service object's interface is resolved
						// only at runtime; any failure, including an exception thrown by the
						// service, is reported as a RemoteException.
						service.getClass().getMethod("cancelNotificationsFromListener", listenerInterface, String[].class)
								.invoke(service, token, keys);
					} catch (Exception error) {
						throw new RemoteException(error.getMessage());
					}
					// Refetches and publishes so the cancelled notification leaves the snapshot.
					refresh();
					break;
				}
				case 3: {
					// 未指定时默认贪睡 30 天。
					long resolvedDuration = snoozeDuration > 0
							? snoozeDuration : 30L * 24L * 60L * 60L * 1000L;
					ListenerBinder currentListener = this.listener;
					if (currentListener == null) {
						throw new IllegalStateException("Notification listener is unavailable");
					}
					if (key == null || key.trim().isEmpty()) {
						throw new IllegalArgumentException("Notification key is required");
					}
					String snoozeKey = key.trim();
					ApiKey currentRegistration = this.registration;
					if (currentRegistration == null) {
						throw new IllegalStateException("Notification listener is not registered");
					}
					try {
						Class<?> listenerInterface = Class.forName("android.service.notification.INotificationListener");
						Object token = ListenerBinder.wrap((ListenerStub) currentRegistration.token);
						Object service = currentListener.binder;
						service.getClass().getMethod("snoozeNotificationUntilFromListener", listenerInterface,
								String.class, long.class).invoke(service, token, snoozeKey, resolvedDuration);
					} catch (Exception error) {
						throw new RemoteException(error.getMessage());
					}
					synchronized (lock) {
						this.snoozed = true;
					}
					refresh();
					break;
				}
				case 5:
					synchronized (lock) {
						// Only the recent list is changed, and no refetch happens; the next
						// snapshot just omits this key.
						recentRecords.remove(key);
					}
					publishSnapshot();
					break;
				case 6: {
					NotificationRecord record = findRecord(key);
					if (record == null) {
						logger.log("Notification open skipped: record not found key="
								+ ErrorRedactor.redactCacheKey(key)
								+ " display=" + displayId);
						// The boolean result is ignored, so a missing record with no fallback
						// package ends quietly after the log line.
						fallbackToApp(trustedFallback, displayId,
								"open record missing key=" + ErrorRedactor.redactCacheKey(key));
					} else if (record.statusBarNotification.getNotification().contentIntent == null) {
						logger.log("Notification open failed: no content intent key="
								+ ErrorRedactor.redactCacheKey(key)
								+ " package=" + record.packageName
								+ " display=" + displayId);
						// Without a content intent, the command fails only when no fallback app
						// can be launched.
						if (!fallbackToApp(trustedFallback.orDefault(record), displayId,
								"open content intent missing key=" + ErrorRedactor.redactCacheKey(key))) {
							throw new IllegalStateException("Notification has no content intent");
						}
					} else {
						PendingIntent contentIntent = record.statusBarNotification.getNotification().contentIntent;
						boolean activityProxy = TargetKinds.isActivityIntent(record.contentIntentKind);
						logger.log("Sending notification content intent key=" + ErrorRedactor.redactCacheKey(key)
								+ " package=" + record.packageName
								+ " display=" + displayId
								+ " targetKind=" + TargetKinds.formatTargetKind(record.contentIntentKind)
								+ " activityProxy=" + activityProxy);
						// fallback=true makes sendIntent attach a CompletionCallback and try the
						// fallback app if sending throws.
						sendIntent(contentIntent, null, displayId, record.userId, activityProxy,
								trustedFallback.orDefault(record), true);
						logger.log("Sent notification content intent key=" + ErrorRedactor.redactCacheKey(key)
								+ " package=" + record.packageName
								+ " display=" + displayId);
					}
					break;
				}
				case 7:
					// A null reply text marks a plain action press; command 8 passes the text
					// instead.
					performAction(key, actionIndex, null, displayId, trustedFallback);
					break;
				case 8:
					performAction(key, actionIndex, remoteInputText, displayId, trustedFallback);
					break;
				default:
					logger.log("Ignoring unknown notification command: " + command);
			}
		} catch (Throwable error) {
			// sneakyThrow always throws; its RuntimeException return type only lets this throw
			// statement compile.
			throw sneakyThrow(error);
		}
	}

	public final int rankOf(String key) {
		if (key == null) {
			// -1000 is the rank given to null or unknown keys.
			return -1000;
		}
		Integer rank = rankByKey.get(key);
		return rank != null ? rank : -1000;
	}

	/**
	 * Returns false without launching when the request carries an empty package; otherwise it
	 * launches that package for the request's user on the display and returns true. Launcher
	 * exceptions propagate.
	 */
	public final boolean fallbackToApp(JsonParser request, int displayId, String reason)
			throws IllegalAccessException, InvocationTargetException {
		String packageName = request.input;
		if (packageName.isEmpty()) {
			return false;
		}
		logger.log("Launching notification fallback app package=" + packageName
				+ " user=" + request.position
				+ " display=" + displayId
				+ " reason=" + reason);
		fallbackLauncher.launchPackage(request.position, displayId, packageName);
		return true;
	}

	public final void applyRanks(RankTable update) {
		if (update == null) {
			return;
		}

		// Iterates over a copy of the update's map, skipping null keys or ranks. A later update
		// for the same key overwrites the earlier rank without changing its insertion position.
		Map<?, ?> ranks = new HashMap<>(update.rankMap);
		for (Map.Entry<?, ?> entry : ranks.entrySet()) {
			String key = (String) entry.getKey();
			Integer rank = (Integer) entry.getValue();
			if (key != null && rank != null) {
				rankByKey.put(key, rank);
			}
		}
		trimRanks();
	}

	/**
	 * Keeps at most 256 ranks using two passes.
	 */
	public final void trimRanks() {
		if (rankByKey.size() <= 256) {
			return;
		}
		// 先淘汰不再被任何记录引用的排名，仍超限时按插入顺序淘汰。
		Iterator<Map.Entry<String, Integer>> iterator = rankByKey.entrySet().iterator();
		// Pass one removes only ranks whose key appears in none of the three record maps, and
		// stops as soon as the size reaches 256.
		while (rankByKey.size() > 256
				&& iterator.hasNext()) {
			String key = iterator.next().getKey();
			if (!activeRecords.containsKey(key)
					&& !hiddenRecords.containsKey(key)
					&& !recentRecords.containsKey(key)) {
				iterator.remove();
			}
		}
		// Pass two removes the oldest inserted ranks whatever they belong to. Example: with 300
		// ranks of which 30 are unreferenced, pass one leaves 270 and pass two drops the 14
		// oldest.
		Iterator<String> keys = rankByKey.keySet().iterator();
		while (rankByKey.size() > 256
				&& keys.hasNext()) {
			keys.next();
			keys.remove();
		}
	}

	/**
	 * Both callers shown hold `lock`. The matching rank is dropped together with each recent
	 * record.
	 */
	public final void pruneRecent(long now) {
		Iterator<Map.Entry<String, NotificationRecord>> iterator = recentRecords.entrySet().iterator();
		while (iterator.hasNext()) {
			NotificationRecord record = iterator.next().getValue();
			// 1800000 ms is 30 minutes. A record whose removedAt is 0 never expires by time and
			// leaves only through the size cap.
			if (record.removedAt > 0L
					&& now - record.removedAt > 1800000L) {
				iterator.remove();
				rankByKey.remove(record.key);
			}
		}
		// Over 20 entries, the oldest inserted are removed one at a time. A fresh iterator is
		// taken each pass because the previous one was used for a removal.
		while (recentRecords.size() > 20) {
			Iterator<String> staleKeys = recentRecords.keySet().iterator();
			if (!staleKeys.hasNext()) {
				break;
			}
			String key = staleKeys.next();
			staleKeys.remove();
			rankByKey.remove(key);
		}
	}

	/**
	 * Lookup order is active, then hidden, then recent; the first match wins and null means the
	 * key is in none of them.
	 */
	public final NotificationRecord findRecord(String key) {
		synchronized (lock) {
			NotificationRecord record = activeRecords.get(key);
			if (record != null) {
				return record;
			}
			record = hiddenRecords.get(key);
			return record != null ? record : recentRecords.get(key);
		}
	}

	public final JSONArray toJson(Collection<NotificationRecord> records, LinkedHashSet<String> sentImages) throws JSONException {
		JSONArray array = new JSONArray();
		for (NotificationRecord source : records) {
			Set<String> excluded = this.excludedImageKeys;
			NotificationInfoBuilder info = source.info;
			// Re-parsing the builder's JSON text gives a separate object, so the per-record fields
			// below never change the cached builder.
			JSONObject object = new JSONObject(info.json.toString());
			object.put("key", source.key);
			object.put("packageName", source.packageName);
			object.put("userId", source.userId);
			object.put("title", source.title);
			object.put("text", source.text);
			object.put("subText", source.subText);
			object.put("postTime", source.postTime);
			object.put("updateTime", source.updateTime);
			object.put("removedAt", source.removedAt);
			object.put("removalReason", source.removalReason);
			object.put("importance", source.importance);
			object.put("ongoing", source.ongoing);
			object.put("clearable", source.clearable);
			object.put("systemHidden", source.systemHidden);
			object.put("contentIntentTargetKind", TargetKinds.formatTargetKind(source.contentIntentKind));
			JSONArray actions = new JSONArray();
			for (ActionRecord action : (ArrayList<ActionRecord>) source.actions) {
				JSONObject actionObject = new JSONObject();
				actionObject.put("index", action.index);
				actionObject.put("title", action.title);
				actionObject.put("semanticAction", action.semanticAction);
				actionObject.put("hasRemoteInput", action.hasRemoteInput);
				actionObject.put("intentTargetKind", TargetKinds.formatTargetKind(action.intentTargetKind));
				String iconId = action.iconId;
				if (iconId != null) {
					actionObject.put("iconId", iconId);
				}
				actions.put(actionObject);
			}
			object.put("actions", actions);
			// Only images not yet sent in this snapshot and not sent in the previous one.
			JSONObject images = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) info.images).entrySet()) {
				String imageKey = (String) entry.getKey();
				// sentImages.add is false when an earlier record in this snapshot already carried
				// the image. Since every key seen lands in sentImages and becomes the next
				// excluded set, an image goes out once and stays omitted while any record keeps
				// referencing it; it is resent only after a snapshot in which no record has it.
				if (sentImages.add(imageKey) && !excluded.contains(imageKey)) {
					images.put(imageKey, entry.getValue());
				}
			}
			if (images.length() > 0) {
				object.put("images", images);
			}
			array.put(object);
		}
		return array;
	}

	/**
	 * A failed fetch is only logged; the snapshot is still published from whatever the maps hold.
	 */
	public final void refresh() {
		try {
			fetchNotifications();
		} catch (Throwable error) {
			logger.log("Failed to refresh notifications: " + error.getMessage());
		}
		publishSnapshot();
	}

	/**
	 * Returns without changes until start() has set both listener and registration.
	 */
	public final void fetchNotifications() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		ListenerBinder currentListener = listener;
		ApiKey currentRegistration = registration;
		if (currentListener == null || currentRegistration == null) {
			return;
		}

		Object activeToken = ListenerBinder.wrap((ListenerStub) currentRegistration.token);
		Object service = currentListener.binder;
		Method getActive = service.getClass().getMethod("getActiveNotificationsFromListener",
				Class.forName("android.service.notification.INotificationListener"), String[].class, int.class);
		@SuppressWarnings("unchecked")
		List<StatusBarNotification> active = (List<StatusBarNotification>) ListenerBinder
				.unwrapList(getActive.invoke(service, activeToken, null, 0));
		Object snoozedToken = ListenerBinder.wrap((ListenerStub) currentRegistration.token);
		Method getSnoozed = service.getClass().getMethod("getSnoozedNotificationsFromListener",
				Class.forName("android.service.notification.INotificationListener"), int.class);
		@SuppressWarnings("unchecked")
		List<StatusBarNotification> snoozedList = (List<StatusBarNotification>) ListenerBinder
				.unwrapList(getSnoozed.invoke(service, snoozedToken, 0));

		// Info is parsed here, outside `lock`, and toInfo takes only `cacheLock`. When a key is
		// both active and snoozed, the snoozed entry replaces the active one in this map.
		Map<String, NotificationInfoBuilder> freshEntries = new LinkedHashMap<>();
		for (StatusBarNotification statusBarNotification : active) {
			// Null keys are stored under "", matching toInfo and the lookups below.
			freshEntries.put(statusBarNotification.getKey() != null
					? statusBarNotification.getKey()
					: "", toInfo(statusBarNotification));
		}
		for (StatusBarNotification statusBarNotification : snoozedList) {
			freshEntries.put(statusBarNotification.getKey() != null
					? statusBarNotification.getKey()
					: "", toInfo(statusBarNotification));
		}

		synchronized (lock) {
			// The maps are rebuilt while holding `lock`, so readers never see them half cleared.
			pruneRecent(System.currentTimeMillis());

			activeRecords.clear();
			hiddenRecords.clear();

			for (StatusBarNotification statusBarNotification : active) {
				if (isIgnorable(statusBarNotification)) {
					continue;
				}
				NotificationRecord record = NotificationRecord.create(
						freshEntries.get(statusBarNotification.getKey() != null ? statusBarNotification.getKey() : ""),
						statusBarNotification,
						rankOf(statusBarNotification.getKey()),
						0L,
						0,
						whitelist.isOngoing(statusBarNotification));
				// Active notifications flagged systemHidden go to the hidden map instead of the
				// active one.
				if (record.systemHidden) {
					hiddenRecords.put(record.key, record);
				} else {
					activeRecords.put(record.key, record);
				}
			}

			for (StatusBarNotification statusBarNotification : snoozedList) {
				if (isIgnorable(statusBarNotification)) {
					continue;
				}
				NotificationRecord record = NotificationRecord.create(
						freshEntries.get(statusBarNotification.getKey() != null ? statusBarNotification.getKey() : ""),
						statusBarNotification,
						rankOf(statusBarNotification.getKey()),
						0L,
						0,
						whitelist.isOngoing(statusBarNotification));
				// Snoozed notifications always end up hidden, even if the same key was just put
				// into the active map.
				hiddenRecords.put(record.key, record);
				activeRecords.remove(record.key);
			}
			// A key that is live again must not also appear as recent.
			dropLiveFromRecent();
		}
	}

	/**
	 * Callers hold `lock`; the caller shown in publishSnapshot takes it explicitly.
	 */
	public final void dropLiveFromRecent() {
		for (String key : activeRecords.keySet()) {
			recentRecords.remove(key);
		}
		for (String key : hiddenRecords.keySet()) {
			recentRecords.remove(key);
		}
	}

	public final void performAction(String key, int actionIndex, String inputText, int displayId, JsonParser trustedFallback)
			throws PendingIntent.CanceledException, IllegalAccessException, InvocationTargetException {
		// True only for a plain action press (null text). Only then are the fallback app and the
		// completion callback used; replies throw on failure.
		boolean remoteInput = inputText == null;
		NotificationRecord record = findRecord(key);
		if (record == null) {
			logger.log("Notification action skipped: record not found key="
					+ ErrorRedactor.redactCacheKey(key)
					+ " actionIndex=" + actionIndex
					+ " reply=" + (inputText != null)
					+ " display=" + displayId);
			// For a reply, the condition is true at once and the exception is thrown without
			// trying the fallback app.
			if (!remoteInput || !fallbackToApp(trustedFallback, displayId,
					"action record missing key=" + ErrorRedactor.redactCacheKey(key))) {
				throw new IllegalArgumentException("Notification record is unavailable");
			}
			return;
		}

		Notification.Action[] actions = record.statusBarNotification.getNotification().actions;
		// An index outside the action array is handled like a missing action, not as an array
		// error.
		if (actions == null || actionIndex < 0 || actionIndex >= actions.length) {
			logger.log("Notification action unavailable key=" + ErrorRedactor.redactCacheKey(key)
					+ " actionIndex=" + actionIndex
					+ " actionCount=" + (actions == null ? 0 : actions.length)
					+ " reply=" + (inputText != null)
					+ " display=" + displayId);
			if (!remoteInput || !fallbackToApp(trustedFallback.orDefault(record), displayId,
					"action unavailable key=" + ErrorRedactor.redactCacheKey(key))) {
				throw new IllegalArgumentException("Notification action is unavailable");
			}
			return;
		}

		Notification.Action action = actions[actionIndex];
		if (action.actionIntent == null) {
			logger.log("Notification action has no PendingIntent key=" + ErrorRedactor.redactCacheKey(key)
					+ " actionIndex=" + actionIndex
					+ " reply=" + (inputText != null)
					+ " display=" + displayId);
			if (!remoteInput || !fallbackToApp(trustedFallback.orDefault(record), displayId,
					"action pending intent missing key=" + ErrorRedactor.redactCacheKey(key))) {
				throw new IllegalStateException("Notification action has no intent");
			}
			return;
		}

		RemoteInput[] remoteInputs = action.getRemoteInputs();
		int count = remoteInputs != null ? remoteInputs.length : 0;
		Intent fillInIntent = null;
		// A fill-in intent is built only for a non-empty reply and an action that has remote
		// inputs; the same text is stored under every input's result key.
		if (inputText != null && !inputText.isEmpty() && count > 0) {
			fillInIntent = new Intent();
			Bundle results = new Bundle();
			for (RemoteInput ri : remoteInputs) {
				results.putCharSequence(ri.getResultKey(), inputText);
			}
			RemoteInput.addResultsToIntent(remoteInputs, fillInIntent, results);
		}
		int targetKind = targetKind(action.actionIntent);
		// Replies always go through the activity proxy; plain actions use it only when their
		// intent targets an activity.
		boolean activityProxy = inputText != null || TargetKinds.isActivityIntent(targetKind);
		String targetKindName = TargetKinds.formatTargetKind(targetKind);
		logger.log("Sending notification action key=" + ErrorRedactor.redactCacheKey(key)
				+ " actionIndex=" + actionIndex
				+ " reply=" + (inputText != null)
				+ " replyLength=" + (inputText != null ? inputText.length() : 0)
				+ " remoteInputCount=" + count
				+ " hasFillInIntent=" + (fillInIntent != null)
				+ " targetKind=" + targetKindName
				+ " activityProxy=" + activityProxy
				+ " display=" + displayId);
		// `remoteInput` serves as sendIntent's fallback flag, so only plain actions get a
		// CompletionCallback and fallback launching.
		sendIntent(action.actionIntent, fillInIntent, displayId, record.userId, activityProxy,
				trustedFallback.orDefault(record), remoteInput);
		logger.log("Notification action send requested key=" + ErrorRedactor.redactCacheKey(key)
				+ " actionIndex=" + actionIndex
				+ " reply=" + (inputText != null)
				+ " targetKind=" + targetKindName
				+ " activityProxy=" + activityProxy
				+ " display=" + displayId);
	}

	public final void sendIntent(PendingIntent pendingIntent, Intent fillInIntent, int displayId, int userId,
			boolean activityProxy, JsonParser request, boolean fallback)
			throws PendingIntent.CanceledException, IllegalAccessException, InvocationTargetException {
		// Callers shown check for a null intent before calling, so this guards other callers.
		if (pendingIntent == null) {
			throw new IllegalArgumentException("PendingIntent is unavailable");
		}
		try {
			// The launcher gets the user id clamped to 0 or more, while the callback and the
			// failure message keep the value as passed.
			fallbackLauncher.sendNotificationIntent(pendingIntent, fillInIntent, displayId,
					Math.max(0, userId), activityProxy, fallback
							? new CompletionCallback(this, request, displayId, userId) : null);
		} catch (Exception error) {
			// A failed send is swallowed only when fallback is enabled and a fallback app actually
			// launched; otherwise the original exception is rethrown.
			if (!fallback || !fallbackToApp(request, displayId,
					"pending intent send failed user=" + userId
							+ " error=" + error.getClass().getSimpleName())) {
				throw error;
			}
		}
	}

	public final void publishSnapshot() {
		try {
			JSONObject snapshot = new JSONObject();
			snapshot.put("type", "snapshot");
			snapshot.put("generatedAt", System.currentTimeMillis());
			// Collects the image keys of every record in this snapshot; lists are serialized
			// active, then hidden, then recent, so a shared image rides on the first record that
			// has it.
			LinkedHashSet<String> sentImages = new LinkedHashSet<>();
			Set<String> liveKeys;
			// Pruning, serializing and capturing the live keys happen under one `lock` hold, so
			// all three lists and the key set match each other.
			synchronized (lock) {
				pruneRecent(System.currentTimeMillis());
				dropLiveFromRecent();
				snapshot.put("active", toJson(activeRecords.values(), sentImages));
				snapshot.put("hidden", toJson(hiddenRecords.values(), sentImages));
				snapshot.put("recent", toJson(recentRecords.values(), sentImages));
				excludedImageKeys.clear();
				// These keys become the excluded set that toJson checks when building the next
				// snapshot.
				excludedImageKeys.addAll(sentImages);
				liveKeys = new LinkedHashSet<>(activeRecords.keySet());
				liveKeys.addAll(hiddenRecords.keySet());
				liveKeys.addAll(recentRecords.keySet());
			}
			// Evict cache entries for notifications that are no longer tracked,
			// keeping the cache bounded.
			synchronized (cacheLock) {
				// Cache entries survive only for keys that are still active, hidden or recent.
				entryCache.keySet().retainAll(liveKeys);
			}
			// Emitted after the locks are released; any failure above is logged and not thrown.
			logger.emit(snapshot.toString());
		} catch (Throwable error) {
			logger.log("Failed to send notification snapshot: " + error.getMessage());
		}
	}

	public final void start() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
			NoSuchMethodException, InvocationTargetException {
		// Only the first call gets past this check, even if a later step of this call throws.
		synchronized (lock) {
			if (started) {
				return;
			}
			started = true;
		}
		logger.log("System foreground notification whitelist entries=" + ((Set<?>) whitelist.target).size());

		int workingUser = userId;
		// 获取 framework 的 INotificationManager 接口实例（系统服务）
		IBinder serviceBinder = ServiceManager.getService("notification");
		if (serviceBinder == null) {
			throw new IllegalStateException("Notification service is unavailable");
		}
		Object notificationService;
		try {
			Class<?> notificationClass = Class.forName("android.app.INotificationManager$Stub");
			Method asInterface = notificationClass.getMethod("asInterface", IBinder.class);
			notificationService = asInterface.invoke(null, serviceBinder);
		} catch (Exception e) {
			throw new IllegalStateException("Framework notification service is unavailable", e);
		}

		ListenerBinder binder = new ListenerBinder(notificationService, workingUser);
		listener = binder;
		// The callback object receives this bridge.
		BinderCallback callback = new BinderCallback(this, 20);
		Class<?> listenerInterface = Class.forName("android.service.notification.INotificationListener");
		Class<?> listenerStub = Class.forName("android.service.notification.INotificationListener$Stub");
		// 事务号 -> 接口方法；必需方法缺失时报错，可选方法缺失时跳过。
		HashMap<Integer, Method> methods = new HashMap<>();
		for (String methodName : RankTable.requiredMethods) {
			Method method = null;
			// Matches by name only, so the first overload found is used.
			for (Method candidate : listenerInterface.getDeclaredMethods()) {
				if (candidate.getName().equals(methodName)) {
					method = candidate;
					break;
				}
			}
			if (method == null) {
				throw new IllegalStateException("INotificationListener." + methodName + " is unavailable");
			}
			Field transaction = listenerStub.getDeclaredField("TRANSACTION_" + methodName);
			transaction.setAccessible(true);
			methods.put(transaction.getInt(null), method);
		}
		for (String methodName : RankTable.optionalMethods) {
			Method method = null;
			for (Method candidate : listenerInterface.getDeclaredMethods()) {
				if (candidate.getName().equals(methodName)) {
					method = candidate;
					break;
				}
			}
			if (method == null) {
				continue;
			}
			Field transaction = listenerStub.getDeclaredField("TRANSACTION_" + methodName);
			transaction.setAccessible(true);
			methods.put(transaction.getInt(null), method);
		}
		RankTable ranks = new RankTable(methods);
		// The token combines the callback with the transaction table; its wrapped form is what the
		// service receives in each listener call.
		ListenerStub token = new ListenerStub(callback, ranks);
		Class<?> listenerCls = Class.forName("android.service.notification.INotificationListener");
		Object wrappedToken = ListenerBinder.wrap(token);
		// The listener is registered with the ListenerBinder component and the user id held by the
		// binder.
		java.lang.reflect.Method registerMethod = binder.binder.getClass().getMethod("registerListener", listenerCls, ComponentName.class, int.class);
		registerMethod.invoke(binder.binder,
				wrappedToken,
				ListenerBinder.component,
				binder.userId);
		// Saving the registration makes fetching and the cancel and snooze commands usable;
		// refresh() then publishes the first snapshot.
		registration = new ApiKey(3, binder, token, false);
		refresh();
	}

	/**
	 * Local state is cleared before unregistering, so the bridge is empty even when the unregister
	 * call fails.
	 */
	public final void stop() {
		synchronized (lock) {
			started = false;
			snoozed = false;
			activeRecords.clear();
			hiddenRecords.clear();
			recentRecords.clear();
			rankByKey.clear();
			excludedImageKeys.clear();
		}
		synchronized (cacheLock) {
			entryCache.clear();
		}
		ApiKey currentRegistration = this.registration;
		if (currentRegistration != null) {
			ListenerBinder owner = (ListenerBinder) currentRegistration.binder;
			// 注销失败时忽略异常，继续清理。
			try {
				Class<?> listenerInterface = Class.forName("android.service.notification.INotificationListener");
				Object token = ListenerBinder.wrap((ListenerStub) currentRegistration.token);
				Object service = owner.binder;
				service.getClass().getMethod("unregisterListener", listenerInterface, int.class)
						.invoke(service, token, owner.userId);
			} catch (Exception ignored) {
			}
			// With registration and listener null, fetchNotifications returns early and cancel or
			// snooze throw IllegalStateException until start() runs again.
			registration = null;
		}
		listener = null;
	}

	/**
	 * Returns the parsed info for a notification, reusing the cached entry for its key when
	 * postTime is unchanged; a new postTime causes a re-parse that replaces the entry.
	 */
	public final NotificationInfoBuilder toInfo(StatusBarNotification statusBarNotification) {
		String key = statusBarNotification.getKey();
		if (key == null) {
			key = "";
		}
		long postTime = statusBarNotification.getPostTime();

		// Cache hit: reuse the info parsed for the same postTime.
		synchronized (cacheLock) {
			// Null keys share the "" cache slot, just as they share the "" map key in
			// fetchNotifications.
			TimedValue cached = entryCache.get(key);
			if (cached != null && cached.timestamp == postTime) {
				return cached.value;
			}
		}

		ShellContext ctx = this.context;
		int uid = NotificationRecord.userIdOf(statusBarNotification.getUser());
		String packageName = statusBarNotification.getPackageName();
		Notification notification = statusBarNotification.getNotification();

		NotificationInfoBuilder info = new NotificationInfoBuilder(ctx, uid);
		try {
			// Parse failures are swallowed, so a partly filled builder is still cached and
			// returned.
			info.fillFromNotification(packageName,notification);
		} catch (Throwable ignored) {
		}

		// The lock is released while parsing, so two threads may parse the same key; the later put
		// replaces the earlier one.
		synchronized (cacheLock) {
			entryCache.put(key, new TimedValue(postTime, info));
		}
		return info;
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
