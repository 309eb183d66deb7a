package callbacks;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import app.rtc.SdpWaiter;

/**
 * The load probe's SDP observer: kind 27 for createOffer/createAnswer (the created description is
 * the result), kind 2 for setLocal/setRemoteDescription (the description being set is the result).
 * Either way the outcome goes to the waiter.
 */
public final class ActivityAction implements SdpObserver {
    public final SdpWaiter waiter;
    public final SessionDescription description;
    public final int kind;

    public ActivityAction(SdpWaiter waiter, int kind) {
        this(waiter, null, kind);
    }

    public ActivityAction(SdpWaiter waiter, SessionDescription description, int kind) {
        this.waiter = waiter;
        this.description = description;
        this.kind = kind;
    }

    @Override
    public void onCreateSuccess(SessionDescription created) {
        finish(created, null);
    }

    @Override
    public void onSetSuccess() {
        finish(description, null);
    }

    @Override
    public void onCreateFailure(String error) {
        finish(null, error);
    }

    @Override
    public void onSetFailure(String error) {
        finish(null, error);
    }

    private void finish(SessionDescription result, String error) {
        waiter.sessionResult.set(result);
        waiter.errorResult.set(error);
        waiter.done.countDown();
    }
}
