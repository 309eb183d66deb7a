package app.mirror;

/** A clean-up step run when a mirror session is gone (ImeReconciler); runs as a ThrowingTask. */
public interface HangupTask extends ThrowingTask {
}
