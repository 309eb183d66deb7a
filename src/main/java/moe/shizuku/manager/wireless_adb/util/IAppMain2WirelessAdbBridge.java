/*
 * Defines what the main app supplies to the wireless ADB code: functionBridge() returns a
 * MainFunction that provides a success marker, the wireless command list, intents, an agent-ready
 * action and callbacks, including opening the pairing window, which may throw IOException.
 */
package moe.shizuku.manager.wireless_adb.util;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.List;

/**
 * AndFiles main App -> wireless ADB 主要功能桥接
 */
public interface IAppMain2WirelessAdbBridge {
    MainFunction functionBridge();

    abstract class MainFunction {

        public abstract String activationSuccessMarker();

        public abstract void onSelfConnectSucceeded(Context context);

        public abstract List<String> buildWirelessCommandList();

        public abstract Intent mainScreenIntent(Context context);

        public abstract String agentReadyAction();

        public abstract void openAdbPairingWindow(Context context, String pairingCode, String host) throws IOException;
    }
}
