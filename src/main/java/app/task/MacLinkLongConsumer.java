/*
 * Runs one Mac-link step for a generation number, with kind choosing the step. Afterwards it
 * usually reports the resulting link state to MacLinkForegroundService through applyState. Steps
 * that would change the agent's state check isStale first. Agent failures are logged rather than
 * thrown, so a state report still follows.
 */
package app.task;

import android.util.Log;

import com.mirotra.andfiles.helper.ondevice.MacLinkForegroundService;

import java.util.function.LongConsumer;

public final class MacLinkLongConsumer implements LongConsumer {
    public final int kind;
    public final Object target;

    public MacLinkLongConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(long generation) {
        switch(this.kind) {
            case 0: {
                boolean running = MacLinkForegroundService.running;
                MacLinkForegroundService macLinkForegroundService = (MacLinkForegroundService)this.target;
                // A newer generation supersedes this one, so both the disconnect and the state
                // report are skipped.
                if(macLinkForegroundService.isStale(generation)) {
                    return;
                }
                try {
                    new AgentAdminClient().request("{\"op\":\"remote.disconnect\"}");
                }
                catch(Exception e) {
                    Log.i("DraveTixMacLink", "disconnect request failed: " + e);
                }
                // Link state is re-read after the attempt, whether the disconnect succeeded or
                // not.
                macLinkForegroundService.applyState(generation, MacLinkForegroundService.queryLinkState());
                return;
            }
            case 1: {
                boolean running1 = MacLinkForegroundService.running;
                MacLinkForegroundService macLinkForegroundService1 = (MacLinkForegroundService)this.target;
                SharingInfo sharingInfo1 = MacLinkForegroundService.queryLinkState();
                // A connected link is kept and reported as is. The stale check comes after this,
                // so even a stale generation reports a connected state.
                if(sharingInfo1 != null && sharingInfo1.connected) {
                    macLinkForegroundService1.applyState(generation, sharingInfo1);
                    return;
                }
                if(macLinkForegroundService1.isStale(generation)) {
                    return;
                }
                try {
                    // Turns the link off only when it is not connected and this generation is
                    // current.
                    new AgentAdminClient().setMacLink(Boolean.FALSE);
                }
                catch(Exception e) {
                    Log.i("DraveTixMacLink", "closing the cloud rooms failed: " + e);
                }
                macLinkForegroundService1.applyState(generation, MacLinkForegroundService.queryLinkState());
                return;
            }
            case 2: {
                boolean running2 = MacLinkForegroundService.running;
                ((MacLinkForegroundService)this.target).applyState(generation, MacLinkForegroundService.queryLinkState());
                return;
            }
            case 3: {
                boolean running3 = MacLinkForegroundService.running;
                MacLinkForegroundService macLinkForegroundService2 = (MacLinkForegroundService)this.target;
                try {
                    SharingInfo sharingInfo = new AgentAdminClient().setMacLink(Boolean.TRUE);
                    // The enabling call's reply is applied directly as the new state, with no
                    // separate query.
                    macLinkForegroundService2.applyState(generation, sharingInfo);
                }
                catch(Exception e) {
                    Log.i("DraveTixMacLink", "the agent could not open the cloud rooms: " + e);
                    if(!macLinkForegroundService2.isStale(generation)) {
                        // On failure a still-current generation is recorded and a kind 1
                        // DeferredTask is posted to the main thread. That task stops the service
                        // only if the generation is still unchanged when it runs.
                        macLinkForegroundService2.pendingStamp = generation;
                        macLinkForegroundService2.getMainExecutor().execute(new DeferredTask(macLinkForegroundService2, generation, 1));
                    }
                }
                return;
            }
            default: {
                // ActionReceiver creates this with kind 4, and that receiver's target is the
                // service, so the service is reached through it.
                ActionReceiver receiver = (ActionReceiver)this.target;
                boolean running4 = MacLinkForegroundService.running;
                ((MacLinkForegroundService)receiver.target).applyState(generation, MacLinkForegroundService.queryLinkState());
            }
        }
    }
}
