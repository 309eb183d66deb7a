/*
 * Immutable pair of a timestamp and a NotificationInfoBuilder value.
 */
package app.mirror;

public final class TimedValue {
    public final long timestamp;
    public final NotificationInfoBuilder value;

    public TimedValue(long timestamp, NotificationInfoBuilder value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
