/*
 * Abstracts the platform's hotspot state and tethering calls for the controller. Implementations
 * supply activity, config, band, gateway, start and stop. The framework-state defaults derive from
 * hotspotActive alone, so an implementation that overrides none of them reports only ENABLED or
 * DISABLED, never FAILED, UNKNOWN or a transition.
 */
package com.mirotra.andfiles.helper.agent.ble;

public interface HotspotEnvironment {

    enum FrameworkState {
        DISABLING,
        DISABLED,
        ENABLING,
        ENABLED,
        FAILED,
        UNKNOWN;

        boolean isEnabled() {
            return this == ENABLED;
        }

        boolean isDefinitelyInactive() {
            return this == DISABLED || this == FAILED;
        }

        /**
         * DISABLED and FAILED are the only states that allow a start.
         */
        boolean blocksStart() {
            return this == DISABLING || this == ENABLING
                    || this == ENABLED || this == UNKNOWN;
        }
    }

    interface AsyncResult {
        void onResult(String result);
    }

    boolean hotspotActive();

    default FrameworkState hotspotFrameworkState() {
        return hotspotActive() ? FrameworkState.ENABLED : FrameworkState.DISABLED;
    }

    default boolean hotspotStartBlocked() {
        return hotspotFrameworkState().blocksStart();
    }

    default boolean hotspotDefinitelyInactive() {
        return hotspotFrameworkState().isDefinitelyInactive();
    }

    default boolean tetheringAvailable() {
        return true;
    }

    SoftApFingerprint.ConfigIdentity currentConfigIdentity();

    int wireBand();

    String softApGatewayAddress();

    void startWifiTethering(AsyncResult result);

    void stopWifiTethering(AsyncResult result);
}
