package com.mirotra.andfiles.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the mirror server's fusion-link binder (FusionLinkServerBridge, action
 * BIND_FUSION_LINK_BRIDGE) and hands it to FusionLinkBridgeStore, which acks it; the same broadcast
 * without a binder drops the session's bridge.
 */
public final class FusionLinkBridgeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) return;
        intent.setExtrasClassLoader(MirrorImeBridgeBinderParcel.class.getClassLoader());
        MirrorImeBridgeBinderParcel parcel = intent.getParcelableExtra(FusionLinkProtocol.BRIDGE_EXTRA_BINDER);
        int version = intent.getIntExtra(FusionLinkProtocol.BRIDGE_EXTRA_PROTOCOL_VERSION,
                FusionLinkProtocol.BRIDGE_PROTOCOL_VERSION);
        if (version < FusionLinkProtocol.BRIDGE_PROTOCOL_VERSION) return;
        FusionLinkBridgeStore.attach(context.getApplicationContext(), parcel == null ? null : parcel.binder,
                intent.getStringExtra(FusionLinkProtocol.BRIDGE_EXTRA_SESSION_TOKEN),
                intent.getIntExtra(FusionLinkProtocol.BRIDGE_EXTRA_USER_ID, 0),
                intent.getIntExtra(FusionLinkProtocol.BRIDGE_EXTRA_DISPLAY_ID, 0), version,
                intent.getStringExtra(FusionLinkProtocol.BRIDGE_EXTRA_ORIGINAL_BROWSER_PACKAGE),
                intent.getStringExtra(FusionLinkProtocol.BRIDGE_EXTRA_ORIGINAL_BROWSER_COMPONENT));
    }
}
