/*
 * Advertising callback that adds nothing, keeping AdvertiseCallback's default empty handlers.
 */
package app.ble.peer;

import android.bluetooth.le.AdvertiseCallback;

public final class BleAdvertiseCallback extends AdvertiseCallback {}
