/*
 * Acts as the handler behind a java.lang.reflect.Proxy. It answers hashCode, equals and toString
 * from the proxy's identity, and turns each onStateChanged call into a TaskRunner posted on the
 * Handler, carrying the controller, the proxy and the listener. The call's arguments are not
 * forwarded. Every other method returns null, which the proxy mechanism accepts only for void or
 * reference return types.
 */
package app.ble.peer;

import android.os.Handler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import app.task.TaskRunner;

/**
 * Dynamic-proxy handler for the framework's SoftApCallback: answers the Object
 * methods itself and posts onStateChanged onto the handler.
 */
public final class SoftApCallbackProxy implements InvocationHandler {
    public final SoftApController framework;
    public final Handler handler;
    public final TetherTask listener;

    public SoftApCallbackProxy(SoftApController framework, Handler handler,
                               TetherTask listener) {
        this.framework = framework;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        SoftApController controller = this.framework;
        String name = method.getName();
        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
        if ("equals".equals(name)) {
            // Equality is identity with the proxy; with no arguments the proxy is compared with
            // null and the answer is false.
            return proxy == (args != null ? args[0] : null);
        }
        if ("toString".equals(name)) return "DraveTixSoftApCallback";
        if ("onStateChanged".equals(name)) {
            handler.post(new TaskRunner(controller, proxy, this.listener, 18));
        }
        return null;
    }
}
