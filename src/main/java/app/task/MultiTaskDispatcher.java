package app.task;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * What a connection needs of its agent: the agent itself and its identity fingerprint. Kind 12
 * is the main screen's insets listener: target the one-element Insets holder, payload the
 * LayoutPositioner.
 */
public final class MultiTaskDispatcher implements OnApplyWindowInsetsListener {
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
}
