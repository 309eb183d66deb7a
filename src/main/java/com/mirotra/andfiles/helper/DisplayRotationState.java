/*
 * Immutable pair holding whether auto-rotate is enabled and a user rotation value, stored exactly
 * as given.
 */
package com.mirotra.andfiles.helper;

final class DisplayRotationState {

    final boolean isAutoRotateEnabled;
    final int userRotation;

    DisplayRotationState(boolean isAutoRotateEnabled, int userRotation) {
        this.isAutoRotateEnabled = isAutoRotateEnabled;
        this.userRotation = userRotation;
    }
}
