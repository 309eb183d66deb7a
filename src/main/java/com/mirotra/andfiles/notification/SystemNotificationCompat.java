package com.mirotra.andfiles.notification;

import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ParceledListSlice;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.service.notification.INotificationListener;
import android.service.notification.IStatusBarNotificationHolder;
import android.service.notification.NotificationListenerService;
import android.service.notification.NotificationRankingUpdate;
import android.service.notification.NotificationStats;
import android.service.notification.StatusBarNotification;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A notification listener for a shell process (the mirror server): registers an
 * INotificationListener binder with the notification service for one user, as a listener
 * service would be, and reads, cancels and snoozes that user's notifications through it.
 */
public final class SystemNotificationCompat {
    /** Names the listener to the notification service. */
    private static final ComponentName COMPONENT = new ComponentName("com.mirotra.andfiles.helper",
            "com.mirotra.andfiles.helper.MirrorServerNotificationController");

    private final INotificationManager service;
    private final int userId;

    private SystemNotificationCompat(INotificationManager service, int userId) {
        this.service = service;
        this.userId = userId;
    }

    public static SystemNotificationCompat create(Context context, int userId) {
        IBinder binder = ServiceManager.getService(Context.NOTIFICATION_SERVICE);
        if (binder == null) {
            throw new IllegalStateException("Notification service is unavailable");
        }
        return new SystemNotificationCompat(INotificationManager.Stub.asInterface(binder), Math.max(0, userId));
    }

    public ListenerRegistration register(ListenerCallback callback) throws RemoteException {
        ListenerRegistration registration = new ListenerRegistration(new Listener(callback));
        service.registerListener(registration.listener, COMPONENT, userId);
        return registration;
    }

    public List<StatusBarNotification> getActiveNotifications(ListenerRegistration registration, String[] keys,
            int trim) throws RemoteException {
        return listOf(service.getActiveNotificationsFromListener(registration.listener, keys, trim));
    }

    public List<StatusBarNotification> getSnoozedNotifications(ListenerRegistration registration, int trim)
            throws RemoteException {
        return listOf(service.getSnoozedNotificationsFromListener(registration.listener, trim));
    }

    public void cancel(ListenerRegistration registration, String[] keys) throws RemoteException {
        service.cancelNotificationsFromListener(registration.listener, keys);
    }

    public void snooze(ListenerRegistration registration, String key, long durationMs) throws RemoteException {
        service.snoozeNotificationUntilFromListener(registration.listener, key, durationMs);
    }

    @SuppressWarnings("unchecked")
    private static List<StatusBarNotification> listOf(ParceledListSlice<?> slice) {
        return slice == null ? Collections.emptyList() : (List<StatusBarNotification>) slice.getList();
    }

    public interface ListenerCallback {
        void onListenerConnected(RankingSnapshot rankingSnapshot);

        void onNotificationPosted(StatusBarNotification sbn, RankingSnapshot rankingSnapshot);

        void onNotificationRemoved(StatusBarNotification sbn, int reason, RankingSnapshot rankingSnapshot);

        void onNotificationRankingUpdate(RankingSnapshot rankingSnapshot);

        void onNotificationEnqueuedWithChannel(StatusBarNotification sbn, NotificationChannel channel,
                RankingSnapshot rankingSnapshot);
    }

    /** The importance of each notification in a ranking update, by key. */
    public static final class RankingSnapshot {
        private final Map<String, Integer> importanceByKey = new LinkedHashMap<>();

        RankingSnapshot(NotificationRankingUpdate update) {
            if (update == null) return;
            NotificationListenerService.RankingMap map = update.getRankingMap();
            NotificationListenerService.Ranking ranking = new NotificationListenerService.Ranking();
            for (String key : map.getOrderedKeys()) {
                if (map.getRanking(key, ranking)) importanceByKey.put(key, ranking.getImportance());
            }
        }

        public Map<String, Integer> importanceByKey() {
            return importanceByKey;
        }
    }

    public final class ListenerRegistration {
        final Listener listener;

        ListenerRegistration(Listener listener) {
            this.listener = listener;
        }

        public void unregister() {
            try {
                service.unregisterListener(listener, userId);
            } catch (RemoteException | RuntimeException ignored) {
            }
        }
    }

    /** The listener binder: hands the notification service's calls to the callback. */
    private static final class Listener extends INotificationListener.Stub {
        private final ListenerCallback callback;

        Listener(ListenerCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onListenerConnected(NotificationRankingUpdate update) {
            callback.onListenerConnected(new RankingSnapshot(update));
        }

        @Override
        public void onNotificationPosted(IStatusBarNotificationHolder holder, NotificationRankingUpdate update)
                throws RemoteException {
            callback.onNotificationPosted(holder.get(), new RankingSnapshot(update));
        }

        @Override
        public void onNotificationRemoved(IStatusBarNotificationHolder holder, NotificationRankingUpdate update,
                NotificationStats stats, int reason) throws RemoteException {
            callback.onNotificationRemoved(holder.get(), reason, new RankingSnapshot(update));
        }

        @Override
        public void onNotificationRankingUpdate(NotificationRankingUpdate update) {
            callback.onNotificationRankingUpdate(new RankingSnapshot(update));
        }

        @Override
        public void onNotificationEnqueuedWithChannel(IStatusBarNotificationHolder holder, NotificationChannel channel,
                NotificationRankingUpdate update) throws RemoteException {
            callback.onNotificationEnqueuedWithChannel(holder.get(), channel, new RankingSnapshot(update));
        }

        @Override public void onStatusBarIconsBehaviorChanged(boolean hideSilentStatusIcons) { }
        @Override public void onListenerHintsChanged(int hints) { }
        @Override public void onInterruptionFilterChanged(int interruptionFilter) { }
        @Override public void onNotificationChannelModification(String pkg, UserHandle user,
                NotificationChannel channel, int modificationType) { }
        @Override public void onNotificationChannelGroupModification(String pkg, UserHandle user,
                NotificationChannelGroup group, int modificationType) { }
        @Override public void onNotificationSnoozedUntilContext(IStatusBarNotificationHolder holder,
                String snoozeCriterionId) { }
        @Override public void onNotificationsSeen(List<String> keys) { }
        @Override public void onPanelRevealed(int items) { }
        @Override public void onPanelHidden() { }
        @Override public void onNotificationVisibilityChanged(String key, boolean isVisible) { }
        @Override public void onNotificationExpansionChanged(String key, boolean userAction, boolean expanded) { }
        @Override public void onNotificationDirectReply(String key) { }
        @Override public void onSuggestedReplySent(String key, CharSequence reply, int source) { }
        @Override public void onActionClicked(String key, Notification.Action action, int source) { }
        @Override public void onNotificationClicked(String key) { }
        @Override public void onAllowedAdjustmentsChanged() { }
        @Override public void onNotificationFeedbackReceived(String key, NotificationRankingUpdate update,
                Bundle feedback) { }
    }
}
