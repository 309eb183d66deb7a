package app.dradenex;

import java.util.HashSet;

/**
 * Notification subscriptions of the web panel. Nothing in this build subscribes; a disabled
 * gateway drops every subscription ({@code scheduleUnsubscribe(null)}).
 */
public final class NotificationGateway {
    public static final NotificationGateway INSTANCE = new NotificationGateway();

    public final HashSet<Object> subscriptions = new HashSet<>();

    /** Drops one subscription, or all of them for null. */
    public synchronized void scheduleUnsubscribe(Object request) {
        if (request == null) subscriptions.clear();
        else subscriptions.remove(request);
    }
}
