/*
 * Holds the constants that both sides of the device-agent pairing exchange must agree on.
 * PairingCoordinator uses the action and extras to build the pair-request broadcast, its callback
 * binder accepts the transaction codes, and the notification identifiers and timeout belong to the
 * same exchange.
 */
package com.mirotra.andfiles.helper.agent.pairing;

import android.os.IBinder;

import java.util.concurrent.TimeUnit;

public final class DeviceAgentPairingProtocol {
    public static final String HELPER_PACKAGE = "com.mirotra.andfiles.helper";

    public static final String ACTION_PAIR_REQUEST =
            "com.mirotra.andfiles.helper.action.DEVICE_AGENT_PAIR_REQUEST";
    public static final String ACTION_PAIR_DECISION =
            "com.mirotra.andfiles.helper.action.DEVICE_AGENT_PAIR_DECISION";

    public static final String EXTRA_CLIENT_NAME =
            "com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_CLIENT_NAME";
    public static final String EXTRA_PLATFORM =
            "com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_PLATFORM";
    public static final String EXTRA_CODE =
            "com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_CODE";
    public static final String EXTRA_DECISION =
            "com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_DECISION";
    /**
     * Carries the coordinator's callback binder, wrapped with DeviceAgentBinderParcel.forSending,
     * for the receiver to call back on.
     */
    public static final String EXTRA_CALLBACK =
            "com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_CALLBACK";
    public static final String EXTRA_REQUEST_ID =
            "com.mirotra.andfiles.helper.extra.DEVICE_AGENT_PAIR_REQUEST_ID";

    public static final String DECISION_ALLOW = "allow";
    public static final String DECISION_DENY = "deny";

    /**
     * Four consecutive codes starting at FIRST_CALL_TRANSACTION. The caller and
     * PairingCallbackBinder.onTransact must use the same values, and any other code is rejected
     * there.
     */
    public static final int TRANSACTION_ALLOW = IBinder.FIRST_CALL_TRANSACTION;
    public static final int TRANSACTION_DENY = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int TRANSACTION_NO_PERMISSION = IBinder.FIRST_CALL_TRANSACTION + 2;
    public static final int TRANSACTION_SHOWN = IBinder.FIRST_CALL_TRANSACTION + 3;

    public static final String NOTIFICATION_CHANNEL_ID = "dravetix_agent_pairing";
    public static final String NOTIFICATION_TAG = "dravetix_agent_pairing";
    /**
     * Two minutes, which is 120000 ms.
     */
    public static final long DECISION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(2);

    /**
     * The private constructor keeps this class from being instantiated, since it only holds
     * constants.
     */
    private DeviceAgentPairingProtocol() { }
}
