/*
 * An input method service that links a mirroring peer, reached through bridge binders, to whatever
 * text field currently has focus. handleBridgeIntent turns each bridge intent into a
 * MirrorInputSession keyed by its token, links a death watcher and sends a one-way registration;
 * the sessions map, activeTarget and routeDirty are shared state guarded by lock. Editor lifecycle
 * callbacks update flags and the cursor rectangle, then call flushRoute, which posts routeRunnable
 * once on the main handler. dispatchStatus and sendToSession push parcels through
 * transactToSession, which removes a session whose transaction throws. The input view hosts a drag
 * handle and a tiny drag catcher whose on-screen rectangle is reported to its session, while
 * clipboard payloads are written to the clipboard and then committed, shared or pasted into the
 * field.
 */
package com.mirotra.andfiles.helper;

import app.task.ActionReceiver;
import app.observer.DefaultImeObserver;

import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.DragEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.TextView;


import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;

import app.mirror.BinderDeathWatcher;
import app.mirror.DragEventListener;
import app.mirror.DragState;
import app.mirror.DragTouchListener;
import app.mirror.GestureState;
import app.mirror.ImeStatusTask;
import app.mirror.InsetsListener;
import app.mirror.InsetsWriter;
import app.mirror.JsonParser;
import app.mirror.MirrorInputSession;
import app.mirror.MirrorLayoutListener;
import app.mirror.ParcelWritable;
import app.mirror.ShareInfoParcelable;

public final class MirrorInputMethodService extends InputMethodService {
    public static final int INITIAL_VALUE;
    /**
     * Asks for one immediate CursorAnchorInfo plus continued monitoring; it is re-requested on
     * every input start and selection change so onUpdateCursorAnchorInfo keeps cursorRect current.
     */
    public static final int DEFAULT_MODE = InputConnection.CURSOR_UPDATE_MONITOR | InputConnection.CURSOR_UPDATE_IMMEDIATE;
    /**
     * Every posted task, including routeRunnable, runs here; onDestroy removes all of them at once
     * with removeCallbacksAndMessages(null).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper()); // 主线程处理
    /**
     * Built in the constructor with this service and the main handler, and shut down with reason
     * 16 in onDestroy.
     */
    public final MirrorDragOutHost sessionDispatcher;
    /**
     * Guards sessions and the binder, ready and holder fields of each session; sendToSession holds
     * it across a transaction, which works because Java monitors are reentrant.
     */
    public final Object lock = new Object(); // 同步锁
    /**
     * Keyed by the bridge token exactly as it arrived in the intent, without trimming; values are
     * replaced when the same token reports a different display.
     */
    public final java.util.HashMap<String, MirrorInputSession> sessions = new java.util.HashMap<>(); // 所有会话
    public final java.util.HashMap<String, Long> pendingSessions = new java.util.HashMap<>();
    /**
     * Posted by scheduleRoute only while routeScheduled is false, so bursts of editor callbacks
     * collapse into one posted run.
     */
    public final ImeStatusTask routeRunnable = new ImeStatusTask(this, 4); // 延迟执行的路由刷新
    public DefaultImeObserver defaultImeObserver;
    /**
     * Volatile because postIfAlive tests it both when posting and again inside the posted lambda;
     * once true, scheduleRoute and broadcastToSessions do nothing.
     */
    public volatile boolean destroyed;
    public volatile boolean inputStarted;
    /**
     * True only when the current EditorInfo has a non-zero input class; it gates the drag handle,
     * currentFieldKey and the hide requests after a drag ends.
     */
    public volatile boolean hasEditableField;
    public boolean inputViewStarted;
    public boolean routeScheduled;
    public boolean pendingShow;
    public boolean keyboardShown;
    public boolean inputViewPending;
    public boolean sessionVisible;
    /**
     * Token of the session chosen for the focused editor; null when there is no editor or the
     * chosen session has been released.
     */
    public String activeTarget;
    /**
     * Set whenever sessions or activeTarget change, and cleared when dispatchStatus snapshots the
     * sessions.
     */
    public boolean routeDirty;
    public int lastDisplayId;
    /**
     * Last display diagnostic string, so resolveCurrentDisplay logs only when the resolution
     * changes.
     */
    public String lastDisplayDiag;
    public String lastFieldKey;
    public long lastStartTime;
    public long lastFinishTime;
    public long lastLayoutTime;
    public boolean dragHandleVisible;
    /**
     * Insertion-marker rectangle in screen pixels from onUpdateCursorAnchorInfo; null when the
     * marker is unknown or input has finished.
     */
    public android.graphics.Rect cursorRect;
    public View inputView;
    public View dragHandle;
    public TextView statusText;
    public android.widget.ImageView statusIcon;
    public View shareButton;
    public View dragCatcherView;
    /**
     * State of the drag in progress, or null; its phase decides whether a drag is still active or
     * only waiting on a drop.
     */
    public GestureState dragCatcher;
    /**
     * Read by computeHideOffsetY for the system-bar top inset; null means that inset is taken as
     * 0.
     */
    public android.view.WindowInsets lastInsets;
    public int touchSlop;
    public MirrorImeProtocol.StatusUpdate lastStatus;
    public float dragStartX;
    public float dragStartY;
    public float dragOffset;
    public float dragDeltaX;
    public float dragDeltaY;

    static {
        INITIAL_VALUE = 0;
    }

    /**
     * Field initializers run before this body, so mainHandler is already set when the dispatcher
     * receives it.
     */
    public MirrorInputMethodService() {
        sessionDispatcher = new MirrorDragOutHost(this, mainHandler);
    }

    /**
     * Reads the user id through reflection on UserHandle.getIdentifier and clamps negatives to 0.
     * If reflection fails, it divides the uid by the per-user uid range of 100000; for example,
     * uid 1010123 gives user 10.
     */
    public static int currentUserId() {
        try {
            return Math.max(0, ((Integer) UserHandle.class.getMethod("getIdentifier").invoke(android.os.Process.myUserHandle())).intValue());
        } catch (Throwable ignored) {
            return android.os.Process.myUid() / 100000;
        }
    }

