package com.mirotra.andfiles.helper;

import org.lsposed.hiddenapibypass.HiddenApiBypass;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * HiddenApiBypass works on ART's own internals (its static setup takes sun.misc.Unsafe, which a JVM
 * refuses). Robolectric's JVM enforces no hidden-API policy, so every exemption already holds.
 */
@Implements(HiddenApiBypass.class)
public class ShadowHiddenApiBypass {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean addHiddenApiExemptions(String... signaturePrefixes) {
        return true;
    }
}
