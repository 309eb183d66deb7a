package app.mirror;

/** Log backend of an error throttle; the throttle's callers print themselves. */
public final class TerminalSessionHelper {
}
