/*
 * Runs one of several actions on a MirrorInputMethodService, chosen by mode. Mode 0 re-requests
 * insets and layout of the input view. Modes 1 and 2 flush the route; mode 2 first clears
 * sessionVisible and serves as the drag handle's animation end action. Mode 3 cancels a drag whose
 * catcher got no touch bounds within 600 ms. Any other mode builds the IME status and keeps
 * recovery timers for when no session binder is alive. It sends a StatusUpdate only when the
 * status differs from the last one sent or the route is dirty.
 */
package app.mirror;

import android.graphics.Rect;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.mirotra.andfiles.helper.MirrorImeProtocol;
import com.mirotra.andfiles.helper.MirrorInputMethodService;

public final class ImeStatusTask implements Runnable {
    public final int mode;
    public final MirrorInputMethodService service;

    public ImeStatusTask(MirrorInputMethodService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                MirrorInputMethodService service = this.service;
                View view = service.inputView;
                if (view != null) {
                    view.requestApplyInsets();
                    service.inputView.requestLayout();
                    return;
                }
                return;
            }
            case 1: {
                int defaultMode = MirrorInputMethodService.DEFAULT_MODE;
                service.flushRoute();
                return;
            }
            case 2: {
                MirrorInputMethodService service = this.service;
                service.sessionVisible = false;
                service.flushRoute();
                return;
            }
            case 3: {
                MirrorInputMethodService service = this.service;
                GestureState gestureState = service.dragCatcher;
                if (gestureState == null) {
                    return;
                }
                if (gestureState.touchBounds == null
                        && SystemClock.uptimeMillis() - gestureState.startedAt >= 600) {
                    service.cancelDrag(11);
                    return;
                }
                return;
            }
            default: {
                MirrorInputMethodService service = this.service;
                // routeScheduled is cleared on both paths, and a destroyed service sends no
                // status.
                if (service.destroyed) {
                    service.routeScheduled = false;
                    return;
                }
                service.routeScheduled = false;
                int userId = MirrorInputMethodService.currentUserId();
                JsonParser resolvedDisplay = service.resolveCurrentDisplay();
                // The display id is the position field of what resolveCurrentDisplay returns; its
                // input field is logged as the display source.
                int displayId = resolvedDisplay.position;
                boolean darkTheme =
                        (service.getResources().getConfiguration().uiMode & 0x30)
                                == 32;
                // Input counts as active only when an input session has started and this service
                // is the default IME.
                boolean inputActive = service.inputStarted && service.isDefaultIme();
                boolean activeTarget = false;
                // updateActiveRoute and the read of activeTarget share one lock hold, so
                // activeTarget matches the route just updated.
                synchronized (service.lock) {
                    service.updateActiveRoute(userId, displayId, inputActive);
                    if (inputActive && service.activeTarget != null) {
                        activeTarget = true;
                    }
                }

                // The cursor rect and button bounds are reported only when input is active, a
                // target exists and the field is editable.
                boolean hasCursorRect = inputActive && activeTarget && service.hasEditableField;
                if (!service.destroyed && service.isDefaultIme()) {
                    boolean selected = false;
                    synchronized (service.lock) {
                        // Any session whose binder is still alive counts as connected and resets
                        // the orphan timer lastLayoutTime.
                        for (MirrorInputSession session : service.sessions.values()) {
                            IBinder binder = session.binder;
                            if (binder != null && binder.isBinderAlive()) {
                                selected = true;
                                break;
                            }
                        }
                        if (selected) {
                            service.lastLayoutTime = 0;
                        }
                    }
                    // With no live session, the first pass stamps lastLayoutTime and retries in 5
                    // s. Retries continue every 5 s until 60 s have passed. Then the timer resets
                    // and the service tries the previous input method, then the next one, and logs
                    // the result. For example, a timer stamped at 10000 ms yields on a run at
                    // 70000 ms or later.
                    if (!selected) {
                        long now = SystemClock.uptimeMillis();
                        if (service.lastLayoutTime == 0) {
                            service.lastLayoutTime = now;
                            service.scheduleRoute(5000);
                        } else {
                            long elapsed = now - service.lastLayoutTime;
                            if (elapsed < 60000) {
                                service.scheduleRoute(5000);
                            } else {
                                service.lastLayoutTime = 0;
                                boolean switched = false;
                                try {
                                    switched = service.switchToPreviousInputMethod();
                                    if (!switched) {
                                        switched = service.switchToNextInputMethod(false);
                                    }
                                } catch (Throwable t) {
                                    Log.w("AndDriveMirrorIme",
                                            "orphaned-default yield failed: " + t.getMessage());
                                }
                                Log.e("AndDriveMirrorImeRecovery",
                                        "ORPHANED_DEFAULT_YIELD user=" + Math.max(0, userId)
                                                + " switched=" + switched);
                            }
                        }
                    }
                } else {
                    // When the service is destroyed or isn't the default IME, the orphan timer is
                    // reset, so a later selection starts a fresh 60 s window.
                    service.lastLayoutTime = 0;
                }

                service.refreshDragView();
                service.lastDisplayId = Math.max(0, displayId);
                Rect bounds = null;
                // Share button bounds are taken in screen coordinates only when the button is
                // shown; otherwise bounds stay null.
                if (hasCursorRect) {
                    View button = service.shareButton;
                    if (button != null && button.isShown()) {
                        int[] location = new int[2];
                        button.getLocationOnScreen(location);
                        bounds = new Rect(location[0], location[1],
                                location[0] + button.getWidth(),
                                location[1] + button.getHeight());
                    }
                }
                int displayIdValue = service.lastDisplayId;
                Rect cursorRect = hasCursorRect ? service.cursorRect : null;
                MirrorImeProtocol.StatusUpdate status = new MirrorImeProtocol.StatusUpdate(
                        hasCursorRect, displayIdValue, darkTheme, cursorRect, null,
                        hasCursorRect ? bounds : null);
                // When input is active but there is no target, the task looks for a session ready
                // for this display and user. If none is ready, it logs MISSING_BRIDGE at most once
                // per 1500 ms for each "display:user" key, timed through pendingSessions.
                if (inputActive && !activeTarget) {
                    int desiredDisplayId = service.lastDisplayId;
                    long now = SystemClock.uptimeMillis();
                    desiredDisplayId = Math.max(0, desiredDisplayId);
                    int currentUserId = Math.max(0, userId);
                    String sessionKey = desiredDisplayId + ":" + currentUserId;
                    boolean ready = false;
                    synchronized (service.lock) {
                        for (MirrorInputSession target : service.sessions.values()) {
                            if (MirrorInputMethodService.isSessionReady(target, currentUserId, desiredDisplayId)) {
                                ready = true;
                                break;
                            }
                        }
                        if (!ready) {
                            Long previous = service.pendingSessions.get(sessionKey);
                            if (previous == null || now - previous >= 1500) {
                                service.pendingSessions.put(sessionKey, now);
                                Log.e("AndDriveMirrorImeRecovery",
                                        "MISSING_BRIDGE display=" + desiredDisplayId
                                                + " user=" + currentUserId);
                            }
                        }
                    }
                }

                boolean changed;
                String sessionsDescription;
                synchronized (service.lock) {
                    // Dispatch is needed when the route is marked dirty or the new status differs
                    // in meaning from the last one sent.
                    changed = service.routeDirty
                            || !MirrorImeProtocol.statusSemanticallyEquals(service.lastStatus, status);
                    sessionsDescription = service.describeSessions();
                }
                String diag = "IME_DIAG status currentUser=" + Math.max(0, userId)
                        + " currentDisplay=" + service.lastDisplayId
                        + " displaySource=" + resolvedDisplay.input
                        + " inputSessionActive=" + service.inputStarted
                        + " inputViewVisible=" + service.inputViewStarted
                        + " selected=" + service.isDefaultIme()
                        + " inputActive=" + inputActive
                        + " hasBridge=" + activeTarget
                        + " dispatch=" + changed
                        + " sessions=" + sessionsDescription;
                long now = SystemClock.uptimeMillis();
                // The diagnostic line is logged when a dispatch happens, when its text changes, or
                // every 15 s as a heartbeat.
                if (changed || !diag.equals(service.lastDisplayDiag) || now - service.lastStartTime >= 15000) {
                    service.lastDisplayDiag = diag;
                    service.lastStartTime = now;
                    Log.i("AndDriveMirrorIme", diag);
                }

                if (!changed) {
                    return;
                }
                long nowMillis = SystemClock.uptimeMillis();
                // Throttle: when the route isn't dirty and the active flag equals the last one
                // sent, sends closer than 50 ms apart are deferred. For example, 20 ms after the
                // last send it reschedules in 30 ms. A change of the active flag skips the
                // throttle.
                if (!service.routeDirty && service.lastStatus != null
                        && hasCursorRect == service.lastStatus.active) {
                    long elapsed = nowMillis - service.lastFinishTime;
                    if (elapsed < 50) {
                        service.scheduleRoute(50 - elapsed);
                        return;
                    }
                }
                // lastStatus and lastFinishTime are updated before dispatch, so the next
                // comparison and the throttle measure against this status.
                service.lastStatus = status;
                service.lastFinishTime = nowMillis;
                Log.i("AndDriveMirrorIme", "Sending IME status: active=" + hasCursorRect +
                        " display=" + service.lastDisplayId +
                        " hasCursor=" + (status.cursorRect != null));
                service.dispatchStatus(status);
            }
        }
    }
}
