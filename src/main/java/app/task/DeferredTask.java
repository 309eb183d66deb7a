/*
 * Runs one deferred action chosen by kind against target. value is a generation number or deadline
 * that most actions compare first, so a task posted earlier does nothing once that state has moved
 * on. Kind 0 hands the value to a LongConsumer, kind 1 stops the Mac-link service, kind 2 is the
 * web service's idle watchdog, and kind 3 cancels a drag. Any other kind does nothing.
 */
package app.task;

import android.util.Log;

import com.mirotra.andfiles.helper.ondevice.MacLinkForegroundService;
import com.mirotra.andfiles.helper.ondevice.WebServiceForegroundService;

import java.util.function.LongConsumer;

import com.mirotra.andfiles.helper.MirrorInputMethodService;

import app.mirror.GestureState;
import app.mirror.ImeCommandBinder;

/* Kind 4 (RTC ack timer), not in this build:
import app.rtc.ReliableChannel;
*/

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Generation or deadline captured when the task was created and compared against live state
     * when it runs.
     */
    public final long value;

    public DeferredTask(Object target, long value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                boolean running = MacLinkForegroundService.running;
                ((LongConsumer)this.target).accept(this.value);
                return;
            }
            case 1: {
                MacLinkForegroundService macLinkForegroundService = (MacLinkForegroundService)this.target;
                // The service stops only if no newer generation has started. stopForeground(1) is
                // STOP_FOREGROUND_REMOVE, so the notification goes too, and stopSelfResult stops
                // the service only if startId is still its latest start request.
                if(this.value == macLinkForegroundService.generation) {
                    macLinkForegroundService.cancelDeadline();
                    macLinkForegroundService.stopForeground(1);
                    macLinkForegroundService.stopSelfResult(macLinkForegroundService.startId);
                }
                return;
            }
            case 2: {
                StartTimeoutTask startTimeoutTask = (StartTimeoutTask)this.target;
                long deadline = this.value;
                WebServiceForegroundService webServiceForegroundService = startTimeoutTask.service;
                boolean webActive = WebServiceForegroundService.webActive;
                webServiceForegroundService.getClass();
                // Zero means no deadline is armed, and a different deadline means the watchdog was
                // re-armed or cancelled after this task was posted.
                if(deadline == 0 || WebServiceForegroundService.idleDeadline != deadline) {
                    return;
                }
                boolean connected;
                try {
                    // This blocking localhost query can take seconds per port, which is why the
                    // deadline is checked again before stopping.
                    connected = new AgentAdminClient().getWebStatus().isConnected();
                }
                catch(Exception e) {
                    Log.w("DraveTixWebFgs", "idle stop precheck unavailable, rescheduling: " + e);
                    // If the agent can't be reached, the stop is rescheduled rather than made on
                    // an unknown connection state.
                    WebServiceForegroundService.scheduleIdleStop(webServiceForegroundService, false);
                    return;
                }
                Log.i("DraveTixWebFgs", "idle watchdog fired, connected=" + connected);
                // A connected client keeps the service alive, so the idle stop is cancelled
                // instead.
                if(connected) {
                    WebServiceForegroundService.cancelIdleStop(webServiceForegroundService);
                    return;
                }
                // Rechecking and clearing under alarmLock lets only one watchdog run claim this
                // deadline, and none claim one that changed during the status query.
                synchronized(WebServiceForegroundService.alarmLock) {
                    if(deadline == 0 || WebServiceForegroundService.idleDeadline != deadline) {
                        return;
                    }
                    WebServiceForegroundService.idleDeadline = 0L;
                }
                webServiceForegroundService.stopAsync(webServiceForegroundService.startId);
                return;
            }
            case 3: {
                ImeCommandBinder imeCommandBinder = (ImeCommandBinder)this.target;
                MirrorInputMethodService mirrorInputMethodService = imeCommandBinder.service;
                GestureState gestureState = mirrorInputMethodService.dragCatcher;
                if(gestureState != null && gestureState.key.equals(imeCommandBinder.sessionToken)) {
                    int targetDisplay = Math.max(0, imeCommandBinder.targetDisplay);
                    // The drag is cancelled only if it still has the same session, display and
                    // deadline, with a negative display clamped to 0, so a drag started after
                    // scheduling is left alone.
                    if(gestureState.height == targetDisplay && gestureState.deadline == this.value) {
                        mirrorInputMethodService.cancelDrag(0x11);
                    }
                }
                return;
            }
            /* Kind 4, not in this build (RTC's reliable channel).
            default: {
                ReliableChannel reliableChannel = (ReliableChannel)this.target;
                long generation = this.value;
                Object lock = reliableChannel.lock;
                synchronized(lock) {
                    // A closed channel or a newer timer generation means this ack timer was
                    // replaced.
                    if(reliableChannel.closed || generation != reliableChannel.timerGeneration) {
                        return;
                    }
                    reliableChannel.ackTimer = null;
                    reliableChannel.protocol.onAckTimeout();
                    reliableChannel.scheduleAck();
                }
            }
            */
            default:
                return;
        }
    }
}
