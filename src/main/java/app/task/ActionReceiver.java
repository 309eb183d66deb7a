package app.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import moe.shizuku.manager.wireless_adb.component.AdbParingSetupActivity;

/* Kinds 3 and 4 (BLE, hotspot), not in this build:
import app.ble.peer.BleRuntime;
import app.ble.peer.BleTask;
import app.ble.peer.TetherTask;
*/
import com.mirotra.andfiles.helper.MirrorInputMethodService;
import com.mirotra.andfiles.helper.ondevice.MacLinkForegroundService;

// One receiver class for several registrations; `kind` selects how the target reacts.
public final class ActionReceiver extends BroadcastReceiver {
    /**
     * target's type depends on kind; a mismatched pair fails with ClassCastException on receive.
     */
    public final int kind;
    public final Object target;

    public ActionReceiver(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch(this.kind) {
            case 0: {
                // Kind 4 of MacLinkLongConsumer re-queries link state for whatever generation the
                // service hands it.
                MacLinkLongConsumer macLinkLongConsumer = new MacLinkLongConsumer(this, 4);
                boolean running = MacLinkForegroundService.running;
                ((MacLinkForegroundService)this.target).dispatchGeneration(macLinkLongConsumer);
                return;
            }
            case 1: {
                ((AdbParingSetupActivity)this.target).finish();
                return;
            }
            case 2: {
                int mode = MirrorInputMethodService.DEFAULT_MODE;
                ((MirrorInputMethodService)this.target).flushDeferredClipboard();
                return;
            }
            /* Kinds 3 and 4, not in this build (BLE, hotspot).
            case 3: {
                if("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                    // Integer.MIN_VALUE as the default matches none of the states handled below,
                    // so a missing extra changes nothing.
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0x80000000);
                    BleRuntime bleRuntime = (BleRuntime)this.target;
                    BleRuntime.logMessage("bt state changed state=" + state + " lifecycle=" + bleRuntime.lifecycle);
                    // Ignores broadcasts once the runtime is stopped.
                    if(!bleRuntime.stopped.get()) {
                        Handler handler = bleRuntime.handler;
                        // 10 = STATE_OFF, 13 = STATE_TURNING_OFF, 12 = STATE_ON
                        if(state == 10 || state == 13) {
                            // Bluetooth going off drops the server and any queued rebuild, leaving
                            // the runtime dormant until STATE_ON.
                            bleRuntime.tearDownServer();
                            handler.removeCallbacks(bleRuntime.rebuildTask);
                            bleRuntime.retryPending = false;
                            bleRuntime.pendingReason = "";
                            bleRuntime.lifecycle = "dormant";
                        }
                        else if(state == 12) {
                            BleTask binderRecoveryTask = bleRuntime.binderRecoveryTask;
                            // A pending binder recovery or a degraded state means the manager must
                            // be refreshed before any rebuild.
                            if(handler.hasCallbacks(binderRecoveryTask) || "degraded".equals(bleRuntime.lifecycle)) {
                                handler.removeCallbacks(binderRecoveryTask);
                                if(!bleRuntime.refreshBluetoothManager()) {
                                    bleRuntime.lifecycle = "degraded";
                                }
                                else {
                                    bleRuntime.requestRebuild("binder-death-recovery-on");
                                }
                            }
                            else if(!"ready".equals(bleRuntime.lifecycle) && !"registering".equals(bleRuntime.lifecycle)) {
                                bleRuntime.requestRebuild("bluetooth-on");
                            }
                        }
                    }
                }
                return;
            }
            default: {
                // The intent is null-checked here, unlike case 3.
                if(intent != null && "android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                    ((TetherTask)this.target).run();
                }
            }
            */
            default:
                return;
        }
    }
}
