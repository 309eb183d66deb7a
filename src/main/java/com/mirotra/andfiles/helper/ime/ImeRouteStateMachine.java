package com.mirotra.andfiles.helper.ime;

/**
 * The handshake state of one route: published (broadcast pending or held back by backoff), client
 * attached, register acknowledged. Each broadcast takes the next register sequence.
 */
public final class ImeRouteStateMachine {
    public enum State { IDLE, BACKOFF_WAITING, PUBLISH_PENDING, CLIENT_ATTACHED, REGISTER_ACKED }

    private final ImeRouteKey key;
    private long registerSeq;
    private State state = State.IDLE;

    ImeRouteStateMachine(ImeRouteKey key) {
        this.key = key;
    }

    public ImeRouteKey key() {
        return key;
    }

    public synchronized long nextRegisterSeq() {
        return ++registerSeq;
    }

    public synchronized State state() {
        return state;
    }

    public synchronized void markPublishPending() {
        state = State.PUBLISH_PENDING;
    }

    public synchronized void markBackoffWaiting() {
        // A route whose client is already attached stays so while further broadcasts wait.
        if (state == State.IDLE || state == State.PUBLISH_PENDING) state = State.BACKOFF_WAITING;
    }

    public synchronized void markClientAttached() {
        state = State.CLIENT_ATTACHED;
    }

    public synchronized void markRegisterAcked() {
        state = State.REGISTER_ACKED;
    }
}
