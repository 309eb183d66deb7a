package com.mirotra.andfiles.helper;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.Intent;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The activity manager service as the agent (a shell process) reaches it: a broadcast it sends
 * and an activity it starts (SystemActivityManagerCompat) are handed to the app, as the device would.
 */
@Implements(ActivityManager.class)
public class ShadowShellActivityManager extends ShadowActivityManager {
    @Implementation
    protected static IActivityManager getService() {
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("broadcastIntentWithFeature")) {
                        RuntimeEnvironment.getApplication().sendBroadcast((Intent) args[2]);
                    }
                    for (int i = 0; method.getName().equals("startActivityAsUser") && i < args.length; i++) {
                        if (args[i] instanceof Intent) RuntimeEnvironment.getApplication().startActivity((Intent) args[i]);
                    }
                    return method.getReturnType() == int.class ? 0 : null;
                });
    }
}
