/*
 * Tracks which app's task is on top of one display and reports changes to a Listener. Reflection
 * on the hidden ActivityTaskManager registers a proxy task-stack listener, whose binder turns
 * stack-change transactions into refresh requests. Screen on/off broadcasts and display-id changes
 * also request refreshes. Requests are coalesced on a private handler thread. Each refresh queries
 * the tasks, keeps those on the source display, picks the top one and classifies it into a
 * DisplayTaskSnapshot. Callbacks fire only when a value differs from the one last reported.
 * Nothing is refreshed until start creates the handler, and the last-reported state and label
 * cache are touched only on that handler thread.
 */
package com.mirotra.andfiles.helper;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MirrorFocusedAppTracker {

    /**
     * Every callback is invoked from refreshDisplayTaskState, so it runs on the tracker's handler
     * thread.
     */
    interface Listener {
        void onFocusedAppChanged(String packageName, String appName, int userId);

        void onDisplayTaskStateChanged(DisplayTaskSnapshot snapshot);

        void onTrackingError(String message);
    }

    /**
     * Immutable result of one refresh. The display id, task count and user id are clamped to zero
     * or above, while task id and activity type keep -1 as their invalid marker.
     */
    static final class DisplayTaskSnapshot {
        final int displayId;
        final int state;
        final int reason;
        final int taskCount;
        final int taskId;
        final int userId;
        final int activityType;
        final String packageName;
        final String appName;

        DisplayTaskSnapshot(int displayId,
                int state,
                int reason,
                int taskCount,
                int taskId,
                int userId,
                int activityType,
                String packageName,
                String appName) {
            this.displayId = Math.max(0, displayId);
            this.state = state;
            this.reason = reason;
            this.taskCount = Math.max(0, taskCount);
            this.taskId = taskId;
            this.userId = Math.max(0, userId);
            this.activityType = activityType;
            this.packageName = packageName;
            this.appName = appName;
        }

        /**
         * Null-safe comparison of every field, used to suppress repeated callbacks. A null
         * argument gives false, so the first snapshot is always reported.
         */
        boolean sameSemantics(DisplayTaskSnapshot other) {
            if (other == null) {
                return false;
            }
            return displayId == other.displayId
                    && state == other.state
                    && reason == other.reason
                    && taskCount == other.taskCount
                    && taskId == other.taskId
                    && userId == other.userId
                    && activityType == other.activityType
                    && stringsEqual(packageName, other.packageName)
                    && stringsEqual(appName, other.appName);
        }

        private static boolean stringsEqual(String first, String second) {
            // Two nulls count as equal. A null first value never equals a non-null second one.
            return (first == null && second == null) || (first != null && first.equals(second));
        }
    }

    /**
     * Each request cancels the pending refresh before posting a new one. A burst of stack events
     * within 80 ms therefore produces a single refresh, 80 ms after the last event.
     */
    private static final long REFRESH_COALESCE_DELAY_MS = 80L;
    /**
     * Compared with the task's getActivityType result to recognise a home task.
     */
    private static final int ACTIVITY_TYPE_HOME = 2;
    private static final int INVALID_TASK_ID = -1;
    private static final int INVALID_ACTIVITY_TYPE = -1;

    /**
     * State is the top-level classification. The reason below records which branch of
     * resolveDisplayTaskState produced it.
     */
    static final int DISPLAY_TASK_STATE_UNKNOWN = 0;
    static final int DISPLAY_TASK_STATE_APP = 1;
    static final int DISPLAY_TASK_STATE_HOME = 2;
    static final int DISPLAY_TASK_STATE_EMPTY = 3;

    static final int DISPLAY_TASK_REASON_UNKNOWN = 0;
    static final int DISPLAY_TASK_REASON_QUERY_FAILED = 1;
    static final int DISPLAY_TASK_REASON_NO_DISPLAY_TASKS = 2;
    static final int DISPLAY_TASK_REASON_TOP_TASK_HOME_ACTIVITY_TYPE = 3;
    static final int DISPLAY_TASK_REASON_TOP_TASK_APP = 4;
    static final int DISPLAY_TASK_REASON_NO_COMPONENT = 5;

    private final Context context;
    private final Listener listener;
    private final HandlerThread handlerThread = new HandlerThread("anddrive-mirror-focus");
    private final ActivityManager activityManager;
    private final Object activityTaskManager;
    private final Method registerTaskStackListenerMethod;
    private final Method unregisterTaskStackListenerMethod;
    private final Method getFocusedRootTaskInfoMethod;
    private final Method getTasksMethod;
    private final String taskStackDescriptor;
    /**
     * Each of these three codes is -1 when its Stub field cannot be read, so that callback is
     * never matched.
     */
    private final int taskStackChangedTransactionCode;
    private final int taskMovedToFrontTransactionCode;
    private final int taskFocusChangedTransactionCode;
    private final IBinder callbackBinder;
    private final Object taskStackListener;
    private final Runnable refreshRunnable = this::refreshDisplayTaskState;
    private final Map<String, String> appLabelCache = new HashMap<>();
    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestRefresh();
        }
    };

    private volatile int sourceDisplayId;
    private Handler handler;
    private boolean receiverRegistered;
    private String lastReportedPackageName;
    private String lastReportedAppName;
    private DisplayTaskSnapshot lastReportedDisplayTaskSnapshot;
    /**
     * Starts as -1 and the other two fields start null, matching what reportFocusedApp sends for
     * any non-app state. An initial home or empty display therefore fires no focused-app callback.
     */
    private int lastReportedUserId = -1;

    /**
     * Resolves every reflective handle once. A missing ActivityManager, register or unregister
     * method, or DESCRIPTOR makes construction throw. getFocusedRootTaskInfo and getTasks are
     * optional and become null when absent.
     */
    MirrorFocusedAppTracker(Context context, int sourceDisplayId, Listener listener) throws Exception {
        this.context = context;
        this.sourceDisplayId = sourceDisplayId;
        this.listener = listener;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            throw new IllegalStateException("ActivityManager is unavailable");
        }
        Class<?> activityTaskManagerClass = Class.forName("android.app.ActivityTaskManager");
        // getService is static, so it is invoked with a null receiver.
        this.activityTaskManager = activityTaskManagerClass.getMethod("getService").invoke(null);
        Class<?> taskStackListenerClass = Class.forName("android.app.ITaskStackListener");
        Class<?> taskStackListenerStubClass = Class.forName("android.app.ITaskStackListener$Stub");
        this.registerTaskStackListenerMethod = activityTaskManager.getClass().getMethod("registerTaskStackListener", taskStackListenerClass);
        this.unregisterTaskStackListenerMethod = activityTaskManager.getClass().getMethod("unregisterTaskStackListener", taskStackListenerClass);
        this.getFocusedRootTaskInfoMethod = resolveOptionalMethod(activityTaskManager.getClass(), "getFocusedRootTaskInfo");
        this.getTasksMethod = resolveOptionalMethod(
                activityTaskManager.getClass(),
                "getTasks",
                int.class,
                boolean.class,
                boolean.class,
                int.class
        );
        this.taskStackDescriptor = (String) readStaticField(taskStackListenerStubClass, "DESCRIPTOR");
        this.taskStackChangedTransactionCode = readOptionalStaticInt(taskStackListenerStubClass, "TRANSACTION_onTaskStackChanged");
        this.taskMovedToFrontTransactionCode = readOptionalStaticInt(taskStackListenerStubClass, "TRANSACTION_onTaskMovedToFront");
        this.taskFocusChangedTransactionCode = readOptionalStaticInt(taskStackListenerStubClass, "TRANSACTION_onTaskFocusChanged");
        // Binder given to the system in place of a generated Stub. It answers the interface query
        // with the descriptor and turns the three listed codes into a refresh request. Their
        // arguments are not read beyond the interface check, and every other code goes to the
        // default handling.
        this.callbackBinder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code == INTERFACE_TRANSACTION) {
                    if (reply != null) {
                        reply.writeString(taskStackDescriptor);
                    }
                    return true;
                }
                if (code == taskStackChangedTransactionCode
                        || code == taskMovedToFrontTransactionCode
                        || code == taskFocusChangedTransactionCode) {
                    if (data != null) {
                        // enforceInterface throws when the parcel's interface token does not equal
                        // the descriptor, so a mismatched call does not reach requestRefresh.
                        data.enforceInterface(taskStackDescriptor);
                    }
                    requestRefresh();
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
        };
        // Handles calls on the proxy object below. asBinder returns callbackBinder, and the Object
        // methods use identity. Every other listener method returns null, so task events reach
        // this class only as transactions on callbackBinder.
        InvocationHandler invocationHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String methodName = method.getName();
                if ("toString".equals(methodName)) {
                    return "AndDriveFocusListener";
                }
                if ("hashCode".equals(methodName)) {
                    return System.identityHashCode(proxy);
                }
                if ("equals".equals(methodName)) {
                    return proxy == (args == null || args.length == 0 ? null : args[0]);
                }
                if ("asBinder".equals(methodName)) {
                    return callbackBinder;
                }
                return null;
            }
        };
        this.taskStackListener = Proxy.newProxyInstance(taskStackListenerClass.getClassLoader(), new Class[]{taskStackListenerClass}, invocationHandler);
    }

    /**
     * The handler must exist before the listener is registered, because requestRefresh ignores
     * calls while handler is null. The receiver runs on the same handler, and the final request
     * produces the initial snapshot.
     */
    void start() throws Exception {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        registerTaskStackListenerMethod.invoke(activityTaskManager, taskStackListener);
        registerScreenStateReceiver();
        requestRefresh();
    }

    /**
     * Unregister failures are ignored. Pending refreshes are removed, and quitSafely lets messages
     * that are already due finish before the looper stops.
     */
    void stop() {
        unregisterScreenStateReceiver();
        try {
            unregisterTaskStackListenerMethod.invoke(activityTaskManager, taskStackListener);
        } catch (Throwable t) {
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handlerThread.quitSafely();
    }

    void updateSourceDisplayId(int sourceDisplayId) {
        // Negative ids become 0. An unchanged id skips the refresh, so repeated updates with the
        // same display cost nothing.
        int normalizedDisplayId = Math.max(0, sourceDisplayId);
        if (this.sourceDisplayId == normalizedDisplayId) {
            return;
        }
        this.sourceDisplayId = normalizedDisplayId;
        requestRefresh();
    }

    private void registerScreenStateReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Passing the handler makes onReceive run on the tracker thread as well.
        context.registerReceiver(screenStateReceiver, filter, null, handler);
        receiverRegistered = true;
    }

    private void unregisterScreenStateReceiver() {
        if (!receiverRegistered) {
            return;
        }
        try {
            context.unregisterReceiver(screenStateReceiver);
        } catch (Throwable ignored) {
        }
        receiverRegistered = false;
    }

    /**
     * May be called from binder threads, the receiver or the owner. It only posts work, so all
     * refresh state stays on the handler thread.
     */
    void requestRefresh() {
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, REFRESH_COALESCE_DELAY_MS);
    }

    private void refreshDisplayTaskState() {
        try {
            // The focused-app callback is always evaluated, and it fires before the snapshot
            // callback. Any throwable, including one from a listener, is reported through
            // onTrackingError instead of escaping the handler.
            DisplayTaskSnapshot snapshot = resolveDisplayTaskState();
            reportFocusedApp(snapshot);
            if (snapshot.sameSemantics(lastReportedDisplayTaskSnapshot)) {
                return;
            }
            lastReportedDisplayTaskSnapshot = snapshot;
            listener.onDisplayTaskStateChanged(snapshot);
        } catch (Throwable refreshError) {
            listener.onTrackingError("Display task refresh failed: " + refreshError.getMessage());
        }
    }

    /**
     * Only the APP state carries a package. Every other state maps to null, null and -1, so moving
     * from an app to home reports one null change, and a later move from home to empty reports
     * nothing.
     */
    private void reportFocusedApp(DisplayTaskSnapshot snapshot) {
        String packageName = snapshot.state == DISPLAY_TASK_STATE_APP ? snapshot.packageName : null;
        String appName = snapshot.state == DISPLAY_TASK_STATE_APP ? snapshot.appName : null;
        int reportedUserId = snapshot.state == DISPLAY_TASK_STATE_APP ? snapshot.userId : -1;
        boolean samePackage = (packageName == null && lastReportedPackageName == null)
                || (packageName != null && packageName.equals(lastReportedPackageName));
        boolean sameAppName = (appName == null && lastReportedAppName == null)
                || (appName != null && appName.equals(lastReportedAppName));
        boolean sameUserId = reportedUserId == lastReportedUserId;
        if (samePackage && sameAppName && sameUserId) {
            return;
        }
        lastReportedPackageName = packageName;
        lastReportedAppName = appName;
        lastReportedUserId = reportedUserId;
        listener.onFocusedAppChanged(packageName, appName, reportedUserId);
    }

    /**
     * Branches in order: a failed query gives UNKNOWN/QUERY_FAILED, an empty list gives EMPTY, a
     * home top task gives HOME, a missing component or blank package gives UNKNOWN/NO_COMPONENT,
     * and anything else gives APP. A task without a readable taskId gets -1, and one without a
     * readable userId gets 0.
     */
    private DisplayTaskSnapshot resolveDisplayTaskState() {
        List<Object> displayTasks = resolveDisplayScopedTasks();
        if (displayTasks == null) {
            return unknownSnapshot(DISPLAY_TASK_REASON_QUERY_FAILED);
        }
        if (displayTasks.isEmpty()) {
            return new DisplayTaskSnapshot(
                    sourceDisplayId,
                    DISPLAY_TASK_STATE_EMPTY,
                    DISPLAY_TASK_REASON_NO_DISPLAY_TASKS,
                    0,
                    INVALID_TASK_ID,
                    0,
                    INVALID_ACTIVITY_TYPE,
                    null,
                    null
            );
        }
        Object task = selectTopDisplayTask(displayTasks);
        int taskId = readIntField(task, "taskId", INVALID_TASK_ID);
        int userId = readIntField(task, "userId", 0);
        int activityType = readActivityType(task);
        if (activityType == ACTIVITY_TYPE_HOME) {
            return new DisplayTaskSnapshot(
                    sourceDisplayId,
                    DISPLAY_TASK_STATE_HOME,
                    DISPLAY_TASK_REASON_TOP_TASK_HOME_ACTIVITY_TYPE,
                    displayTasks.size(),
                    taskId,
                    userId,
                    activityType,
                    null,
                    null
            );
        }
        ComponentName componentName = resolveComponent(task);
        if (componentName == null) {
            return new DisplayTaskSnapshot(
                    sourceDisplayId,
                    DISPLAY_TASK_STATE_UNKNOWN,
                    DISPLAY_TASK_REASON_NO_COMPONENT,
                    displayTasks.size(),
                    taskId,
                    userId,
                    activityType,
                    null,
                    null
            );
        }
        String packageName = componentName.getPackageName();
        if (packageName == null || packageName.trim().isEmpty()) {
            return new DisplayTaskSnapshot(
                    sourceDisplayId,
                    DISPLAY_TASK_STATE_UNKNOWN,
                    DISPLAY_TASK_REASON_NO_COMPONENT,
                    displayTasks.size(),
                    taskId,
                    userId,
                    activityType,
                    null,
                    null
            );
        }
        // The package is trimmed before it is reported and before it is used as the label-cache
        // key.
        String normalizedPackageName = packageName.trim();
        return new DisplayTaskSnapshot(
                sourceDisplayId,
                DISPLAY_TASK_STATE_APP,
                DISPLAY_TASK_REASON_TOP_TASK_APP,
                displayTasks.size(),
                taskId,
                userId,
                activityType,
                normalizedPackageName,
                resolveAppLabel(normalizedPackageName)
        );
    }

    private List<Object> resolveDisplayScopedTasks() {
        // Maximum number of tasks to query: fewer on the default display
        int maxTaskCount = sourceDisplayId == 0 ? 8 : 16;
        // The two false flags and the display id are passed by position to getTasks. A missing
        // method or a thrown call yields null here, which becomes QUERY_FAILED.
        Object result = invokeOptionalMethod(
                activityTaskManager,
                getTasksMethod,
                maxTaskCount,
                false,
                false,
                sourceDisplayId
        );
        // Null means failure, while an empty list means the query worked but found nothing.
        // Callers depend on that difference.
        if (!(result instanceof List)) {
            return null;
        }
        List<?> rawTasks = (List<?>) result;
        List<Object> displayTasks = new ArrayList<>();
        // The result is filtered again by displayId, so only tasks that report the source display
        // are kept.
        for (Object task : rawTasks) {
            if (taskMatchesDisplay(task)) {
                displayTasks.add(task);
            }
        }
        return displayTasks;
    }

    /**
     * Expects a non-empty list. It first picks a task flagged isFocused. Next it picks the task
     * whose id matches the focused root task, when that root task is on this display. Otherwise it
     * falls back to the first task returned.
     */
    private Object selectTopDisplayTask(List<Object> displayTasks) {
        for (Object task : displayTasks) {
            Boolean isFocused = (Boolean) readField(task, "isFocused");
            if (isFocused != null && isFocused) {
                return task;
            }
        }
        Object focusedRootTask = invokeOptionalMethod(activityTaskManager, getFocusedRootTaskInfoMethod);
        if (focusedRootTask != null && taskMatchesDisplay(focusedRootTask)) {
            Integer focusedTaskId = (Integer) readField(focusedRootTask, "taskId");
            if (focusedTaskId != null) {
                for (Object task : displayTasks) {
                    Integer taskId = (Integer) readField(task, "taskId");
                    if (taskId != null && taskId.intValue() == focusedTaskId.intValue()) {
                        return task;
                    }
                }
            }
        }
        return displayTasks.get(0);
    }

    /**
     * Results are cached per package and the cache is never cleared. A failed lookup or blank
     * label caches the package name itself, so failures are not retried. A HashMap is enough
     * because only the handler thread uses it.
     */
    private String resolveAppLabel(String packageName) {
        String cached = appLabelCache.get(packageName);
        if (cached != null) {
            return cached;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            CharSequence label = packageManager.getApplicationLabel(applicationInfo);
            if (label != null) {
                String appName = label.toString().trim();
                if (!appName.isEmpty()) {
                    appLabelCache.put(packageName, appName);
                    return appName;
                }
            }
        } catch (Throwable ignored) {
        }
        appLabelCache.put(packageName, packageName);
        return packageName;
    }

    /**
     * Tries topActivity, baseActivity, realActivity and origActivity in that order. It returns
     * null only when none of them can be read.
     */
    private ComponentName resolveComponent(Object taskInfo) {
        ComponentName topActivity = (ComponentName) readField(taskInfo, "topActivity");
        if (topActivity != null) {
            return topActivity;
        }
        ComponentName baseActivity = (ComponentName) readField(taskInfo, "baseActivity");
        if (baseActivity != null) {
            return baseActivity;
        }
        ComponentName realActivity = (ComponentName) readField(taskInfo, "realActivity");
        if (realActivity != null) {
            return realActivity;
        }
        return (ComponentName) readField(taskInfo, "origActivity");
    }

    /**
     * A task with no readable displayId counts only for display 0. With a source display of 0 such
     * a task matches; with a source display of 2 it does not.
     */
    private boolean taskMatchesDisplay(Object taskInfo) {
        Integer displayId = (Integer) readField(taskInfo, "displayId");
        return (displayId == null && sourceDisplayId == 0)
                || (displayId != null && displayId == sourceDisplayId);
    }

    /**
     * Any failure gives -1, which never equals the home type, so such tasks go on to the component
     * checks.
     */
    private int readActivityType(Object taskInfo) {
        try {
            Method method = taskInfo.getClass().getMethod("getActivityType");
            method.setAccessible(true);
            Object value = method.invoke(taskInfo);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        } catch (Throwable ignored) {
        }
        return INVALID_ACTIVITY_TYPE;
    }

    /**
     * A field that is missing or unreadable gives the default value.
     */
    private int readIntField(Object target, String fieldName, int defaultValue) {
        Integer value = (Integer) readField(target, fieldName);
        return value == null ? defaultValue : value;
    }

    private DisplayTaskSnapshot unknownSnapshot(int reason) {
        return new DisplayTaskSnapshot(
                sourceDisplayId,
                DISPLAY_TASK_STATE_UNKNOWN,
                reason,
                0,
                INVALID_TASK_ID,
                0,
                INVALID_ACTIVITY_TYPE,
                null,
                null
        );
    }

    /**
     * Returns null instead of throwing. Optional handles stay null and are later skipped by
     * invokeOptionalMethod.
     */
    private Method resolveOptionalMethod(Class<?> type, String methodName, Class<?>... parameterTypes) {
        try {
            Method method = type.getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null method and a thrown call both give null, so callers cannot tell an absent API from a
     * failed call.
     */
    private Object invokeOptionalMethod(Object target, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Object readStaticField(Class<?> type, String fieldName) throws Exception {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * -1 is used when the field is missing. Transaction codes start at FIRST_CALL_TRANSACTION,
     * which is 1, so -1 never matches an incoming call.
     */
    private int readOptionalStaticInt(Class<?> type, String fieldName) {
        try {
            return (int) readStaticField(type, fieldName);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Tries a public field first, including inherited ones, and then a declared field on the
     * runtime class only, made accessible. A null target or any failure gives null.
     */
    private Object readField(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        try {
            return target.getClass().getField(fieldName).get(target);
        } catch (Throwable ignored) {
        }
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
