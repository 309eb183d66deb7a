package widget;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Kind 1: a rounded rectangle over the whole view, with the given corner radius in pixels. */
public final class RoundOutlineProvider extends ViewOutlineProvider {
    public final int kind;
    public final float radius;

    public RoundOutlineProvider(int kind, float radius) {
        this.kind = kind;
        this.radius = radius;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
