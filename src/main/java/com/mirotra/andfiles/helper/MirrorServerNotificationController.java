package com.mirotra.andfiles.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.mirotra.andfiles.notification.SystemNotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the controller's state: notifications shown now, snoozed ones, and recently removed ones.
 * All three maps and the importance cache are guarded by lock and keep insertion order, which the
 * pruning code relies on to find the oldest entries.
 */
final class MirrorServerNotificationController {
    static final byte COMMAND_REFRESH = 1;
    static final byte COMMAND_DISMISS = 2;
    static final byte COMMAND_SNOOZE = 3;
    static final byte COMMAND_DELETE_RECENT = 5;
    static final byte COMMAND_OPEN = 6;
    static final byte COMMAND_ACTION = 7;
    static final byte COMMAND_REPLY = 8;

    /**
     * Thirty days is 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms. That is above the int maximum of
     * 2,147,483,647, so every factor is a long literal.
     */
    private static final long DEFAULT_SNOOZE_MS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * Thirty minutes is 1,800,000 ms. A removed notification stays in the recent list this long
     * after removal.
     */
    private static final long RECENT_RETENTION_MS = 30L * 60L * 1000L;
    private static final int MAX_RECENT_RECORDS = 20;
    /**
     * Marker for "no importance known yet". rememberChannelImportanceLocked treats it the same as
     * a missing entry, and it is sent as is in the snapshot JSON.
     */
    private static final int IMPORTANCE_UNKNOWN = -1000;

    interface OutputSink {
        void sendNotificationSnapshot(String payloadJSON);

        void logNotificationMessage(String message);
    }

    interface SideEffects {
        void sendPendingIntent(PendingIntent intent,
                               Intent fillInIntent,
                               int displayId,
                               int uid,
                               boolean shouldLaunchActivityProxy,
                               Runnable fallback) throws Exception;

        void launchFallbackApp(String packageName, int userId, int displayId) throws Exception;
    }

    private final Context context;
    private final int userId;
    private final OutputSink outputSink;
    private final SideEffects sideEffects;
    private final Object lock = new Object();
    private final LinkedHashMap<String, Record> active = new LinkedHashMap<>();
    private final LinkedHashMap<String, Record> snoozed = new LinkedHashMap<>();
    private final LinkedHashMap<String, Record> recentRemoved = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> importanceByKey = new LinkedHashMap<>();

    private SystemNotificationCompat notificationCompat;
    private SystemNotificationCompat.ListenerRegistration registration;
    private boolean pendingSnoozedRefreshAfterNotificationChange;
    private boolean running;

    MirrorServerNotificationController(Context context, int userId, OutputSink outputSink, SideEffects sideEffects) {
        this.context = context;
        this.userId = Math.max(0, userId);
        this.outputSink = outputSink;
        this.sideEffects = sideEffects;
    }

