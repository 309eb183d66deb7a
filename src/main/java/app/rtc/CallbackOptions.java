package app.rtc;

/** Callback holder of the RTC stack; a connection offers "rtc-amdp" only when one is present. */
public final class CallbackOptions {
    public final Object owner;

    public CallbackOptions(Object owner) {
        this.owner = owner;
    }
}
