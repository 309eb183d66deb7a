/*
 * Lets the user drag a handle view owned by the input method service, then snaps the handle into
 * place when the finger lifts. All touch state lives in fields of the service. DOWN records the
 * start point and current translation. MOVE starts dragging once the finger passes the touch slop.
 * UP or CANCEL picks a horizontal side, keeps a vertical fraction and animates there. The
 * animation ends with an ImeStatusTask in mode 2, which clears sessionVisible and flushes the
 * route.
 */
package app.mirror;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.mirotra.andfiles.helper.MirrorInputMethodService;

public final class DragTouchListener implements View.OnTouchListener {
    public final MirrorInputMethodService service;

    public DragTouchListener(MirrorInputMethodService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        MirrorInputMethodService service = this.service;
        // With no handle, no gesture is consumed, so the events pass on to other listeners.
        if (service.dragHandle == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                service.dragHandle.animate().cancel();
                service.sessionVisible = false;
                service.inputViewPending = false;
                service.dragHandleVisible = true;
                service.dragStartX = event.getRawX();
                service.dragStartY = event.getRawY();
                // The starting translation is saved so MOVE adds the finger delta to it rather
                // than to zero.
                service.dragDeltaX = service.dragHandle.getTranslationX();
                service.dragDeltaY = service.dragHandle.getTranslationY();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                service.inputViewPending = false;
                service.dragHandleVisible = false;
                float dx = 0f;
                View parent = service.dragHandle.getParent() instanceof View
                        ? (View) service.dragHandle.getParent() : null;
                int parentWidth = parent != null ? parent.getWidth() : 0;
                float centerX = service.dragHandle.getLeft() + service.dragHandle.getTranslationX()
                        + service.dragHandle.getWidth() / 2f;
                // If the handle's centre lies in the left half of its parent, it snaps to the hide
                // offset; otherwise dx stays 0. With no parent view the width is 0, so pendingShow
                // is true only when the centre is already left of the parent's origin.
                service.pendingShow = centerX < parentWidth / 2f;
                float hiddenHeight = service.computeHideOffsetY();
                // The vertical position is kept as a fraction of the hide offset. With
                // hiddenHeight -300 and translationY -150, the fraction is 0.5. A non-negative
                // hide offset gives 0. The animation multiplies the fraction back by the current
                // offset.
                service.dragOffset = hiddenHeight < 0f
                        ? Math.max(hiddenHeight, Math.min(service.dragHandle.getTranslationY(), 0f)) / hiddenHeight
                        : 0f;
                if (service.pendingShow) {
                    dx = service.computeHideOffsetX();
                }
                // Duration is the horizontal distance in dp times 1.4, clamped to 160–360 ms. For
                // example, 200 px at density 2 is 100 dp, giving 140 ms, which is raised to 160.
                long duration = (long) Math.max(160f, Math.min(360f,
                        Math.abs(dx - service.dragHandle.getTranslationX())
                                / Math.max(1f, service.getResources().getDisplayMetrics().density) * 1.4f));
                // sessionVisible stays true while the snap animation runs; its end action resets
                // it.
                service.sessionVisible = true;
                service.dragHandle.animate()
                        .translationX(dx)
                        .translationY(service.dragOffset * service.computeHideOffsetY())
                        .setInterpolator(new DecelerateInterpolator(1.6f))
                        .setDuration(duration)
                        .withEndAction(new ImeStatusTask(service, 2))
                        .start();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - service.dragStartX;
                float dy = event.getRawY() - service.dragStartY;
                // Dragging starts only after the finger moves farther than touchSlop from the DOWN
                // point, so a tap never shifts the handle.
                if (!service.inputViewPending && Math.hypot(dx, dy) > service.touchSlop) {
                    service.inputViewPending = true;
                }
                if (service.inputViewPending) {
                    // Each translation is clamped to the range from its hide offset up to 0, so
                    // the handle can't pass its rest position or its hidden position.
                    service.dragHandle.setTranslationX(Math.max(service.computeHideOffsetX(),
                            Math.min(service.dragDeltaX + dx, 0f)));
                    service.dragHandle.setTranslationY(Math.max(service.computeHideOffsetY(),
                            Math.min(service.dragDeltaY + dy, 0f)));
                }
                return true;
            }
            default:
                return false;
        }
    }
}