    /**
     * Only the running flag is set under the lock. Registration and the first refresh happen
     * outside it, so callbacks that take the lock cannot deadlock against this call. A second
     * start() returns early while running is still true.
     */
    void start() throws Exception {
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
        }
        notificationCompat = SystemNotificationCompat.create(context, userId);
        registration = notificationCompat.register(new SystemNotificationCompat.ListenerCallback() {
            @Override
            public void onListenerConnected(SystemNotificationCompat.RankingSnapshot rankingSnapshot) {
                synchronized (lock) {
                    mergeRankingSnapshotLocked(rankingSnapshot);
                }
                refreshAndSend();
            }

            @Override
            public void onNotificationPosted(StatusBarNotification sbn, SystemNotificationCompat.RankingSnapshot rankingSnapshot) {
                handlePosted(sbn, rankingSnapshot);
            }

            @Override
            public void onNotificationRemoved(StatusBarNotification sbn, int reason, SystemNotificationCompat.RankingSnapshot rankingSnapshot) {
                handleRemoved(sbn, reason, rankingSnapshot);
            }

            @Override
            public void onNotificationRankingUpdate(SystemNotificationCompat.RankingSnapshot rankingSnapshot) {
                synchronized (lock) {
                    mergeRankingSnapshotLocked(rankingSnapshot);
                }
                refreshAndSend();
            }

            @Override
            public void onNotificationEnqueuedWithChannel(StatusBarNotification sbn, NotificationChannel channel, SystemNotificationCompat.RankingSnapshot rankingSnapshot) {
                handleEnqueuedWithChannel(sbn, channel, rankingSnapshot);
            }
        });
        refreshAndSend();
    }

    /**
     * The state is cleared under the lock, but unregistering happens outside it. Callbacks that
     * arrive in between see empty maps. refreshFromSystem returns without effect once
     * notificationCompat or registration is null.
     */
    void stop() {
        synchronized (lock) {
            running = false;
            pendingSnoozedRefreshAfterNotificationChange = false;
            active.clear();
            snoozed.clear();
            recentRemoved.clear();
            importanceByKey.clear();
        }
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
        notificationCompat = null;
    }

    void cleanup() {
        stop();
    }

    /**
     * Every field is read in this fixed order for every command, even when the command ignores
     * some of them, so the stream stays aligned for the next message. Key and fallback package are
     * trimmed; reply text is kept exactly as sent.
     */
    void handleControl(DataInputStream in, int displayId) throws Exception {
        int command = in.readUnsignedByte();
        String key = readString(in).trim();
        int actionIndex = in.readInt();
        long snoozeDurationMs = in.readLong();
        String replyText = readString(in);
        FallbackApp fallbackApp = new FallbackApp(readString(in).trim(), in.readInt());
        outputSink.logNotificationMessage("Notification command received command=" + command
                + " key=" + LogRedaction.redactNotificationKey(key)
                + " actionIndex=" + actionIndex
                + " display=" + displayId
                + " replyPresent=" + (replyText != null)
                + " replyLength=" + (replyText == null ? 0 : replyText.length())
                + " fallbackPackage=" + fallbackApp.packageName
                + " fallbackUser=" + fallbackApp.userId);
        switch (command) {
            case COMMAND_REFRESH:
                refreshAndSend();
                break;
            case COMMAND_DISMISS:
                cancel(key);
                break;
            case COMMAND_SNOOZE:
                // A duration of zero or less means "use the default", which is thirty days.
                snooze(key, snoozeDurationMs > 0 ? snoozeDurationMs : DEFAULT_SNOOZE_MS);
                break;
            case COMMAND_DELETE_RECENT:
                deleteRecent(key);
                break;
            case COMMAND_OPEN:
                sendContentIntent(key, displayId, fallbackApp);
                break;
            case COMMAND_ACTION:
                sendActionIntent(key, actionIndex, null, displayId, fallbackApp);
                break;
            case COMMAND_REPLY:
                sendActionIntent(key, actionIndex, replyText, displayId, fallbackApp);
                break;
            default:
                outputSink.logNotificationMessage("Ignoring unknown notification command: " + command);
                break;
        }
    }

    private void refreshAndSend() {
        try {
            refreshFromSystem();
        } catch (Throwable throwable) {
            outputSink.logNotificationMessage("Failed to refresh notifications: " + throwable.getMessage());
        }
        sendSnapshot();
    }

    /**
     * The system lists are fetched before taking the lock, so the lock is never held across calls
     * into the notification service. The maps are then rebuilt from scratch. If the fetch throws,
     * the previous maps stay unchanged, and refreshAndSend still sends them.
     */
    private void refreshFromSystem() throws Exception {
        SystemNotificationCompat compat = notificationCompat;
        SystemNotificationCompat.ListenerRegistration currentRegistration = registration;
        if (compat == null || currentRegistration == null) {
            return;
        }
        List<StatusBarNotification> activeList = compat.getActiveNotifications(currentRegistration, null, 0);
        List<StatusBarNotification> snoozedList = compat.getSnoozedNotifications(currentRegistration, 0);
        synchronized (lock) {
            pruneRecentLocked(System.currentTimeMillis());
            active.clear();
            snoozed.clear();
            // Group summaries are skipped here and in every event handler, so only child or
            // standalone notifications are ever mirrored.
            for (StatusBarNotification sbn : activeList) {
                if (isGroupSummary(sbn)) {
                    continue;
                }
                Record record = Record.from(context, sbn, importanceForKeyLocked(sbn.getKey()), 0L, 0);
                active.put(record.key, record);
            }
            for (StatusBarNotification sbn : snoozedList) {
                if (isGroupSummary(sbn)) {
                    continue;
                }
                Record record = Record.from(context, sbn, importanceForKeyLocked(sbn.getKey()), 0L, 0);
                snoozed.put(record.key, record);
                // A key present in both lists ends up only in the hidden list.
                active.remove(record.key);
            }
            // A notification that is visible or hidden again must not also appear as recently
            // removed.
            removeVisibleOrHiddenFromRecentLocked();
        }
    }

    /**
     * A post can bring back a key that was snoozed or removed. Removing it from those maps keeps
     * each key in exactly one list.
     */
    private void handlePosted(StatusBarNotification sbn, SystemNotificationCompat.RankingSnapshot rankingSnapshot) {
        if (sbn == null || isGroupSummary(sbn)) {
            return;
        }
        boolean shouldRefreshSnoozed;
        synchronized (lock) {
            pruneRecentLocked(System.currentTimeMillis());
            mergeRankingSnapshotLocked(rankingSnapshot);
            Record record = Record.from(context, sbn, importanceForKeyLocked(sbn.getKey()), 0L, 0);
            active.put(record.key, record);
            snoozed.remove(record.key);
            recentRemoved.remove(record.key);
            // After a snooze, the first notification event triggers a full refresh instead of a
            // plain snapshot. That refresh re-reads the snoozed list from the system.
            shouldRefreshSnoozed = consumePendingSnoozedRefreshAfterNotificationChangeLocked();
        }
        sendSnapshotAfterNotificationChange(shouldRefreshSnoozed);
    }

    private void handleRemoved(StatusBarNotification sbn, int reason, SystemNotificationCompat.RankingSnapshot rankingSnapshot) {
        if (sbn == null) {
            return;
        }
        boolean shouldRefreshSnoozed;
        synchronized (lock) {
            long now = System.currentTimeMillis();
            pruneRecentLocked(now);
            mergeRankingSnapshotLocked(rankingSnapshot);
            Record existing = active.remove(sbn.getKey());
            snoozed.remove(sbn.getKey());
            // Summaries are dropped from the maps and their importance is forgotten. This branch
            // returns without sending a snapshot and without consuming the pending snoozed-refresh
            // flag.
            if (isGroupSummary(sbn)) {
                importanceByKey.remove(sbn.getKey());
                return;
            }
            // Reusing the existing record keeps the icon, text and actions captured while the
            // notification was live. Only removal time and reason are updated.
            Record removed = existing != null
                    ? existing.asRemoved(now, reason)
                    : Record.from(context, sbn, importanceForKeyLocked(sbn.getKey()), now, reason);
            recentRemoved.put(removed.key, removed);
            shouldRefreshSnoozed = consumePendingSnoozedRefreshAfterNotificationChangeLocked();
        }
        sendSnapshotAfterNotificationChange(shouldRefreshSnoozed);
    }

    private void handleEnqueuedWithChannel(StatusBarNotification sbn, NotificationChannel channel,
            SystemNotificationCompat.RankingSnapshot rankingSnapshot) {
        if (sbn == null) {
            return;
        }
        // This only records importance. No snapshot is sent, because the matching posted callback
        // sends one.
        synchronized (lock) {
            mergeRankingSnapshotLocked(rankingSnapshot);
            rememberChannelImportanceLocked(sbn.getKey(), channel);
        }
    }

    private void cancel(String key) throws Exception {
        SystemNotificationCompat compat = requireCompat();
        compat.cancel(requireRegistration(), new String[]{requireKey(key)});
        refreshAndSend();
    }

    /**
     * The flag is set after the snooze call succeeds. If the call throws, no extra refresh is
     * scheduled.
     */
    private void snooze(String key, long durationMs) throws Exception {
        SystemNotificationCompat compat = requireCompat();
        String requiredKey = requireKey(key);
        compat.snooze(requireRegistration(), requiredKey, durationMs);
        synchronized (lock) {
            pendingSnoozedRefreshAfterNotificationChange = true;
        }
        refreshAndSend();
    }

    private void deleteRecent(String key) {
        synchronized (lock) {
            recentRemoved.remove(key);
        }
        sendSnapshot();
    }

    /**
     * The record may come from the active, hidden or recent list, so a removed notification can
     * still be opened. When the record is missing, the fallback is tried only with the caller's
     * package. No default is taken from a record, and nothing is thrown.
     */
    private void sendContentIntent(String key, int displayId, FallbackApp fallbackApp) throws Exception {
        Record record = recordForKey(key);
        if (record == null) {
            outputSink.logNotificationMessage("Notification open skipped: record not found key="
                    + LogRedaction.redactNotificationKey(key)
                    + " display=" + displayId);
            launchFallbackAppIfAvailable(fallbackApp, displayId, "open record missing key="
                    + LogRedaction.redactNotificationKey(key));
            return;
        }
        PendingIntent contentIntent = record.notification.getNotification().contentIntent;
        if (contentIntent == null) {
            outputSink.logNotificationMessage("Notification open failed: no content intent key="
                    + LogRedaction.redactNotificationKey(key)
                    + " package=" + record.packageName
                    + " display=" + displayId);
            // An empty caller fallback is filled in from the record's own package and user. The
            // IllegalStateException is thrown only when no package is available at all.
            if (!launchFallbackAppIfAvailable(fallbackApp.withDefault(record), displayId,
                    "open content intent missing key=" + LogRedaction.redactNotificationKey(key))) {
                throw new IllegalStateException("Notification has no content intent");
            }
            return;
        }
        boolean shouldLaunchActivityProxy = record.contentIntentTargetKind.requiresActivityProxy();
        outputSink.logNotificationMessage("Sending notification content intent key="
                + LogRedaction.redactNotificationKey(key)
                + " package=" + record.packageName
                + " display=" + displayId
                + " targetKind=" + record.contentIntentTargetKind.jsonValue
                + " activityProxy=" + shouldLaunchActivityProxy);
        sendPendingIntent(contentIntent, null, displayId, record.userId, shouldLaunchActivityProxy,
                fallbackApp.withDefault(record));
        outputSink.logNotificationMessage("Sent notification content intent key="
                + LogRedaction.redactNotificationKey(key)
                + " package=" + record.packageName
                + " display=" + displayId);
    }

    /**
     * actionIndex is the position in notification.actions, matching ActionRecord.index. That index
     * counts null slots too, so the client's index lines up even when some actions were skipped.
     */
    private void sendActionIntent(String key, int actionIndex, String replyText, int displayId, FallbackApp fallbackApp) throws Exception {
        Record record = recordForKey(key);
        if (record == null) {
            outputSink.logNotificationMessage("Notification action skipped: record not found key="
                    + LogRedaction.redactNotificationKey(key)
                    + " actionIndex=" + actionIndex
                    + " reply=" + (replyText != null)
                    + " display=" + displayId);
            launchFallbackAppIfAvailable(fallbackApp, displayId, "action record missing key="
                    + LogRedaction.redactNotificationKey(key));
            return;
        }
        Notification notification = record.notification.getNotification();
        Notification.Action[] actions = notification.actions;
        if (actions == null || actionIndex < 0 || actionIndex >= actions.length) {
            outputSink.logNotificationMessage("Notification action unavailable key="
                    + LogRedaction.redactNotificationKey(key)
                    + " actionIndex=" + actionIndex
                    + " actionCount=" + (actions == null ? 0 : actions.length)
                    + " reply=" + (replyText != null)
                    + " display=" + displayId);
            if (!launchFallbackAppIfAvailable(fallbackApp.withDefault(record), displayId,
                    "action unavailable key=" + LogRedaction.redactNotificationKey(key))) {
                throw new IllegalArgumentException("Notification action is unavailable");
            }
            return;
        }
        Notification.Action action = actions[actionIndex];
        if (action.actionIntent == null) {
            outputSink.logNotificationMessage("Notification action has no PendingIntent key="
                    + LogRedaction.redactNotificationKey(key)
                    + " actionIndex=" + actionIndex
                    + " reply=" + (replyText != null)
                    + " display=" + displayId);
            if (!launchFallbackAppIfAvailable(fallbackApp.withDefault(record), displayId,
                    "action pending intent missing key=" + LogRedaction.redactNotificationKey(key))) {
                throw new IllegalStateException("Notification action has no intent");
            }
            return;
        }
        RemoteInput[] remoteInputs = action.getRemoteInputs();
        int remoteInputCount = remoteInputs == null ? 0 : remoteInputs.length;
        Intent fillInIntent = null;
        // A fill-in intent is built only for non-empty text on an action that has remote inputs.
        // The same text is stored under every input's result key.
        if (replyText != null && !replyText.isEmpty() && remoteInputCount > 0) {
            fillInIntent = new Intent();
            Bundle results = new Bundle();
            for (RemoteInput input : remoteInputs) {
                results.putCharSequence(input.getResultKey(), replyText);
            }
            RemoteInput.addResultsToIntent(remoteInputs, fillInIntent, results);
        }
        TargetKind targetKind = pendingIntentTargetKind(action.actionIntent);
        // Any reply request goes through the activity proxy, even an empty reply, whatever the
        // target kind.
        boolean shouldLaunchActivityProxy = replyText != null || targetKind.requiresActivityProxy();
        outputSink.logNotificationMessage("Sending notification action key="
                + LogRedaction.redactNotificationKey(key)
                + " actionIndex=" + actionIndex
                + " reply=" + (replyText != null)
                + " replyLength=" + (replyText == null ? 0 : replyText.length())
                + " remoteInputCount=" + remoteInputCount
                + " hasFillInIntent=" + (fillInIntent != null)
                + " targetKind=" + targetKind.jsonValue
                + " activityProxy=" + shouldLaunchActivityProxy
                + " display=" + displayId);
        sendPendingIntent(action.actionIntent, fillInIntent, displayId, record.userId, shouldLaunchActivityProxy,
                fallbackApp.withDefault(record));
        outputSink.logNotificationMessage("Notification action send requested key="
                + LogRedaction.redactNotificationKey(key)
                + " actionIndex=" + actionIndex
                + " reply=" + (replyText != null)
                + " targetKind=" + targetKind.jsonValue
                + " activityProxy=" + shouldLaunchActivityProxy
                + " display=" + displayId);
    }

    /**
     * uid is clamped to 0 or more for the send, but the raw value is kept in the fallback reason
     * text. A canceled PendingIntent falls back to launching the app, and is rethrown only if no
     * fallback package is set.
     */
    private void sendPendingIntent(PendingIntent intent, Intent fillInIntent, int displayId, int uid,
            boolean shouldLaunchActivityProxy, FallbackApp fallbackApp) throws Exception {
        if (intent == null) {
            throw new IllegalArgumentException("PendingIntent is unavailable");
        }
        try {
            sideEffects.sendPendingIntent(intent, fillInIntent, displayId, Math.max(0, uid), shouldLaunchActivityProxy,
                    () -> launchFallbackAppQuietly(fallbackApp, displayId, "activity proxy send failed user=" + uid));
        } catch (PendingIntent.CanceledException error) {
            if (!launchFallbackAppIfAvailable(fallbackApp, displayId, "pending intent canceled user=" + uid)) {
                throw error;
            }
        }
    }

    private void launchFallbackAppQuietly(FallbackApp fallbackApp, int displayId, String reason) {
        try {
            launchFallbackAppIfAvailable(fallbackApp, displayId, reason);
        } catch (Throwable throwable) {
            outputSink.logNotificationMessage("Notification fallback launch failed reason=" + reason
                    + " error=" + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Returns false without doing anything when there is no package. Callers use this result to
     * decide whether to throw. Errors from launching are passed up to the caller.
     */
    private boolean launchFallbackAppIfAvailable(FallbackApp fallbackApp, int displayId, String reason) throws Exception {
        if (fallbackApp == null || fallbackApp.packageName.isEmpty()) {
            return false;
        }
        outputSink.logNotificationMessage("Launching notification fallback app package=" + fallbackApp.packageName
                + " user=" + fallbackApp.userId
                + " display=" + displayId
                + " reason=" + reason);
        sideEffects.launchFallbackApp(fallbackApp.packageName, fallbackApp.userId, displayId);
        return true;
    }

    /**
     * Lookup order is active, then hidden, then recent. The first map that holds the key wins.
     */
    private Record recordForKey(String key) {
        synchronized (lock) {
            Record record = active.get(key);
            if (record != null) {
                return record;
            }
            record = snoozed.get(key);
            if (record != null) {
                return record;
            }
            return recentRemoved.get(key);
        }
    }

    /**
     * Pruning and de-duplication run inside the same locked block as serialization, so one
     * snapshot never lists a key twice or includes an expired recent entry. Any failure is only
     * logged.
     */
    private void sendSnapshot() {
        try {
            JSONObject root = new JSONObject();
            root.put("type", "snapshot");
            root.put("generatedAt", System.currentTimeMillis());
            synchronized (lock) {
                pruneRecentLocked(System.currentTimeMillis());
                removeVisibleOrHiddenFromRecentLocked();
                root.put("active", recordsToJSON(active.values()));
                root.put("hidden", recordsToJSON(snoozed.values()));
                root.put("recent", recordsToJSON(recentRemoved.values()));
            }
            outputSink.sendNotificationSnapshot(root.toString());
        } catch (Throwable throwable) {
            outputSink.logNotificationMessage("Failed to send notification snapshot: " + throwable.getMessage());
        }
    }

    private JSONArray recordsToJSON(Iterable<Record> records) throws Exception {
        JSONArray array = new JSONArray();
        for (Record record : records) {
            array.put(record.toJSON());
        }
        return array;
    }

    /**
     * Records with removedAtMillis of 0 never expire by age. The size cap then evicts in insertion
     * order. For example, with 21 entries the oldest one is dropped, leaving 20. Importance
     * entries of evicted keys are dropped with them.
     */
    private void pruneRecentLocked(long now) {
        Iterator<Map.Entry<String, Record>> iterator = recentRemoved.entrySet().iterator();
        while (iterator.hasNext()) {
            Record record = iterator.next().getValue();
            if (record.removedAtMillis > 0L && now - record.removedAtMillis > RECENT_RETENTION_MS) {
                iterator.remove();
                importanceByKey.remove(record.key);
            }
        }
        while (recentRemoved.size() > MAX_RECENT_RECORDS) {
            Iterator<String> removeIterator = recentRemoved.keySet().iterator();
            if (!removeIterator.hasNext()) {
                break;
            }
            String key = removeIterator.next();
            removeIterator.remove();
            importanceByKey.remove(key);
        }
    }

    private void removeVisibleOrHiddenFromRecentLocked() {
        for (String key : active.keySet()) {
            recentRemoved.remove(key);
        }
        for (String key : snoozed.keySet()) {
            recentRemoved.remove(key);
        }
    }

    /**
     * Entries with a null key or null importance are skipped. Values from the ranking always
     * overwrite older ones, including values taken from a channel.
     */
    private void mergeRankingSnapshotLocked(SystemNotificationCompat.RankingSnapshot rankingSnapshot) {
        if (rankingSnapshot == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : rankingSnapshot.importanceByKey().entrySet()) {
            String key = entry.getKey();
            Integer importance = entry.getValue();
            if (key != null && importance != null) {
                importanceByKey.put(key, importance);
            }
        }
        pruneImportanceRecordsLocked();
    }

    /**
     * Channel importance only fills a gap. It never replaces a value already taken from a ranking
     * snapshot.
     */
    private void rememberChannelImportanceLocked(String key, NotificationChannel channel) {
        if (key == null || key.isEmpty() || channel == null) {
            return;
        }
        Integer existing = importanceByKey.get(key);
        if (existing == null || existing == IMPORTANCE_UNKNOWN) {
            importanceByKey.put(key, channel.getImportance());
            pruneImportanceRecordsLocked();
        }
    }

    private int importanceForKeyLocked(String key) {
        if (key == null) {
            return IMPORTANCE_UNKNOWN;
        }
        Integer importance = importanceByKey.get(key);
        return importance == null ? IMPORTANCE_UNKNOWN : importance;
    }

    private static final int MAX_IMPORTANCE_RECORDS = 256;

    /**
     * The first pass drops the oldest entries whose keys are in none of the three maps. If more
     * than 256 entries remain, the second pass drops the oldest entries even when they are still
     * in use. Those keys then read as IMPORTANCE_UNKNOWN.
     */
    private void pruneImportanceRecordsLocked() {
        if (importanceByKey.size() <= MAX_IMPORTANCE_RECORDS) {
            return;
        }

        Iterator<Map.Entry<String, Integer>> iterator = importanceByKey.entrySet().iterator();
        while (importanceByKey.size() > MAX_IMPORTANCE_RECORDS && iterator.hasNext()) {
            String key = iterator.next().getKey();
            if (!active.containsKey(key) && !snoozed.containsKey(key) && !recentRemoved.containsKey(key)) {
                iterator.remove();
            }
        }

        Iterator<String> keyIterator = importanceByKey.keySet().iterator();
        while (importanceByKey.size() > MAX_IMPORTANCE_RECORDS && keyIterator.hasNext()) {
            keyIterator.next();
            keyIterator.remove();
        }
    }

    /**
     * Reads and clears the flag in one step under the lock, so only one event triggers the extra
     * refresh.
     */
    private boolean consumePendingSnoozedRefreshAfterNotificationChangeLocked() {
        if (!pendingSnoozedRefreshAfterNotificationChange) {
            return false;
        }
        pendingSnoozedRefreshAfterNotificationChange = false;
        return true;
    }

    private void sendSnapshotAfterNotificationChange(boolean shouldRefreshSnoozed) {
        if (shouldRefreshSnoozed) {
            refreshAndSend();
        } else {
            sendSnapshot();
        }
    }

    private SystemNotificationCompat requireCompat() {
        SystemNotificationCompat compat = notificationCompat;
        if (compat == null) {
            throw new IllegalStateException("Notification listener is unavailable");
        }
        return compat;
    }

    private SystemNotificationCompat.ListenerRegistration requireRegistration() {
        SystemNotificationCompat.ListenerRegistration currentRegistration = registration;
        if (currentRegistration == null) {
            throw new IllegalStateException("Notification listener is not registered");
        }
        return currentRegistration;
    }

    /**
     * Blank or null keys are rejected before any system call. The value returned is trimmed.
     */
    private static String requireKey(String key) {
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("Notification key is required");
        }
        return key.trim();
    }

    /**
     * A negative length is treated as 0. Bytes are read in chunks of at most 8192, so the read
     * buffer stays small even when the declared length is large. readFully throws EOFException if
     * the stream ends early. The bytes are decoded as UTF-8.
     */
    private static String readString(DataInputStream in) throws Exception {
        int length = Math.max(0, in.readInt());
        if (length == 0) {
            return "";
        }
        int chunkSize = Math.min(length, 8192);
        byte[] buffer = new byte[chunkSize];
        ByteArrayOutputStream output = new ByteArrayOutputStream(chunkSize);
        int remaining = length;
        while (remaining > 0) {
            int count = Math.min(remaining, buffer.length);
            in.readFully(buffer, 0, count);
            output.write(buffer, 0, count);
            remaining -= count;
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isGroupSummary(StatusBarNotification sbn) {
        return sbn != null && sbn.getNotification() != null
                && (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    /**
     * userId is clamped to 0 or more. An empty package means "no fallback".
     */
    private static final class FallbackApp {
        final String packageName;
        final int userId;

        FallbackApp(String packageName, int userId) {
            this.packageName = packageName == null ? "" : packageName.trim();
            this.userId = Math.max(0, userId);
        }

        /**
         * Falls back to the record's package and user only when the caller gave no package.
         */
        FallbackApp withDefault(Record record) {
            if (!packageName.isEmpty() || record == null) {
                return this;
            }
            return new FallbackApp(record.packageName, record.userId);
        }
    }

    /**
     * ACTIVITY and UNKNOWN go through the activity proxy. Other kinds are sent directly.
     */
    private enum TargetKind {
        ACTIVITY("activity", true),
        BROADCAST("broadcast", false),
        SERVICE("service", false),
        FOREGROUND_SERVICE("foregroundService", false),
        NONE("none", false),
        UNKNOWN("unknown", true);

        final String jsonValue;
        private final boolean requiresActivityProxy;

        TargetKind(String jsonValue, boolean requiresActivityProxy) {
            this.jsonValue = jsonValue;
            this.requiresActivityProxy = requiresActivityProxy;
        }

        boolean requiresActivityProxy() {
            return requiresActivityProxy;
        }
    }

    private static final class Record {
        final StatusBarNotification notification;
        final String key;
        final String packageName;
        final int userId;
        final String notificationIconPNGBase64;
        final boolean notificationIconTemplate;
        final String title;
        final String text;
        final String subText;
        final long postTimeMillis;
        final long updateTimeMillis;
        final long removedAtMillis;
        final int removalReason;
        final int importance;
        final boolean ongoing;
        final boolean clearable;
        final TargetKind contentIntentTargetKind;
        final ArrayList<ActionRecord> actions;

        private Record(StatusBarNotification notification, String key, String packageName, int userId,
                String notificationIconPNGBase64, boolean notificationIconTemplate, String title, String text, String subText, long postTimeMillis,
                long updateTimeMillis, long removedAtMillis, int removalReason, int importance, boolean ongoing,
                boolean clearable, TargetKind contentIntentTargetKind, ArrayList<ActionRecord> actions) {
            this.notification = notification;
            this.key = key;
            this.packageName = packageName;
            this.userId = userId;
            this.notificationIconPNGBase64 = notificationIconPNGBase64;
            this.notificationIconTemplate = notificationIconTemplate;
            this.title = title;
            this.text = text;
            this.subText = subText;
            this.postTimeMillis = postTimeMillis;
            this.updateTimeMillis = updateTimeMillis;
            this.removedAtMillis = removedAtMillis;
            this.removalReason = removalReason;
            this.importance = importance;
            this.ongoing = ongoing;
            this.clearable = clearable;
            this.contentIntentTargetKind = contentIntentTargetKind == null ? TargetKind.UNKNOWN : contentIntentTargetKind;
            this.actions = actions;
        }

        /**
         * updateTimeMillis is set from the post time as well. removedAtMillis of 0 marks a record
         * that is not removed, and pruneRecentLocked never ages such a record out.
         */
        static Record from(Context context, StatusBarNotification sbn, int importance, long removedAtMillis, int removalReason) {
            Notification notification = sbn.getNotification();
            String packageName = safe(sbn.getPackageName());
            IconPayload iconPayload = notificationIconPayload(context, notification);
            return new Record(
                    sbn,
                    safe(sbn.getKey()),
                    packageName,
                    userId(sbn.getUser()),
                    iconPayload.pngBase64,
                    iconPayload.isTemplate,
                    extrasText(notification, Notification.EXTRA_TITLE),
                    extrasText(notification, Notification.EXTRA_TEXT),
                    extrasText(notification, Notification.EXTRA_SUB_TEXT),
                    sbn.getPostTime(),
                    sbn.getPostTime(),
                    removedAtMillis,
                    removalReason,
                    importance,
                    (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0,
                    sbn.isClearable(),
                    pendingIntentTargetKind(notification.contentIntent),
                    actions(notification)
            );
        }

        Record asRemoved(long removedAtMillis, int removalReason) {
            return new Record(notification, key, packageName, userId, notificationIconPNGBase64, notificationIconTemplate, title, text,
                    subText, postTimeMillis, updateTimeMillis, removedAtMillis, removalReason, importance,
                    ongoing, clearable, contentIntentTargetKind, actions);
        }

        JSONObject toJSON() throws Exception {
            JSONObject object = new JSONObject();
            object.put("key", key);
            object.put("packageName", packageName);
            object.put("userId", userId);
            object.put("notificationIconPNGBase64", notificationIconPNGBase64);
            object.put("notificationIconTemplate", notificationIconTemplate);
            object.put("title", title);
            object.put("text", text);
            object.put("subText", subText);
            object.put("postTime", postTimeMillis);
            object.put("updateTime", updateTimeMillis);
            object.put("removedAt", removedAtMillis);
            object.put("removalReason", removalReason);
            object.put("importance", importance);
            object.put("ongoing", ongoing);
            object.put("clearable", clearable);
            object.put("contentIntentTargetKind", contentIntentTargetKind.jsonValue);
            JSONArray actionArray = new JSONArray();
            for (ActionRecord action : actions) {
                actionArray.put(action.toJSON());
            }
            object.put("actions", actionArray);
            return object;
        }

        private static ArrayList<ActionRecord> actions(Notification notification) {
            ArrayList<ActionRecord> actions = new ArrayList<>();
            Notification.Action[] rawActions = notification.actions;
            if (rawActions == null) {
                return actions;
            }
            for (int i = 0; i < rawActions.length; i++) {
                Notification.Action action = rawActions[i];
                if (action == null) {
                    continue;
                }
                actions.add(new ActionRecord(
                        i,
                        action.title == null ? "" : action.title.toString(),
                        action.getSemanticAction(),
                        action.getRemoteInputs() != null && action.getRemoteInputs().length > 0,
                        pendingIntentTargetKind(action.actionIntent)
                ));
            }
            return actions;
        }

        private static String extrasText(Notification notification, String key) {
            if (notification.extras == null) {
                return "";
            }
            CharSequence value = notification.extras.getCharSequence(key);
            return value == null ? "" : value.toString();
        }

        /**
         * The large icon wins over the small one. Only a small icon that is a VectorDrawable can
         * count as a template. Any failure while loading an icon yields an empty payload instead
         * of dropping the whole record.
         */
        private static IconPayload notificationIconPayload(Context context, Notification notification) {
            if (notification == null) {
                return IconPayload.empty();
            }
            try {
                Icon largeIcon = notification.getLargeIcon();
                if (largeIcon != null) {
                    return iconPayload(largeIcon.loadDrawable(context), false);
                }
                Icon smallIcon = notification.getSmallIcon();
                if (smallIcon == null) {
                    return IconPayload.empty();
                }
                Drawable drawable = smallIcon.loadDrawable(context);
                return iconPayload(drawable, drawable instanceof VectorDrawable);
            } catch (Throwable ignored) {
                return IconPayload.empty();
            }
        }

        private static IconPayload iconPayload(Drawable drawable, boolean templateCandidate) {
            if (drawable == null) {
                return IconPayload.empty();
            }
            // The bitmap is recycled in the finally block, even when encoding throws.
            Bitmap bitmap = null;
            try {
                bitmap = drawableBitmap(drawable);
                return new IconPayload(bitmapPNGBase64(bitmap), templateCandidate && isSingleColorBitmap(bitmap));
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        private static final int MAX_ICON_SIZE_PX = 96;

        /**
         * A missing intrinsic size is replaced by 96 px. Icons are only scaled down, never up. For
         * example, 192x128 gives a scale of 0.5 and a 96x64 bitmap, and 48x48 stays 48x48. Each
         * side is at least 1 px.
         */
        private static Bitmap drawableBitmap(Drawable drawable) {
            int sourceWidth = drawable.getIntrinsicWidth();
            int sourceHeight = drawable.getIntrinsicHeight();
            if (sourceWidth <= 0) sourceWidth = MAX_ICON_SIZE_PX;
            if (sourceHeight <= 0) sourceHeight = MAX_ICON_SIZE_PX;

            float scale = Math.min(1.0f, (float) MAX_ICON_SIZE_PX / Math.max(sourceWidth, sourceHeight));
            int target = Math.max(1, Math.round(sourceWidth * scale));
            int targetHeight = Math.max(1, Math.round(sourceHeight * scale));

            Bitmap bitmap = Bitmap.createBitmap(target, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, target, targetHeight);
            drawable.draw(canvas);
            return bitmap;
        }

        private static String bitmapPNGBase64(Bitmap bitmap) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        }

        /**
         * Pixels with alpha below 16 are ignored. All other pixels must lie within an RGB distance
         * of 24 from the first one, which is 576 when squared. An icon with no opaque pixel
         * returns false.
         */
        private static boolean isSingleColorBitmap(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            boolean hasPixel = false;
            int templateColor = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int color = bitmap.getPixel(x, y);
                    int alpha = (color >>> 24) & 0xff;
                    if (alpha < 16) {
                        continue;
                    }
                    color &= 0xffffff;
                    if (!hasPixel) {
                        hasPixel = true;
                        templateColor = color;
                        continue;
                    }
                    if (colorDistanceSquared(templateColor, color) > 24 * 24) {
                        return false;
                    }
                }
            }
            return hasPixel;
        }

        private static int colorDistanceSquared(int first, int second) {
            int red = ((first >> 16) & 0xff) - ((second >> 16) & 0xff);
            int green = ((first >> 8) & 0xff) - ((second >> 8) & 0xff);
            int blue = (first & 0xff) - (second & 0xff);
            return red * red + green * green + blue * blue;
        }

        /**
         * Null, a failed reflective call, or a negative id all map to user 0.
         */
        private static int userId(UserHandle userHandle) {
            if (userHandle == null) {
                return 0;
            }
            try {
                Method method = UserHandle.class.getDeclaredMethod("getIdentifier");
                method.setAccessible(true);
                Object value = method.invoke(userHandle);
                return value instanceof Integer ? Math.max(0, (Integer) value) : 0;
            } catch (Throwable ignored) {
                return 0;
            }
        }

        private static String safe(String value) {
            return value == null ? "" : value;
        }
    }

    private static final class IconPayload {
        final String pngBase64;
        final boolean isTemplate;

        IconPayload(String pngBase64, boolean isTemplate) {
            this.pngBase64 = pngBase64 == null ? "" : pngBase64;
            this.isTemplate = isTemplate;
        }

        static IconPayload empty() {
            return new IconPayload("", false);
        }
    }

    private static final class ActionRecord {
        final int index;
        final String title;
        final int semanticAction;
        final boolean hasRemoteInput;
        final TargetKind intentTargetKind;

        ActionRecord(int index, String title, int semanticAction, boolean hasRemoteInput, TargetKind intentTargetKind) {
            this.index = index;
            this.title = title == null ? "" : title;
            this.semanticAction = semanticAction;
            this.hasRemoteInput = hasRemoteInput;
            this.intentTargetKind = intentTargetKind == null ? TargetKind.UNKNOWN : intentTargetKind;
        }

        JSONObject toJSON() throws Exception {
            JSONObject object = new JSONObject();
            object.put("index", index);
            object.put("title", title);
            object.put("semanticAction", semanticAction);
            object.put("hasRemoteInput", hasRemoteInput);
            object.put("intentTargetKind", intentTargetKind.jsonValue);
            return object;
        }
    }

    /**
     * Foreground service is checked before service, so a foreground-service intent is reported as
     * foregroundService and not as service. A null intent maps to NONE.
     */
    private static TargetKind pendingIntentTargetKind(PendingIntent intent) {
        if (intent == null) {
            return TargetKind.NONE;
        }
        if (intent.isActivity()) {
            return TargetKind.ACTIVITY;
        }
        if (intent.isBroadcast()) {
            return TargetKind.BROADCAST;
        }
        if (intent.isForegroundService()) {
            return TargetKind.FOREGROUND_SERVICE;
        }
        if (intent.isService()) {
            return TargetKind.SERVICE;
        }
        return TargetKind.UNKNOWN;
    }
}
