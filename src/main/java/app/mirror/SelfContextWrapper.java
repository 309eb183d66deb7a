/*
 * Context wrapper whose getApplicationContext returns the wrapper itself, not the base application
 * context.
 */
package app.mirror;

import android.content.Context;
import android.content.ContextWrapper;

public final class SelfContextWrapper extends ContextWrapper {
    public SelfContextWrapper(Context base) {
        super(base);
    }

    @Override
    public final Context getApplicationContext() {
        return this;
    }
}
