/*
 * Reacts to layout changes of a view on behalf of the mirror input method service, kind choosing
 * the reaction: 0 repositions the drag handle, 1 refreshes the drag catcher, any other kind
 * flushes the route.
 */
package app.mirror;

public final class MirrorLayoutListener implements android.view.View.OnLayoutChangeListener {
    public final int kind;
    public final com.mirotra.andfiles.helper.MirrorInputMethodService service;

    public MirrorLayoutListener(com.mirotra.andfiles.helper.MirrorInputMethodService service, int listenerKind) {
        this.kind = listenerKind;
        this.service = service;
    }

    @Override
    public final void onLayoutChange(android.view.View view, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        com.mirotra.andfiles.helper.MirrorInputMethodService service = this.service;
        switch (kind) {
            case 0:
                // The handle is moved only while neither the handle nor the session is visible; X
                // is the hide offset while a show is pending, else 0, and Y is the hide offset
                // scaled by dragOffset.
                if (!service.dragHandleVisible && !service.sessionVisible) {
                    service.dragHandle.setTranslationX(service.pendingShow ? service.computeHideOffsetX() : 0f);
                    service.dragHandle.setTranslationY(service.dragOffset * service.computeHideOffsetY());
                }
                return;
            case 1:
                service.updateDragCatcher();
                return;
            default:
                service.flushRoute();
                return;
        }
    }
}
