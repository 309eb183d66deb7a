package com.mirotra.andfiles.helper;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

/**
 * Turns the host's input packets into MotionEvents and KeyEvents injected on the session's
 * display through the input manager (the shell user may inject). Pointers are tracked by id, so
 * several fingers make one multi-touch stream.
 */
final class MirrorInputInjector {
    static final int POINTER_DOWN = 0;
    static final int POINTER_UP = 1;
    static final int POINTER_MOVE = 2;

    private final InputManager inputManager;
    private final IntSupplier displayId;
    /** Pointer id to its last x, y; in the order the pointers went down. */
    private final LinkedHashMap<Integer, float[]> pointers = new LinkedHashMap<>();
    private long downTime;
    /** Host time (ms) to uptime, set when a timed gesture begins. */
    private long timedOffset;

    MirrorInputInjector(Context context, IntSupplier displayId) {
        this.inputManager = context.getSystemService(InputManager.class);
        this.displayId = displayId;
    }

    /** A touch with no action: a new id goes down, a known id moves, a negative x lifts it. */
    synchronized void touch(int id, int x, int y, long eventTime) {
        int action = x < 0 ? POINTER_UP : pointers.containsKey(id) ? POINTER_MOVE : POINTER_DOWN;
        float[] last = pointers.get(id);
        if (action == POINTER_UP && last != null) pointer(id, action, (int) last[0], (int) last[1], eventTime);
        else pointer(id, action, x, y, eventTime);
    }

    /** The uptime of a host timestamp (u32 ms); the first of a gesture anchors the clock. */
    synchronized long hostTime(long hostMs) {
        long now = SystemClock.uptimeMillis();
        if (pointers.isEmpty()) timedOffset = now - hostMs;
        return Math.min(now, hostMs + timedOffset);
    }

    synchronized void pointer(int id, int action, int x, int y, long eventTime) {
        if (action == POINTER_DOWN) {
            if (pointers.isEmpty()) downTime = eventTime;
            pointers.put(id, new float[] {x, y});
        } else if (pointers.containsKey(id)) {
            pointers.put(id, new float[] {x, y});
        } else {
            return;
        }
        int count = pointers.size();
        int index = new ArrayList<>(pointers.keySet()).indexOf(id);
        int masked = action == POINTER_MOVE ? MotionEvent.ACTION_MOVE
                : action == POINTER_DOWN ? (count == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN)
                : (count == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP);
        if (masked == MotionEvent.ACTION_POINTER_DOWN || masked == MotionEvent.ACTION_POINTER_UP) {
            masked |= index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        int i = 0;
        for (Map.Entry<Integer, float[]> entry : pointers.entrySet()) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = entry.getKey();
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = entry.getValue()[0];
            coords[i].y = entry.getValue()[1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
            i++;
        }
        if (action == POINTER_UP) pointers.remove(id);
        inject(MotionEvent.obtain(downTime, eventTime, masked, count, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        pointer(0, POINTER_DOWN, x, y, now);
        pointer(0, POINTER_UP, x, y, now);
    }

    /** A swipe from one point to another over durationMs, one move per 16 ms of event time. */
    void swipe(int x1, int y1, int x2, int y2, int durationMs) {
        long start = SystemClock.uptimeMillis();
        int steps = Math.max(1, durationMs / 16);
        pointer(0, POINTER_DOWN, x1, y1, start);
        for (int step = 1; step <= steps; step++) {
            pointer(0, POINTER_MOVE, x1 + (x2 - x1) * step / steps, y1 + (y2 - y1) * step / steps,
                    start + (long) durationMs * step / steps);
        }
        pointer(0, POINTER_UP, x2, y2, start + durationMs);
    }

    void key(int action, int keyCode, int metaState) {
        long now = SystemClock.uptimeMillis();
        inject(new KeyEvent(now, now, action, keyCode, 0, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                InputDevice.SOURCE_KEYBOARD));
    }

    /** A mouse wheel at x, y. */
    void scroll(int x, int y, float horizontal, float vertical) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_HSCROLL, horizontal);
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, vertical);
        long now = SystemClock.uptimeMillis();
        inject(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f,
                1f, 0, 0, InputDevice.SOURCE_MOUSE, 0));
    }

    private void inject(InputEvent event) {
        event.setDisplayId(displayId.getAsInt());
        if (!inputManager.injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)) {
            MirrorServerMain.log("input injection refused: " + event);
        }
    }
}
