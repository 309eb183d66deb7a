package common;

/**
 * A three-slot holder, as the billing chain passes it: the purchase holder (the activity, the
 * account holder, the BillingClient) and the account holder (the account panel, unused, the main
 * screen).
 */
public final class DeviceIdentity {
    public Object first;
    public Object second;
    public Object third;

    public DeviceIdentity(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
