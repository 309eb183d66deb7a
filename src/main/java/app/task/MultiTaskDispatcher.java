package app.task;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.Future;

import agent.admin.RequestFilter;
import agent.admin.Token;
import app.rtc.AgentLifecycle;
import app.rtc.MacLinkHub;
import app.rtc.RoomLink;

/**
 * What a connection needs of its agent: the agent itself and its identity fingerprint. Kind 12
 * is the main screen's insets listener: target the one-element Insets holder, payload the
 * LayoutPositioner. Kind 23 admits the data channels of a Mac-link room's session (target the
 * RoomLink, payload its claim).
 */
public final class MultiTaskDispatcher implements OnApplyWindowInsetsListener, RequestFilter {
    public final int kind;
    public final Object target;
    public final Object payload;

    public MultiTaskDispatcher(Object target, Object payload) {
        this(0, target, payload);
    }

    public MultiTaskDispatcher(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /** Kind 12: keeps the system bars and cutout insets (type mask 135) and lays the screen out again. */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        ((Insets[]) target)[0] = insets.getInsets(135);
        ((Runnable) payload).run();
        return insets;
    }

    /**
     * Kind 23: a channel of the room's session is served only while its claim still holds the
     * room; the first one that the agent takes in ends the deadline for a Mac to show up.
     */
    @Override
    public boolean accept(AgentLifecycle request, Token server) {
        RoomLink room = (RoomLink) target;
        MacLinkHub hub = room.owner;
        synchronized (hub.lock) {
            if (room.activeClaim != payload || !hub.rooms.contains(room)) {
                return false;
            }
        }
        if (!hub.store.accept(request, server)) {
            return false;
        }
        synchronized (hub.lock) {
            hub.retryToken = null;
            Future pending = hub.retryTask;
            if (pending != null) {
                pending.cancel(false);
                hub.retryTask = null;
            }
        }
        return true;
    }
}
