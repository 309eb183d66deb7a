/*
 * A context wrapper that presents itself as the shell package. The package and op package names
 * are always com.android.shell, and the attribution source is built for UID 2000 with that
 * package. A request for the shell package's context returns this wrapper. obtain lazily creates
 * one shared instance from the system context. It prefers a shell package context and falls back
 * to the system context if that fails.
 */
package app.mirror;

import android.content.AttributionSource;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;

/**
 * A ContextWrapper that reports the shell package and an attribution source for
 * the shell UID.
 */
public final class ShellContext extends ContextWrapper {
    private static final String SHELL_PACKAGE = "com.android.shell";
    /**
     * Set by obtain while holding the class lock, so concurrent callers of obtain get the same
     * instance.
     */
    public static ShellContext instance;

    public final AttributionSource attributionSource;
    public final WeakReference<Context> appContext;

    public ShellContext(Context base) {
        super(base);
        // Held weakly; getApplicationContext returns this wrapper once the reference is cleared.
        appContext = new WeakReference<>(base.getApplicationContext());
        // 2000 is the shell UID.
        attributionSource = new AttributionSource.Builder(2000)
                .setPackageName(SHELL_PACKAGE)
                .build();
    }

    public static synchronized ShellContext obtain() {
        if (instance != null) {
            return instance;
        }
        Context systemContext = MirrorUtils.getSystemContext();
        if (systemContext == null) {
            throw new IllegalStateException("System context is unavailable");
        }
        Context base = systemContext;
        try {
            base = systemContext.createPackageContext(SHELL_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
        } catch (Throwable t) {
            // Fall back to the system context; package-name overrides still apply.
            System.err.println("Could not create shell package context, falling back to system context: "
                    + t.getMessage());
        }
        instance = new ShellContext(base);
        return instance;
    }

    @Override
    public AttributionSource getAttributionSource() {
        return attributionSource;
    }

    @Override
    public Context createPackageContext(String packageName, int flags) {
        if (SHELL_PACKAGE.equals(packageName)) {
            return this;
        }
        // Other packages go to the base context, and any failure returns this wrapper instead of
        // throwing.
        try {
            return super.createPackageContext(packageName, flags);
        } catch (Throwable ignored) {
            return this;
        }
    }

    @Override
    public Context getApplicationContext() {
        Context context = appContext.get();
        return context != null ? context : this;
    }

    @Override
    public String getPackageName() {
        return SHELL_PACKAGE;
    }

    @Override
    public String getOpPackageName() {
        return SHELL_PACKAGE;
    }
}