    /**
     * The destroyed flag is tested when posting and again when the task runs, because onDestroy
     * can land between the two; a task already queued then does nothing.
     */
    public static void postIfAlive(MirrorInputMethodService service, Runnable runnable) {
        if (!service.destroyed) {
            // RunnableTask kind 0, inlined: app/mirror/RunnableTask is not in this build.
            service.mainHandler.post(() -> {
                if (!service.destroyed) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Pairs a view's display id with a source label for resolveCurrentDisplay. It returns null for
     * a null view, for a view without a display, and for a detached view when requireAttached is
     * true.
     */
    public static JsonParser createDisplayKey(String source, View view, boolean requireAttached) {
        if (view == null) {
            return null;
        }
        if (requireAttached && !view.isAttachedToWindow()) {
            return null;
        }
        Display display = view.getDisplay();
        if (display == null) {
            return null;
        }
        return new JsonParser(display.getDisplayId(), source);
    }

    /**
     * A session counts as ready only if its binder is alive and answers a ping, both ready and
     * released are true, maxCount equals the clamped user id and maxSize equals the clamped
     * display id. For example, querying user -1 and display 2 clamps to (0, 2) and matches a
     * session recorded as user 0, display 2.
     */
    public static boolean isSessionReady(MirrorInputSession session, int userId, int displayId) {
        if (session == null) {
            return false;
        }
        IBinder binder = session.binder;
        boolean binderReady = false;
        if (binder != null && binder.isBinderAlive()) {
            if (session.binder.pingBinder()) {
                binderReady = true;
            }
        }
        return binderReady && (session.ready && session.released) && session.maxCount == Math.max(0, userId) && session.maxSize == Math.max(0, displayId);
    }

    /**
     * Calls UserHandle.isUserUnlocked through reflection; any failure counts as unlocked, and then
     * the clipboard deferral in deliverClipboard is never taken.
     */
    public static boolean isUserUnlocked() {
        try {
            return UserHandle.class.getMethod("isUserUnlocked").invoke(android.os.Process.myUserHandle()).equals(Boolean.TRUE);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Logs a blocked-drag reason only when it differs from the one stored in state.detail, so
     * repeated readiness checks do not flood the log; updateDragCatcher clears detail on success,
     * so a later block is logged again.
     */
    public static void logDragBlocked(GestureState state, String reason) {
        if (reason.equals(state.detail)) {
            return;
        }
        state.detail = reason;
        android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("dragCatcher ready blocked reason=").append(reason).append(" ageMs=").append(SystemClock.uptimeMillis() - state.startedAt).toString());
    }

    // 按住 Shift 发送按键，用于扩展选区
    public static void sendKeyPress(InputConnection connection, int keyCode) {
        // Both events share one downTime so the field sees a single press; FLAG_KEEP_TOUCH_MODE
        // keeps the field from leaving touch mode because of these synthetic keys.
        long now = SystemClock.uptimeMillis();
        connection.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        connection.sendKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    /**
     * Coalesces route refreshes: while routeScheduled is set, further calls return at once, and
     * negative delays are clamped to 0. Once destroyed, the flag is reset and nothing is posted.
     */
    public final void scheduleRoute(long delayMs) {
        if (destroyed) {
            routeScheduled = false;
            return;
        }
        if (routeScheduled) {
            return;
        }
        routeScheduled = true;
        mainHandler.postDelayed(routeRunnable, Math.max(0L, delayMs));
    }

    /**
     * Re-applies window insets, then posts status task kind 0 through the view so it runs on the
     * UI thread after the view's pending work; nothing happens before the input view exists.
     */
    public final void requestInsetsRefresh() {
        if (inputView == null) {
            return;
        }
        inputView.requestApplyInsets();
        inputView.post(new ImeStatusTask(this, 0));
    }

    /**
     * Picks a display in a fixed order of preference: attached decor view, attached input view,
     * the service context's display, detached decor, detached input, and finally the default
     * display. For example, with the decor detached and the input view attached on display 3, the
     * result is display 3 with source "input".
     */
    public final JsonParser resolveCurrentDisplay() {
        View decorView = getWindow() != null && getWindow().getWindow() != null ? getWindow().getWindow().getDecorView() : null;
        JsonParser decor = createDisplayKey("decor", decorView, true);
        JsonParser inputKey = createDisplayKey("input", inputView, true);
        JsonParser context = null;
        // Context.getDisplay throws for a context not tied to a display, so failures here just
        // leave the context candidate null.
        try {
            Display display = getDisplay();
            if (display != null) {
                context = new JsonParser(display.getDisplayId(), "context");
            }
        } catch (Throwable ignored) {
        }
        JsonParser chosen = decor;
        if (chosen == null) {
            chosen = inputKey;
        }
        if (chosen == null) {
            chosen = context;
        }
        if (chosen == null) {
            JsonParser detachedDecor = createDisplayKey("decor-detached", decorView, false);
            JsonParser detachedInput = createDisplayKey("input-detached", inputView, false);
            chosen = detachedDecor;
            if (chosen == null) {
                chosen = detachedInput;
            }
        }
        if (chosen == null) {
            chosen = new JsonParser(Display.DEFAULT_DISPLAY, "fallback");
        }
        // The string records every candidate, using "nil" for missing ones, so a change in any of
        // them is logged once.
        String diag = new StringBuilder().append("display=").append(chosen.position).append(" source=").append(chosen.input).append(" decor=").append(decor != null ? decor.position : "nil").append(" input=").append(inputKey != null ? inputKey.position : "nil").append(" context=").append(context != null ? context.position : "nil").toString();
        if (!diag.equals(lastDisplayDiag)) {
            lastDisplayDiag = diag;
            android.util.Log.i("AndDriveMirrorIme", "IME_DIAG display resolved " + diag);
        }
        return chosen;
    }

    /**
     * Sends the drag action and the caller's result to the session named by the gesture, with code
     * 16. The item count is -1 for every action except DROP, where it is the clip item count, or 0
     * when the drop carries no ClipData.
     */
    public final void dispatchDragEvent(GestureState gestureState, DragEvent event, int result) {
        if (gestureState == null) {
            return;
        }
        int itemCount = -1;
        if (event.getAction() == DragEvent.ACTION_DROP) {
            android.content.ClipData clipData = event.getClipData();
            itemCount = clipData != null ? clipData.getItemCount() : 0;
        }
        sendToSession(gestureState.key, 16, new ShareInfoParcelable(gestureState, event.getAction(), itemCount, result));
    }

    /**
     * Sends a down/up pair of KEYCODE_Z carrying the caller's meta state, so META_CTRL_ON yields
     * Ctrl+Z. It does nothing without an input connection.
     */
    public final void sendKeyWithMeta(int metaState) {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        connection.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        connection.sendKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z, 0, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    /**
     * Pushes the status to every known session. Sessions are copied under the lock so the binder
     * calls run outside it, and routeDirty is cleared at the same moment. A session gets the real
     * status only if it is the active target for the current user and the status display; any
     * other session gets an inactive status carrying its own display.
     */
    public final void dispatchStatus(MirrorImeProtocol.StatusUpdate status) {
        int userId = currentUserId();
        ArrayList<MirrorInputSession> snapshot;
        synchronized (lock) {
            snapshot = new ArrayList<>(sessions.values());
            routeDirty = false;
        }
        for (MirrorInputSession session : snapshot) {
            MirrorImeProtocol.StatusUpdate nextStatus = status;
            // Example: an active status for display 0 with activeTarget "A" goes to A unchanged,
            // while session B on display 1 receives active=false with displayId 1.
            if (session != null && (!status.active || !session.name.equals(activeTarget) || session.maxCount != Math.max(0, userId) || status.displayId != session.maxSize)) {
                nextStatus = new MirrorImeProtocol.StatusUpdate(false, session.maxSize, status.darkAppearance, null, null, null);
            }
            // holder stores the last status delivered to this session, so an unchanged status is
            // logged and skipped instead of resent.
            if (MirrorImeProtocol.statusSemanticallyEquals(session.holder, nextStatus)) {
                android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("IME_DIAG status skip session=").append(session.hash).append(" user=").append(userId).append(" active=").append(nextStatus.active).append(" display=").append(nextStatus.displayId).toString());
                continue;
            }
            android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("IME_DIAG status send session=").append(session.hash).append(" currentUser=").append(userId).append(" sessionUser=").append(session.maxCount).append(" sessionDisplay=").append(session.maxSize).append(" active=").append(nextStatus.active).append(" statusDisplay=").append(nextStatus.displayId).toString());
            MirrorImeProtocol.StatusUpdate sentStatus = nextStatus;
            // Code 2 carries the session's route handshake, the current user id and then the
            // status, in that order.
            if (transactToSession(session, 2, data -> {
                // StatusCommandFactory, written here: the session's handshake, the user, the status.
                MirrorImeProtocol.writeRouteHandshake(data, new MirrorImeProtocol.RouteHandshake(session.name, session.startTime, session.lastActive, session.timeout, userId, session.maxSize, session.released, session.suspended, session.enabled));
                data.writeInt(userId);
                MirrorImeProtocol.writeStatus(data, sentStatus);
            })) {
                // The session is recorded as up to date only if the map still holds this same
                // object, because a new bridge intent or a failed transaction may have replaced or
                // removed it during the call.
                synchronized (lock) {
                    if (sessions.get(session.name) == session) {
                        session.holder = nextStatus;
                    }
                }
            }
        }
    }

    /**
     * Looks the session up and transacts while holding the lock, so the entry cannot be swapped
     * mid-send; a missing session or a dead binder drops the message silently.
     */
    public final void sendToSession(String sessionKey, int action, ParcelWritable parcelable) {
        synchronized (lock) {
            MirrorInputSession session = sessions.get(sessionKey);
            if (session == null) {
                return;
            }
            IBinder binder = session.binder;
            if (binder == null || !binder.isBinderAlive()) {
                return;
            }
            transactToSession(session, action, parcelable);
        }
    }

    /**
     * Null or empty keys return null without taking the lock.
     */
    public final IBinder getSessionBinder(String sessionKey) {
        if (sessionKey == null || sessionKey.isEmpty()) {
            return null;
        }
        synchronized (lock) {
            MirrorInputSession session = sessions.get(sessionKey);
            return session != null ? session.binder : null;
        }
    }

    /**
     * Returns how many sessions accepted the transaction without a RemoteException; it returns 0
     * after destroy or when there are no sessions. The share button treats 0 as nobody having
     * handled the request.
     */
    public final int broadcastToSessions(int action, ParcelWritable parcelable) {
        if (destroyed) {
            return 0;
        }
        ArrayList<MirrorInputSession> snapshot;
        synchronized (lock) {
            snapshot = new ArrayList<>(sessions.values());
        }
        int successful = 0;
        for (MirrorInputSession session : snapshot) {
            if (transactToSession(session, action, parcelable)) {
                successful++;
            }
        }
        return successful;
    }

    /**
     * Reads the binder under the lock, writes the payload and makes a synchronous transaction.
     * True means only that no RemoteException was thrown. On failure, the session is released and
     * removed only if the map still holds this same session with this same binder, so a newer
     * registration under the token survives; a route refresh then follows.
     */
    public final boolean transactToSession(MirrorInputSession session, int action, ParcelWritable parcelable) {
        if (session == null) {
            return false;
        }
        IBinder binder;
        synchronized (lock) {
            binder = session.binder;
        }
        if (binder == null || !binder.isBinderAlive()) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcelable.writeToParcel(data);
            binder.transact(action, data, reply, 0);
            return true;
        } catch (RemoteException exception) {
            android.util.Log.w("AndDriveMirrorIme", new StringBuilder().append("Failed to transact with mirror server code=").append(action).append(" session=").append(session.hash).append(": ").append(exception.getMessage()).toString());
            synchronized (lock) {
                MirrorInputSession current = sessions.get(session.name);
                if (current == session && current.binder == binder) {
                    releaseSession(current);
                    sessions.remove(session.name);
                    routeDirty = true;
                }
            }
            flushRoute();
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Recomputes which session should receive input for this user and display. Without an editor,
     * the target is cleared. Otherwise the newest ready session is chosen, and activeTarget and
     * routeDirty change only when the token differs from the current one.
     */
    public final void updateActiveRoute(int userId, int displayId, boolean hasEditor) {
        String target = null;
        if (!hasEditor) {
            if (activeTarget != null) {
                activeTarget = null;
                routeDirty = true;
            }
            return;
        }
        int safeUserId = Math.max(0, userId);
        int safeDisplayId = Math.max(0, displayId);
        MirrorInputSession active = findActiveSession(safeUserId, safeDisplayId);
        if (active != null) {
            target = active.name;
        }
        // Returns when nothing changes: both values are null, or activeTarget already equals the
        // new token. A non-null target changing to null falls through and clears it.
        if ((activeTarget != null || target == null) && (activeTarget == null || activeTarget.equals(target))) {
            return;
        }
        android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("IME_ROUTE active target session=").append(active != null ? active.hash : "nil").append(" user=").append(safeUserId).append(" display=").append(safeDisplayId).append(" epoch=").append(active != null ? active.startTime : 0L).append(" generation=").append(active != null ? active.lastActive : 0L).append(" seq=").append(active != null ? active.timeout : 0L).toString());
        activeTarget = target;
        routeDirty = true;
    }

    /**
     * Recomputes the handle, catcher and view height. The handle shows only when an editable field
     * is focused, no drag is in progress and the routed session, or else the newest ready one,
     * does not have enabled false. The catcher is visible only during an active drag.
     */
    public final void refreshDragView() {
        if (dragHandle == null || statusText == null || statusIcon == null || shareButton == null) {
            return;
        }
        statusText.setText(getString(2131689598));
        boolean disabled = false;
        boolean hasDraggingSession = false;
        synchronized (lock) {
            MirrorInputSession active = null;
            // The current activeTarget is kept if it is still ready for this user and display;
            // otherwise the newest ready session stands in.
            if (activeTarget != null) {
                MirrorInputSession session = sessions.get(activeTarget);
                if (isSessionReady(session, currentUserId(), resolveCurrentDisplay().position)) {
                    active = session;
                }
            }
            if (active == null) {
                active = findActiveSession(currentUserId(), resolveCurrentDisplay().position);
            }
            if (active != null) {
                disabled = !active.enabled;
            }
        }
        // A catcher in DROP_PENDING or AWAITING_MAC_DROP no longer counts as dragging, so the
        // handle can come back while the drop completes.
        if (dragCatcher != null && dragCatcher.phase != DragState.DROP_PENDING && dragCatcher.phase != DragState.AWAITING_MAC_DROP) {
            hasDraggingSession = true;
        }
        boolean show = true;
        if (disabled || hasDraggingSession || !hasEditableField) {
            show = false;
        }
        dragHandle.setVisibility(show ? View.VISIBLE : View.GONE);
        if (dragCatcherView != null) {
            android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) dragCatcherView.getLayoutParams();
            // Keeps the catcher's bottom margin at half the window height, and updates the layout
            // params only when that value changes, to avoid needless relayouts.
            int bottomHalf = getSystemService(android.view.WindowManager.class).getCurrentWindowMetrics().getBounds().height() / 2;
            if (params.bottomMargin != bottomHalf) {
                params.bottomMargin = bottomHalf;
                dragCatcherView.setLayoutParams(params);
            }
            dragCatcherView.setVisibility(hasDraggingSession ? View.VISIBLE : View.GONE);
        }
        if (inputView != null) {
            // While the handle shows, the input view is made as tall as the window; otherwise its
            // minimum height drops to 0.
            inputView.setMinimumHeight(show ? getSystemService(android.view.WindowManager.class).getCurrentWindowMetrics().getBounds().height() : 0);
            inputView.requestLayout();
        }
    }

    /**
     * Chooses the ready session with the greatest startTime, breaking ties by lastActive; for
     * example, (5, 2) loses to (5, 7). A full tie keeps whichever came first in HashMap order, and
     * the result is null when no session is ready.
     */
    public final MirrorInputSession findActiveSession(int userId, int displayId) {
        int safeUserId = Math.max(0, userId);
        int safeDisplayId = Math.max(0, displayId);
        MirrorInputSession session = null;
        for (MirrorInputSession candidate : sessions.values()) {
            if (!isSessionReady(candidate, safeUserId, safeDisplayId)) {
                continue;
            }
            if (session == null || candidate.startTime > session.startTime || (candidate.startTime == session.startTime && candidate.lastActive > session.lastActive)) {
                session = candidate;
            }
        }
        return session;
    }

    /**
     * Builds a diagnostic list such as
     * "[h{display=0,user=0,alive=true,text=true,clipboard=false}]". In it, alive pings the binder,
     * text prints released and clipboard prints suspended.
     */
    public final String describeSessions() {
        if (sessions.isEmpty()) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        builder.append('[');
        for (MirrorInputSession session : sessions.values()) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(session.hash);
            builder.append("{display=");
            builder.append(session.maxSize);
            builder.append(",user=");
            builder.append(session.maxCount);
            builder.append(",alive=");
            IBinder binder = session.binder;
            builder.append(binder != null && binder.isBinderAlive() && session.binder.pingBinder());
            builder.append(",text=");
            builder.append(session.released);
            builder.append(",clipboard=");
            builder.append(session.suspended);
            builder.append("}");
            first = false;
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Returns the first failing check, in a fixed order, as a short reason, or null when the drag
     * route is usable. The gesture's width is compared with user ids and its height with display
     * ids; activeTarget must be null or equal to the gesture key.
     */
    public final String diagnoseRoute(GestureState state) {
        synchronized (lock) {
            MirrorInputSession session = sessions.get(state.key);
            if (session == null) {
                return "noRecord";
            }
            if (!session.ready) {
                return "notAcked";
            }
            IBinder binder = session.binder;
            if (binder == null) {
                return "serverBinderNull";
            }
            if (!binder.isBinderAlive()) {
                return "serverBinderDead";
            }
            if (session.maxCount != state.width) {
                return "recordUserMismatch";
            }
            if (session.maxSize != state.height) {
                return "recordDisplayMismatch";
            }
            if (!state.key.equals(activeTarget) && activeTarget != null) {
                return "inputTargetMismatch";
            }
            if (resolveCurrentDisplay().position != state.height) {
                return "resolvedDisplayMismatch";
            }
            if (currentUserId() != state.width) {
                return "resolvedUserMismatch";
            }
            return null;
        }
    }

    /**
     * Unlinks the death watcher so the old binder's death no longer reports, then clears binder,
     * callback, ready and holder; a cleared holder forces the next dispatchStatus to resend. The
     * session stays in the map, so callers remove it when needed, and every caller here holds the
     * lock.
     */
    public final void releaseSession(MirrorInputSession session) {
        if (session == null) {
            return;
        }
        IBinder binder = session.binder;
        BinderDeathWatcher watcher = session.callback;
        if (binder != null && watcher != null) {
            try {
                binder.unlinkToDeath(watcher, 0);
            } catch (Throwable ignored) {
            }
        }
        session.binder = null;
        session.callback = null;
        session.ready = false;
        session.holder = null;
        if (session.name.equals(activeTarget)) {
            activeTarget = null;
        }
    }

    public final boolean commitImageContent(Uri uri, String label) {
        InputConnection connection = getCurrentInputConnection();
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        if (connection == null || editorInfo == null || uri == null) {
            return false;
        }
        String mimeType = getContentResolver().getType(uri);
        String description = label != null ? label : getString(2131689597);
        android.content.ClipDescription desc = new android.content.ClipDescription(description, new String[]{mimeType != null ? mimeType : "*/*"});
        InputContentInfo info = new InputContentInfo(uri, desc, null);
        try {
            info.requestPermission();
        } catch (Throwable ignored) {
        }
        return connection.commitContent(info, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null);
    }

    public final String getShareHint(Uri uri) {
        String type = uri != null ? getContentResolver().getType(uri) : null;
        if (type != null && type.startsWith("image/")) {
            return getString(2131689594);
        }
        return getString(2131689597);
    }

    /**
     * Identifies the focused field as package plus field id, for example "pkg#42"; it returns null
     * when no editable field is focused. The deferred clipboard uses it to check that the same
     * field still has focus.
     */
    public final String currentFieldKey() {
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        if (!hasEditableField || editorInfo == null) {
            return null;
        }
        return editorInfo.packageName + "#" + editorInfo.fieldId;
    }

    /**
     * Rounds and never returns less than 1; for example, 20 dp at density 2.75 gives 55 px.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(dp * density));
    }

    /**
     * Ends the current drag with a reason code. If the catcher never reached touchBounds, a full
     * diagnostic line is logged first. dragCatcher is cleared before the view refresh, so the
     * handle and catcher update as if no drag were running. The IME hides itself when no editable
     * field is focused.
     */
    public final void cancelDrag(int reason) {
        GestureState state = dragCatcher;
        if (state == null) {
            return;
        }
        if (state.touchBounds == null) {
            android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("dragCatcher failed before ready status=").append(reason).append(" ageMs=").append(SystemClock.uptimeMillis() - state.startedAt).append(" lastBlock=").append(state.detail).append(" route=").append(diagnoseRoute(state)).append(" viewNull=").append(dragCatcherView == null).append(" visible=").append(dragCatcherView != null && dragCatcherView.getVisibility() == View.VISIBLE).append(" w=").append(dragCatcherView != null ? dragCatcherView.getWidth() : -1).append(" h=").append(dragCatcherView != null ? dragCatcherView.getHeight() : -1).toString());
        }
        dragCatcher = null;
        // ThumbnailTask's parcel kind, written here: the drag route, the catcher token, the status.
        sendToSession(state.key, 18, out -> {
            // Code 18 parcel layout: key, display (height), user (width), deadline, label, then
            // the reason; reordering these writes changes what any reader of code 18 receives.
            out.writeString(state.key);
            out.writeInt(state.height);
            out.writeInt(state.width);
            out.writeLong(state.deadline);
            out.writeString(state.pendingLabel);
            out.writeInt(reason);
        });
        refreshDragView();
        requestInsetsRefresh();
        if (!hasEditableField) {
            requestHideSelf(0);
        }
    }

    /**
     * A text clipboard payload held while the user is locked; deferredTarget stores the field key
     * at that moment and deferredDeadline an elapsedRealtime limit.
     */
    public MirrorImeProtocol.ClipboardPayload deferredClipboard;
    public String deferredTarget;
    public long deferredDeadline;
    /**
     * Registered only while a deferral is pending, and unregistered by flushDeferredClipboard or
     * onDestroy.
     */
    public ActionReceiver unlockReceiver;

    /**
     * Clears all deferred state and unregisters the unlock receiver before delivering, so a fresh
     * deferral can start cleanly. Past the deadline, the payload is dropped. Called with nothing
     * deferred, the deadline is 0, so it logs the expiry and returns. The payload is delivered as
     * the active target only if the same field is still focused.
     */
    public final void flushDeferredClipboard() {
        MirrorImeProtocol.ClipboardPayload pending = deferredClipboard;
        String target = deferredTarget;
        boolean expired = SystemClock.elapsedRealtime() > deferredDeadline;
        deferredClipboard = null;
        deferredTarget = null;
        deferredDeadline = 0;
        if (unlockReceiver != null) {
            unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
        }
        if (expired) {
            android.util.Log.w("AndDriveMirrorIme", "IME_DIAG deferred clipboard expired before unlock, dropped");
            return;
        }
        deliverClipboard(pending, null, target != null && target.equals(currentFieldKey()));
    }

    // 接收 bridge binder
    public final void handleBridgeIntent(Intent intent) {
        if (destroyed || intent == null) {
            return;
        }
        try {
            // Sets the class loader so the bridge parcelable can be unmarshalled from the extras;
            // if this fails, the lookup below may simply return null.
            intent.setExtrasClassLoader(MirrorImeBridgeBinderParcel.class.getClassLoader());
        } catch (Throwable ignored) {
        }
        MirrorImeBridgeBinderParcel parcel = intent.getParcelableExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_BRIDGE");
        if (parcel == null || parcel.binder == null) {
            return;
        }
        String token = intent.getStringExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_SESSION_TOKEN");
        int expectedUserId = intent.getIntExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_USER_ID", 0);
        int displayId = intent.getIntExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_DISPLAY_ID", 0);

        // A missing protocol extra defaults to 8, and anything below 8 is rejected before any
        // session state is touched.
        int epoch = intent.getIntExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_PROTOCOL_VERSION", 8);
        if (epoch < 8) {
            android.util.Log.w("AndDriveMirrorIme", new StringBuilder().append("IME_DIAG bridge intent ignored unsupported protocol=").append(epoch).append(" required=") .append(8).toString());
            return;
        }
        long startTime = intent.getLongExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_SERVER_EPOCH", 0L);
        long lastActive = intent.getLongExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_GENERATION", 0L);
        long timeout = intent.getLongExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_REGISTER_SEQ", 0L);
        // A blank token is ignored; the token is trimmed for logging and the registration parcel,
        // but the map key uses it untrimmed.
        if (token == null || token.trim().isEmpty()) {
            return;
        }
        String trimmedToken = token.trim();
        // The token goes through MirrorSessionIdentity.sanitizeSessionToken before logging, and only
        // that result is written.
        android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("IME_DIAG bridge intent token=").append(MirrorSessionIdentity.sanitizeSessionToken(trimmedToken.isEmpty() ? Long.toHexString(System.currentTimeMillis()) : trimmedToken)).append(" display=").append(displayId).append(" targetUser=").append(expectedUserId).append(" currentUser=").append(currentUserId()).append(" protocol=").append(epoch).toString());
        // Only bridges addressed to this process's user are accepted, so every stored session's
        // user id equals the user at registration time.
        if (expectedUserId != currentUserId()) {
            android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("IME_DIAG bridge intent ignored for other user targetUser=").append(expectedUserId).append(" currentUser=").append(currentUserId()).toString());
            return;
        }
        // Each capability flag defaults to true when the extra is absent.
        boolean released = intent.getBooleanExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_CAN_OWN_TEXT_INPUT", true);
        boolean suspended = intent.getBooleanExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_CAN_USE_CLIPBOARD_BRIDGE", true);
        boolean enabled = intent.getBooleanExtra("com.mirotra.andfiles.helper.extra.MIRROR_IME_SWITCHING_SUPPORTED", true);
        IBinder bridgeBinder = parcel.binder;
        if (destroyed || bridgeBinder == null || token.trim().isEmpty()) {
            return;
        }
        MirrorInputSession session;
        // A token reporting a different display gets a fresh session object after the old one is
        // released; the same display reuses the existing entry.
        synchronized (lock) {
            session = sessions.get(token);
            if (session == null) {
                session = new MirrorInputSession(this, token, expectedUserId, displayId, epoch);
                sessions.put(token, session);
            } else {
                if (session.maxSize != Math.max(0, displayId)) {
                    releaseSession(session);
                    session = new MirrorInputSession(this, token, expectedUserId, displayId, epoch);
                    sessions.put(token, session);
                }
            }
            // An exact repeat of the binder and all metadata is logged and ignored, so duplicate
            // intents do not re-register or reset readiness.
            if (session.binder == bridgeBinder && session.maxCount == expectedUserId && session.flags == epoch && session.startTime == Math.max(0L, startTime) && session.lastActive == Math.max(0L, lastActive) && session.timeout == Math.max(0L, timeout) && session.released == released && session.suspended == suspended && session.enabled == enabled) {
                android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("IME_DIAG bridge binder duplicate session=").append(session.hash).toString());
                return;
            }
            // Any other change releases the old link, overwrites the metadata with the three
            // counters clamped at 0, and resets ready, so isSessionReady rejects the session until
            // ready is set again.
            releaseSession(session);
            session.maxCount = expectedUserId;
            session.maxSize = displayId;
            session.flags = epoch;
            session.startTime = Math.max(0L, startTime);
            session.lastActive = Math.max(0L, lastActive);
            session.timeout = Math.max(0L, timeout);
            session.released = released;
            session.suspended = suspended;
            session.enabled = enabled;
            session.binder = bridgeBinder;
            session.ready = false;
            // If linkToDeath throws, the binder is already dead; the entry stays in the map with
            // no binder and no registration is sent.
            session.callback = new BinderDeathWatcher(this, token, bridgeBinder);
            try {
                bridgeBinder.linkToDeath(session.callback, 0);
            } catch (RemoteException exception) {
                android.util.Log.w("AndDriveMirrorIme", new StringBuilder().append("Failed to link bridge death: ").append(exception.getMessage()).toString());
                session.binder = null;
                session.callback = null;
                return;
            }
            // Clearing holder forces the next status to be sent in full; routeDirty marks the
            // route for recomputation.
            session.holder = null;
            routeDirty = true;
        }
        android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("Received mirror IME bridge binder for session=").append(session.hash).append(" display=").append(session.maxSize).append(" user=").append(session.maxCount).append(" epoch=").append(session.startTime).append(" generation=").append(session.lastActive).append(" seq=").append(session.timeout).append(" process=").append(android.os.Process.myPid()).toString());
        // Registration layout: trimmed token, the three clamped counters, clamped user, clamped
        // display, the three flags as 0/1 ints, the raw user id again, then the session's command
        // binder. Code 1 is one-way with a null reply, so it does not block; a route refresh is
        // scheduled right after.
        Parcel registration = Parcel.obtain();
        try {
            int currentUserId = currentUserId();
            long sessionStartTime = session.startTime;
            long sessionLastActive = session.lastActive;
            long sessionTimeout = session.timeout;
            int sessionDisplay = session.maxSize;
            boolean sessionReleased = session.released;
            boolean sessionSuspended = session.suspended;
            boolean sessionEnabled = session.enabled;
            String sessionToken = session.name.trim();
            long safeStartTime = Math.max(0L, sessionStartTime);
            long safeLastActive = Math.max(0L, sessionLastActive);
            long safeTimeout = Math.max(0L, sessionTimeout);
            int safeUserId = Math.max(0, currentUserId);
            int safeDisplayId = Math.max(0, sessionDisplay);
            registration.writeString(sessionToken);
            registration.writeLong(safeStartTime);
            registration.writeLong(safeLastActive);
            registration.writeLong(safeTimeout);
            registration.writeInt(safeUserId);
            registration.writeInt(safeDisplayId);
            registration.writeInt(sessionReleased ? 1 : 0);
            registration.writeInt(sessionSuspended ? 1 : 0);
            registration.writeInt(sessionEnabled ? 1 : 0);
            registration.writeInt(currentUserId);
            registration.writeStrongBinder(session.buffer);
            bridgeBinder.transact(1, registration, null, IBinder.FLAG_ONEWAY);
            android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("IME_HANDSHAKE register sent session=").append(session.hash).append(" user=").append(currentUserId).append(" display=").append(session.maxSize).append(" seq=").append(session.timeout).toString());
            scheduleRoute(0);
        } catch (RemoteException exception) {
            android.util.Log.w("AndDriveMirrorIme", new StringBuilder().append("Failed to register IME command binder: ").append(exception.getMessage()).toString());
        } finally {
            registration.recycle();
        }
    }

    // 处理发送到本 IME 的剪贴板消息
    public final void deliverClipboard(MirrorImeProtocol.ClipboardPayload payload, String sessionToken, boolean activeTarget) {
        if (payload == null) {
            return;
        }
        // Kind 2 with a token writes the stored image to the clipboard; any other non-zero kind
        // writes the payload itself; kind 0 writes nothing but still continues to the paste stage.
        byte kind;
        try {
            kind = payload.kind;
            if (kind == 2 && sessionToken != null && !sessionToken.isEmpty()) {
                MirrorClipboardBridge.writePrimaryClipFromStoredImage(this, this, sessionToken);
            } else if (kind != 0) {
                MirrorClipboardBridge.writePrimaryClip(this, this, payload);
            }
        } catch (java.io.IOException exception) {
            // 用户尚未解锁时写入失败，延后到解锁后再处理
            if (activeTarget && payload.kind == 1 && !isUserUnlocked()) {
                deferredClipboard = payload;
                deferredTarget = currentFieldKey();
                deferredDeadline = SystemClock.elapsedRealtime() + 120000L; // 2分钟
                if (unlockReceiver == null) {
                    // Registered once and not exported; it stays registered until
                    // flushDeferredClipboard or onDestroy removes it.
                    unlockReceiver = new ActionReceiver(this, 2);
                    android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_USER_UNLOCKED);
                    registerReceiver(unlockReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
                }
                android.util.Log.w("AndDriveMirrorIme", new StringBuilder().append("IME_DIAG clipboard deferred until unlock: ").append(exception.getMessage()).toString());
                // The unlock could happen between the failed write and the registration, and then
                // its broadcast would be missed, so the state is checked again here.
                if (isUserUnlocked()) {
                    flushDeferredClipboard(); // race
                }
                return;
            }
            if (payload.kind == 2) {
                android.widget.Toast.makeText(this, getString(2131689601), android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // For a session that is not the active target, the clipboard write is the whole effect.
        if (!activeTarget) {
            return;
        }
        // For images: the stored image for the token is tried first, then any image on the primary
        // clip. If the image cannot be committed, a share activity is opened; if no image exists
        // or the share fails, a toast is shown.
        if (kind == 2) {
            android.net.Uri imageUri = null;
            if (sessionToken != null && !sessionToken.isEmpty()) {
                try {
                    imageUri = MirrorImeClipboardStore.clipboardImageUri(this, MirrorImeClipboardStore.resolveStoredClipboardImage(sessionToken));
                } catch (java.io.IOException ignored) {
                }
            }
            if (imageUri == null) {
                imageUri = MirrorClipboardBridge.primaryClipImageUri(this);
            }
            if (imageUri == null || !commitImageContent(imageUri, getShareHint(imageUri))) {
                if (imageUri != null) {
                    java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
                    uris.add(imageUri);
                    if (!uris.isEmpty()) {
                        try {
                            startActivity(ShareActivity.createIntent(this, uris));
                            return;
                        } catch (Throwable ignored) {
                        }
                    }
                    android.widget.Toast.makeText(this, getString(2131689601), android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    android.widget.Toast.makeText(this, getString(2131689601), android.widget.Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        // Non-image kinds, including kind 0, go through the same image-or-paste path as a manual
        // paste.
        shareOrPaste();
    }

    @Override
    public final View onCreateInputView() {
        // Stops any running animation on the previous handle before the views are replaced.
        if (dragHandle != null) {
            dragHandle.animate().cancel();
        }
        keyboardShown = false;
        inputViewPending = false;
        sessionVisible = false;
        // Inflates with a themed context, so the layout uses that theme rather than the service's
        // own.
        android.content.Context themedContext = new ContextThemeWrapper(this, 2131755256);
        android.view.LayoutInflater inflater = LayoutInflater.from(this);
        inputView = inflater.cloneInContext(themedContext).inflate(2131492914, null);
        dragHandle = inputView.findViewById(R.id.mirror_ime_drag_handle);
        dragCatcherView = inputView.findViewById(R.id.mirror_ime_drag_catcher);
        statusText = inputView.findViewById(R.id.mirror_ime_title);
        statusIcon = inputView.findViewById(R.id.mirror_ime_status_icon);
        shareButton = inputView.findViewById(R.id.mirror_ime_share_button);
        if (shareButton != null) {
            // ClickDispatcher(this, 4), inlined: pairing/ui/ClickDispatcher is not in this build.
            shareButton.setOnClickListener(view -> {
                // Asks every session to act, with code 12. When no session accepts, it tries
                // switching to the next input method, any IME rather than only this one's
                // subtypes, and resets keyboardShown if that fails too.
                int broadcasted = broadcastToSessions(12, new app.mirror.ImeReconciler(currentUserId(), 4));
                keyboardShown = true;
                if (broadcasted <= 0) {
                    try {
                        if (switchToNextInputMethod(false)) {
                            return;
                        }
                    } catch (Throwable t) {
                        Log.w("AndDriveMirrorIme", "Failed to switch to next input method directly: " + t.getMessage());
                    }
                    keyboardShown = false;
                }
            });
        }

        if (dragHandle != null) {
            // The touch slop is recorded before the touch listener exists, so drag-distance checks
            // start with the right threshold.
            touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
            dragHandle.setOnTouchListener(new DragTouchListener(this));
            dragHandle.addOnLayoutChangeListener(new MirrorLayoutListener(this, 0));
        }

        if (dragCatcherView != null) {
            // Nearly transparent, but still laid out and able to receive drag events.
            dragCatcherView.setAlpha(0.1f);
            dragCatcherView.setOnDragListener(new DragEventListener(this));
            dragCatcherView.addOnLayoutChangeListener(new MirrorLayoutListener(this, 1));
        }

        inputView.setOnApplyWindowInsetsListener(new InsetsListener(this));
        inputView.addOnLayoutChangeListener(new MirrorLayoutListener(this, 2));
        // refreshDragView runs before the view is returned, so visibility and minimum height are
        // right on first layout.
        inputView.requestApplyInsets();
        refreshDragView();
        return inputView;
    }

    /**
     * The view is requested even when a hardware keyboard is attached, so the handle stays
     * reachable.
     */
    @Override
    public final boolean onEvaluateInputViewShown() {
        return true;
    }

    /**
     * Never fullscreen, so the app's field stays visible behind the handle.
     */
    @Override
    public final boolean onEvaluateFullscreenMode() {
        return false;
    }

    /**
     * Observes the default-IME setting once per instance. The service publishes itself to the
     * bridge receiver, prunes dead bridges and copies the pending intents under the receiver's
     * lock, then replays them outside that lock, so bridges that arrived before the service
     * existed are still registered.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        destroyed = false;
        if (defaultImeObserver == null) {
            defaultImeObserver = new DefaultImeObserver(this, this.mainHandler);
            // 监听默认输入法变化
            getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false, defaultImeObserver);
        }
        ArrayList<Intent> snapshot;
        synchronized (MirrorImeBridgeReceiver.lock) {
            MirrorImeBridgeReceiver.service = this;
            MirrorImeBridgeReceiver.removeDeadBridges();
            snapshot = new ArrayList<>(MirrorImeBridgeReceiver.pendingIntents.values());
        }
        for (android.content.Intent intent : snapshot) {
            handleBridgeIntent(intent);
        }
        android.util.Log.e("AndDriveMirrorImeRecovery", new StringBuilder().append("BRIDGE_RECEIVER_READY user=").append(Math.max(0, currentUserId())).append(" process=").append(android.os.Process.myPid()).toString());
    }

    /**
     * Sets destroyed first, so posting and route scheduling stop, then drops all queued handler
     * work, the deferred clipboard and its receiver. The receiver link is withdrawn only if it
     * still points to this instance. All sessions are released and cleared, then the drag is ended
     * and the dispatcher shut down, both with reason 16.
     */
    @Override
    public final void onDestroy() {
        destroyed = true;
        routeScheduled = false;
        mainHandler.removeCallbacksAndMessages(null);
        if (defaultImeObserver != null) {
            getContentResolver().unregisterContentObserver(defaultImeObserver);
            defaultImeObserver = null;
        }
        deferredClipboard = null;
        deferredTarget = null;
        deferredDeadline = 0;
        if (unlockReceiver != null) {
            unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
        }
        synchronized (MirrorImeBridgeReceiver.lock) {
            if (MirrorImeBridgeReceiver.service == this) {
                MirrorImeBridgeReceiver.service = null;
            }
        }
        synchronized (lock) {
            for (MirrorInputSession session : sessions.values()) {
                releaseSession(session);
            }
            sessions.clear();
            activeTarget = null;
            routeDirty = true;
            lastStatus = null;
        }
        cancelDrag(16);
        sessionDispatcher.shutdown(16);
        android.util.Log.w("AndDriveMirrorIme", new StringBuilder().append("IME_DIAG service destroyed user=").append(Math.max(0, currentUserId())).append(" process=").append(android.os.Process.myPid()).toString());
        super.onDestroy();
    }

    @Override
    public final void onBindInput() {
        super.onBindInput();
        // The value logged is the binding process id, or -1 with no binding.
        int pid = getCurrentInputBinding() != null ? getCurrentInputBinding().getPid() : -1;
        android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("onBindInput package=").append(pid).toString());
    }

    /**
     * Showing the window can change the catcher's size and position, so insets are refreshed and
     * readiness is rechecked.
     */
    @Override
    public final void onWindowShown() {
        super.onWindowShown();
        requestInsetsRefresh();
        updateDragCatcher();
    }

    /**
     * A drag already waiting on its drop is dropped locally without a message; any other drag is
     * cancelled with reason 16, which sends code 18 to its session.
     */
    @Override
    public final void onWindowHidden() {
        super.onWindowHidden();
        if (dragCatcher != null) {
            DragState phase = dragCatcher.phase;
            if (phase == DragState.DROP_PENDING || phase == DragState.AWAITING_MAC_DROP) {
                dragCatcher = null;
                refreshDragView();
                requestInsetsRefresh();
                if (!hasEditableField) {
                    requestHideSelf(0);
                }
            } else {
                cancelDrag(16);
            }
        }
    }

    /**
     * Start and finish of the input view both refresh the route, since visibility feeds into which
     * status is sent.
     */
    @Override
    public final void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        inputViewStarted = true;
        refreshDragView();
        requestInsetsRefresh();
        flushRoute();
    }

    @Override
    public final void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        inputViewStarted = false;
        flushRoute();
    }

    /**
     * A field counts as editable when its input class is non-zero, so TYPE_NULL views do not show
     * the handle; cursor updates are requested immediately to fill cursorRect.
     */
    @Override
    public final void onStartInput(EditorInfo info, boolean restarting) {
        super.onStartInput(info, restarting);
        inputStarted = true;
        hasEditableField = info != null && (info.inputType & EditorInfo.TYPE_MASK_CLASS) != 0;
        android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("Started input package=").append(info != null ? info.packageName : null).append(" fieldId=").append(info != null ? info.fieldId : 0).append(" display=").append(resolveCurrentDisplay().position).append(" user=").append(Math.max(0, currentUserId())).append(" restarting=").append(restarting).toString());
        InputConnection connection = getCurrentInputConnection();
        if (connection != null) {
            connection.requestCursorUpdates(DEFAULT_MODE);
        }
        flushRoute();
    }

    /**
     * Ends the drag the same way onWindowHidden does, then clears all per-field state before the
     * route refresh, so the refresh sees no editor.
     */
    @Override
    public final void onFinishInput() {
        super.onFinishInput();
        if (dragCatcher != null) {
            DragState phase = dragCatcher.phase;
            if (phase == DragState.DROP_PENDING || phase == DragState.AWAITING_MAC_DROP) {
                dragCatcher = null;
                refreshDragView();
                requestInsetsRefresh();
                if (!hasEditableField) {
                    requestHideSelf(0);
                }
            } else {
                cancelDrag(16);
            }
        }
        inputStarted = false;
        hasEditableField = false;
        inputViewStarted = false;
        cursorRect = null;
        flushRoute();
    }

    /**
     * Maps the insertion marker's top and bottom points through the matrix into screen
     * coordinates; any NaN component means the marker is unknown and the rectangle becomes null. A
     * zero-height marker gets 20 dp. The width is 18% of the height, at least 2, so top 100 and
     * bottom 150 give width 9 and Rect(x, 100, x+9, 150). Only a real change triggers a route
     * refresh.
     */
    @Override
    public final void onUpdateCursorAnchorInfo(android.view.inputmethod.CursorAnchorInfo info) {
        super.onUpdateCursorAnchorInfo(info);
        android.graphics.Rect next = null;
        if (info != null) {
            float x = info.getInsertionMarkerHorizontal();
            float top = info.getInsertionMarkerTop();
            float bottom = info.getInsertionMarkerBottom();
            if (!Float.isNaN(x) && !Float.isNaN(top) && !Float.isNaN(bottom)) {
                float[] points = new float[]{x, top, x, bottom};
                android.graphics.Matrix matrix = info.getMatrix();
                if (matrix != null) {
                    matrix.mapPoints(points);
                }
                int left = Math.round(points[0]);
                int rawTop = Math.round(Math.min(points[1], points[3]));
                int rawBottom = Math.round(Math.max(points[1], points[3]));
                if (rawBottom <= rawTop) {
                    rawBottom = rawTop + dpToPx(20);
                }
                int width = Math.max(2, Math.round((rawBottom - rawTop) * 0.18f));
                next = new android.graphics.Rect(left, rawTop, left + width, rawBottom);
            }
        }
        android.graphics.Rect current = cursorRect;
        boolean same = current == next || (current != null && next != null && current.equals(next));
        if (same) {
            return;
        }
        cursorRect = next;
        flushRoute();
    }

    @Override
    public final void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        // Re-requesting on every selection change keeps immediate anchor updates flowing even if
        // the app drops monitoring.
        InputConnection connection = getCurrentInputConnection();
        if (connection != null) {
            connection.requestCursorUpdates(DEFAULT_MODE);
        }
    }

    @Override
    public final void onUpdateExtractingVisibility(EditorInfo info) {
        // Forces IME_FLAG_NO_EXTRACT_UI before the base decision, so no extract editor appears.
        info.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        super.onUpdateExtractingVisibility(info);
    }

    /**
     * Sets the content and visible insets to the full height, so the app is neither resized nor
     * panned. Touch is limited to the visible handle and catcher rectangles; with neither visible,
     * the region stays empty and every touch passes through to the app. The height comes from the
     * decor view, or else the input view, or else its measured height.
     */
    @Override
    public final void onComputeInsets(android.inputmethodservice.InputMethodService.Insets insets) {
        super.onComputeInsets(insets);
        if (inputView == null) {
            return;
        }
        int height = inputView.getHeight();
        if (getWindow() != null && getWindow().getWindow() != null) {
            View decor = getWindow().getWindow().getDecorView();
            if (decor.getHeight() > 0) {
                height = decor.getHeight();
            }
        }
        if (height <= 0) {
            height = inputView.getMeasuredHeight();
        }
        insets.contentTopInsets = height;
        insets.visibleTopInsets = height;
        insets.touchableInsets = android.inputmethodservice.InputMethodService.Insets.TOUCHABLE_INSETS_REGION;
        insets.touchableRegion.setEmpty();
        boolean touch = false;

        if (dragHandle != null && dragHandle.getVisibility() == View.VISIBLE && dragHandle.getWidth() > 0 && dragHandle.getHeight() > 0) {
            int[] location = new int[2];
            dragHandle.getLocationInWindow(location);
            insets.touchableRegion.set(location[0], location[1], location[0] + dragHandle.getWidth(), location[1] + dragHandle.getHeight());
            touch = true;
        }
        if (dragCatcherView != null && dragCatcherView.getVisibility() == View.VISIBLE && dragCatcherView.getWidth() > 0 && dragCatcherView.getHeight() > 0) {
            int[] location = new int[2];
            dragCatcherView.getLocationInWindow(location);
            android.graphics.Rect catcherRect = new android.graphics.Rect(location[0], location[1],
                    location[0] + dragCatcherView.getWidth(), location[1] + dragCatcherView.getHeight());
            if (touch) {
                insets.touchableRegion.union(catcherRect);
            } else {
                insets.touchableRegion.set(catcherRect);
            }
        }
    }

    /**
     * Returns the negative X shift that brings the handle to its parent's left edge with a 16 dp
     * margin on each side, or 0 when it does not fit. Example: parent 1080, handle 200, density 3
     * gives 1080-200-96 = 784, so the result is -784.
     */
    public final float computeHideOffsetX() {
        View parent = dragHandle.getParent() instanceof View ? (View) dragHandle.getParent() : null;
        int width = parent != null ? parent.getWidth() : 0;
        float overflow = width - dragHandle.getWidth() - dpToPx(16) * 2f;
        return overflow > 0 ? -overflow : 0;
    }

    /**
     * Returns the upward shift that leaves 12 dp below the system-bar inset; for example, top 900,
     * inset 80 and density 3 give -784. When there is no room, it returns 0.
     */
    public final float computeHideOffsetY() {
        int top = dragHandle.getTop();
        android.view.WindowInsets insets = lastInsets;
        int barHeight = insets != null ? insets.getInsets(android.view.WindowInsets.Type.systemBars()).top : 0;
        float overflow = top - barHeight - dpToPx(12);
        return overflow > 0 ? -overflow : 0;
    }

    /**
     * Compares the flattened component name in the default-input-method setting with this
     * service's name.
     */
    public final boolean isDefaultIme() {
        return "com.mirotra.andfiles.helper/.MirrorInputMethodService".equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
    }

    /**
     * Reports the catcher's position to the session once the drag route is usable. Each failed
     * check records its reason and stops. The catcher must be exactly 3 dp square and lie inside
     * the middle 80% of the window; for example, a 1080x2400 window gives margins of 108 and 240.
     * The rectangle is sent with code 15 only when it changes.
     */
    public final void updateDragCatcher() {
        GestureState state = dragCatcher;
        if (state == null) {
            return;
        }
        if (destroyed) {
            logDragBlocked(state, "destroyed");
            return;
        }
        if (dragCatcherView == null) {
            logDragBlocked(state, "viewNull");
            return;
        }
        if (dragCatcherView.getVisibility() != View.VISIBLE) {
            logDragBlocked(state, "viewNotVisible");
            return;
        }
        String route = diagnoseRoute(state);
        if (route != null) {
            logDragBlocked(state, "route:" + route);
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        int sizePx = Math.round(3 * density);

        if (dragCatcherView.getWidth() != sizePx || dragCatcherView.getHeight() != sizePx) {
            logDragBlocked(state, "sizePx=" + dragCatcherView.getWidth() + "x" + dragCatcherView.getHeight() + " want=" + sizePx);
            return;
        }
        int[] location = new int[2];
        dragCatcherView.getLocationOnScreen(location);
        // The rectangle is in dp: screen pixels divided by density, plus 3. For example, (540,
        // 1200) at density 3 gives (180, 400, 183, 403).
        android.graphics.Rect rect = new android.graphics.Rect(Math.round(location[0] / density), Math.round(location[1] / density), Math.round(location[0] / density) + 3, Math.round(location[1] / density) + 3);
        int left = location[0];
        int top = location[1];
        int width = dragCatcherView.getWidth();
        int height = dragCatcherView.getHeight();
        android.graphics.Rect bounds = getSystemService(android.view.WindowManager.class).getCurrentWindowMetrics().getBounds();
        int marginX = bounds.width() / 10;
        int marginY = bounds.height() / 10;
        int right = left + width;
        int bottom = top + height;
        boolean offScreen = left < marginX || top < marginY || right > bounds.width() - marginX || bottom > bounds.height() - marginY;
        if (offScreen) {
            logDragBlocked(state, "rectUnsafe rect=" + rect);
            return;
        }
        state.detail = null;
        if (rect.equals(state.touchBounds)) {
            return;
        }
        state.touchBounds = rect;
        // The label is generated once per gesture and kept across later position updates.
        if (state.pendingLabel == null) {
            state.pendingLabel = java.util.UUID.randomUUID().toString();
        }
        android.util.Log.i("AndDriveMirrorIme", new StringBuilder().append("dragCatcher ready rect=").append(rect).append(" px=").append(location[0]).append(",").append(location[1]).append(" size=").append(dragCatcherView.getWidth()).append("x").append(dragCatcherView.getHeight()).append(" density=").append(density).append(" ageMs=").append(SystemClock.uptimeMillis() - state.startedAt).toString());
        sendToSession(state.key, 15, new InsetsWriter(this, state, rect, density));
    }

    /**
     * An image on the clipboard is committed, shared or reported with a toast. Otherwise the
     * field's paste menu action is tried, then a KEYCODE_PASTE key press as a last resort.
     */
    public final void shareOrPaste() {
        android.net.Uri shareUri = MirrorClipboardBridge.primaryClipImageUri(this);
        if (shareUri != null) {
            if (commitImageContent(shareUri, getShareHint(shareUri))) {
                return;
            }
            java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
            uris.add(shareUri);
            if (!uris.isEmpty()) {
                try {
                    startActivity(ShareActivity.createIntent(this, uris));
                    return;
                } catch (Throwable ignored) {
                }
            }
            android.widget.Toast.makeText(this, getString(2131689601), android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        InputConnection connection = getCurrentInputConnection();
        if (connection != null && connection.performContextMenuAction(android.R.id.paste)) {
            return;
        }
        sendDownUpKeyEvents(KeyEvent.KEYCODE_PASTE);
    }

    /**
     * Moves only the selection end by one line or one character and keeps selectionStart as the
     * anchor. Without a connection, a plain key is sent; without extracted text, a shifted key is
     * sent.
     */
    public final void moveSelection(int keyCode) {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) {
            sendDownUpKeyEvents(keyCode);
            return;
        }
        android.view.inputmethod.ExtractedTextRequest request = new ExtractedTextRequest();
        ExtractedText extracted = connection.getExtractedText(request, 0);
        if (extracted == null || extracted.text == null) {
            sendKeyPress(connection, keyCode);
            return;
        }

        String text = extracted.text.toString();
        int startOffset = extracted.startOffset;
        int selectionStart = extracted.selectionStart;
        // The end is made relative to the extracted window and clamped into it, so the string
        // searches below stay in range.
        int selectionEnd = Math.max(0, Math.min(extracted.selectionEnd - startOffset, text.length()));
        BreakIterator characters = BreakIterator.getCharacterInstance();
        characters.setText(text);
        int nextSelectionEnd = 0;
        switch (keyCode) {
            // Keeps the column on the line above and snaps to a grapheme boundary. In "abc\ndefgh"
            // with the end at 7, the line starts at 4 with column 3, so the target is 3. On the
            // first line of a window starting at offset 0, the end goes to 0.
            case KeyEvent.KEYCODE_DPAD_UP: {
                int lineBreak = text.lastIndexOf('\n', selectionEnd - 1);
                int lineStart = lineBreak + 1;
                int column = selectionEnd - lineStart;
                if (lineStart <= 0 && startOffset == 0) {
                    break;
                }
                if (lineStart > 0) {
                    int previousLineStart = text.lastIndexOf('\n', lineBreak - 1) + 1;
                    int target = Math.min(column, lineBreak - previousLineStart) + previousLineStart;
                    if (!characters.isBoundary(target)) {
                        int preceding = characters.preceding(target);
                        if (preceding != -1) {
                            target = preceding;
                        }
                    }
                    nextSelectionEnd = target + startOffset;
                    break;
                }
                // The window starts after the text begins and contains no earlier line, so the
                // field gets a shifted key press instead.
                sendKeyPress(connection, keyCode);
                return;
            }
            // In "ab\ncdef" with the end at 1, the column is 1 and the next line starts at 3, so
            // the target is 4. On the last line, the end goes to the text end.
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                int column = selectionEnd - (text.lastIndexOf('\n', selectionEnd - 1) + 1);
                int lineEnd = text.indexOf('\n', selectionEnd);
                if (lineEnd < 0) {
                    nextSelectionEnd = text.length() + startOffset;
                    break;
                }
                int nextLineStart = lineEnd + 1;
                int nextLineEnd = text.indexOf('\n', nextLineStart);
                int target = Math.min(column, (nextLineEnd < 0 ? text.length() : nextLineEnd) - nextLineStart) + nextLineStart;
                if (!characters.isBoundary(target)) {
                    int preceding = characters.preceding(target);
                    if (preceding != -1) {
                        target = preceding;
                    }
                }
                nextSelectionEnd = target + startOffset;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                // 判断光标附近的文字方向，RTL 文字中左右方向相反
                boolean rtl = false;
                boolean decided = false;
                // Up to four characters after the end, then four before, are scanned; the first
                // strong character decides, and neutral text counts as left-to-right.
                int forwardLimit = Math.min(selectionEnd + 4, text.length());
                for (int i = selectionEnd; i < forwardLimit && !decided; i++) {
                    byte directionality = Character.getDirectionality(text.charAt(i));
                    if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                        rtl = true;
                        decided = true;
                    } else if (directionality == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                        decided = true;
                    }
                }
                int backwardLimit = Math.max(selectionEnd - 4, 0);
                for (int i = selectionEnd - 1; i >= backwardLimit && !decided; i--) {
                    byte directionality = Character.getDirectionality(text.charAt(i));
                    if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                        rtl = true;
                        decided = true;
                    } else if (directionality == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                        decided = true;
                    }
                }
                // Right in left-to-right text, or left in right-to-left text, moves forward one
                // grapheme, going to the text end when none follows; the other two cases move back
                // one grapheme.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) != rtl) {
                    int following = characters.following(selectionEnd);
                    nextSelectionEnd = following == -1 ? text.length() + startOffset : startOffset + following;
                    break;
                }
                int preceding = characters.preceding(selectionEnd);
                // At the start of the text there is no earlier grapheme, so the end stays at 0.
                if (preceding == -1) {
                    break;
                }
                nextSelectionEnd = startOffset + preceding;
                break;
            }
            // Keys other than the four arrows leave the selection untouched.
            default:
                return;
        }

        connection.setSelection(selectionStart, nextSelectionEnd);
    }

    /**
     * Requests an immediate route refresh, which is still coalesced by scheduleRoute.
     */
    public final void flushRoute() {
        scheduleRoute(0);
    }

}
