/*
 * Immutable snapshot of hotspot state, gateway address, owning client id and ownership flag; NONE
 * is state 0 with no gateway or owner.
 */
package com.mirotra.andfiles.helper.agent.ble;

public final class HotspotStateView {
    public static final HotspotStateView NONE = new HotspotStateView(0, null, null, false);
    public final int state;
    public final String gateway;
    public final String ownerClientId;
    public final boolean owned;

    public HotspotStateView(int state, String gateway, String ownerClientId, boolean owned) {
        this.state = state;
        this.gateway = gateway;
        this.ownerClientId = ownerClientId;
        this.owned = owned;
    }
}
