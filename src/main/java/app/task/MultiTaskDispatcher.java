package app.task;

/** What a connection needs of its agent: the agent itself and its identity fingerprint. */
public final class MultiTaskDispatcher {
    public final Object target;
    public final Object payload;

    public MultiTaskDispatcher(Object target, Object payload) {
        this.target = target;
        this.payload = payload;
    }
}
