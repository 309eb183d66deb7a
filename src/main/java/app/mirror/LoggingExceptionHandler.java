/*
 * Logs an uncaught exception with the tag, the prefix and the thread name, then passes it to the
 * delegate if one was given.
 */
package app.mirror;

/** Thread handler that records failures before chaining to the previous handler. */
public final class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final String tag;
    public final String prefix;
    public final Thread.UncaughtExceptionHandler delegate;

    public LoggingExceptionHandler(String tag, String prefix, Thread.UncaughtExceptionHandler delegate) {
        this.tag = tag;
        this.prefix = prefix;
        this.delegate = delegate;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        String msg = prefix + " uncaught exception on thread " + thread.getName();
        MirrorUtils.logError(tag, msg, throwable);
        // With no delegate, the exception stops here after logging.
        if (delegate != null) {
            delegate.uncaughtException(thread, throwable);
        }
    }
}
