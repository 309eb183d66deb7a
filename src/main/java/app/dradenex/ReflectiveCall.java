package app.dradenex;

import java.lang.reflect.InvocationTargetException;

/**
 * A call taking two int arguments that may fail with the exceptions of a reflective invocation.
 */
public interface ReflectiveCall {
    /**
     * callId and value are passed as is; the reflective exceptions reach the caller unchanged.
     */
    void invoke(int callId, int value)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
}
