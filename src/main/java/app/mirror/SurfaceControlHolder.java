/*
 * Resolves android.view.SurfaceControl by name once, when this class is initialized. A missing
 * class turns into ExceptionInInitializerError, so the first access to surfaceControlClass fails.
 */
package app.mirror;

/** Holder deferring SurfaceControl loading until first use. */
public abstract class SurfaceControlHolder {
    public static final Class surfaceControlClass;
    static {
        Class cls;
        try {
            cls = Class.forName("android.view.SurfaceControl");
        } catch (ClassNotFoundException error) {
            throw new ExceptionInInitializerError(error);
        }
        surfaceControlClass = cls;
    }
}
