/*
 * Builds a virtual display by calling members the caller supplies already resolved. An object is
 * constructed from the name and the video config's width, height and frame rate. Flags and the
 * surface are set on it, and it is built into a config. The display-creation method is then
 * invoked on the bridge's displayGlobal, and the resulting display is wrapped in a ResourceGuard
 * with no audio resource.
 */
package app.mirror;

import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class VirtualDisplayFactory implements SessionFactory {
    public final MirrorDisplayBridge context;
    public final Constructor ctor;
    public final Method setFlagsMethod;
    public final Method setSurfaceMethod;
    public final Method buildMethod;
    public final Method createDisplayMethod;
    public final ShellContext callback;

    public VirtualDisplayFactory(MirrorDisplayBridge c, Constructor ctor, Method f,
                          Method s, Method b, Method c2, ShellContext cb) {
        this.context = c;
        this.ctor = ctor;
        this.setFlagsMethod = f;
        this.setSurfaceMethod = s;
        this.buildMethod = b;
        this.createDisplayMethod = c2;
        this.callback = cb;
    }

    @Override
    public ResourceGuard create(String n, String d, EncoderConfig a,
                                EncoderConfig v, int fl, Surface s)
            throws IllegalAccessException, InstantiationException,
                   InvocationTargetException {
        MirrorDisplayBridge c = context;
        // Only the video config supplies size and frame rate.
        Object b = ctor.newInstance(n, v.width, v.height, v.frameRate);
        // Flags and surface are set before building, so both go into the built config.
        setFlagsMethod.invoke(b, fl); setSurfaceMethod.invoke(b, s);
        Object config = buildMethod.invoke(b);
        Object da = c.displayGlobal;
        // The creation method gets the callback first, the built config third and null in the
        // other three places, and its result is cast to VirtualDisplay. Reflection failures
        // surface as the declared checked exceptions.
        return ResourceGuard.wrapDisplayWithoutAudioResource(
                (VirtualDisplay) createDisplayMethod.invoke(da, callback, null,
                        config, null, null), null);
    }

}
