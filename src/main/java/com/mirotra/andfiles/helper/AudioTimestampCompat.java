/*
 * Holds a newly allocated framework AudioTimestamp, created only through obtain().
 */
package com.mirotra.andfiles.helper;

import android.media.AudioTimestamp;

final class AudioTimestampCompat {
    final AudioTimestamp frameworkTimestamp;

    private AudioTimestampCompat(AudioTimestamp frameworkTimestamp) {
        this.frameworkTimestamp = frameworkTimestamp;
    }

    static AudioTimestampCompat obtain() {
        return new AudioTimestampCompat(new AudioTimestamp());
    }
}
