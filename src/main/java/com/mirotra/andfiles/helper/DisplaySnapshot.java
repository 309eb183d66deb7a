/*
 * Immutable value holding a display's width, height, density, rotation, layer stack and flags, as
 * filled by DisplayBridge.currentDisplay.
 */
package com.mirotra.andfiles.helper;

final class DisplaySnapshot {
    final int width;
    final int height;
    final int densityDpi;
    final int rotation;
    final int layerStack;
    final int flags;

    /**
     * Sets rotation, layer stack and flags to 0.
     */
    DisplaySnapshot(int width, int height, int densityDpi) {
        this(width, height, densityDpi, 0, 0, 0);
    }

    DisplaySnapshot(int width, int height, int densityDpi, int rotation, int layerStack, int flags) {
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.rotation = rotation;
        this.layerStack = layerStack;
        this.flags = flags;
    }

    /**
     * Compares width and height only; density, rotation and flags are ignored, and null gives
     * false.
     */
    boolean sameGeometry(DisplaySnapshot other) {
        return other != null && width == other.width && height == other.height;
    }
}
