package app.mirror;

import android.view.View;
import android.view.WindowInsets;

import com.mirotra.andfiles.helper.MirrorInputMethodService;

/**
 * Keeps the view above the system bars plus an 8 dp margin. When nothing is pending and the
 * session is hidden, it re-places the drag handle.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MirrorInputMethodService ime;
    public InsetsListener(MirrorInputMethodService ime) { this.ime = ime; }
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        ime.lastInsets = insets;
        int bottomPadding = insets == null ? 0 : insets.getInsets(WindowInsets.Type.systemBars()).bottom;
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomPadding + ime.dpToPx(8));

        if (!ime.dragHandleVisible && !ime.sessionVisible) {
            float x = ime.pendingShow ? ime.computeHideOffsetX() : 0f;
            ime.dragHandle.setTranslationX(x);
            ime.dragHandle.setTranslationY(ime.computeHideOffsetY() * ime.dragOffset);
        }

        // Posted so the status update runs after this insets pass.
        v.post(new ImeStatusTask(ime, 1));
        return insets;
    }
}
