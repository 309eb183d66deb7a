/*
 * Holds the display and user for clipboard routing in volatile fields; negatives are clamped to
 * zero on both set and get, so setUserId(-1) reads back 0, as do unset fields.
 */
package com.mirotra.andfiles.helper;

final class MirrorClipboardRouteHint {
    private volatile int displayId;
    private volatile int userId;

    int displayId() {
        return Math.max(displayId, 0);
    }

    int userId() {
        return Math.max(userId, 0);
    }

    void setDisplayId(int displayId) {
        this.displayId = Math.max(displayId, 0);
    }

    void setUserId(int userId) {
        this.userId = Math.max(userId, 0);
    }

    @Override
    public String toString() {
        return "MirrorClipboardRouteHint{displayId=" + displayId() + ", userId=" + userId() + '}';
    }
}
