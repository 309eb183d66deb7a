package dravetix.widget;

import android.content.Context;

import java.util.Map;

/**
 * The widget stream's host (kind 2): the manager and its context. Messages from the agent come
 * here on the main thread (TaskRunner kind 2).
 */
public final class WidgetRegistry {
    public final int kind;
    public final WidgetHostManager manager;
    public final Context context;
    public final boolean flag;

    public WidgetRegistry(int kind, WidgetHostManager manager, Context context, boolean flag) {
        this.kind = kind;
        this.manager = manager;
        this.context = context;
        this.flag = flag;
    }

    /** One message of a host from the agent. */
    public void onMessage(String host, Map<String, Object> message) {
        if (WidgetHostManager.instance == manager) {
            manager.handleMessage(host, message);
        }
    }
}
