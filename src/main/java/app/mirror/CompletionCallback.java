package app.mirror;

/** Runs when a launch reports back that it failed (NotificationPendingIntentActivity's result 1). */
public interface CompletionCallback {
    void run();
}
