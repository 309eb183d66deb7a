/*
 * Supplies the current hotspot snapshot and handles an external tether change.
 */
package com.mirotra.andfiles.helper.agent.ble;

public interface HotspotStatusSource {
    HotspotStateView hotspotState();
    boolean onExternalTetherChange();
}
