package com.mirotra.andfiles.helper.agent.pairing;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the pairing callback binder in the DEVICE_AGENT_PAIR_REQUEST broadcast. The agent
 * process parcels it and the helper app unparcels it by this class name, so the name must not
 * change.
 */
public final class DeviceAgentBinderParcel implements Parcelable {
    public static final Parcelable.Creator<DeviceAgentBinderParcel> CREATOR =
            new Parcelable.Creator<DeviceAgentBinderParcel>() {
                @Override
                public DeviceAgentBinderParcel createFromParcel(Parcel parcel) {
                    return new DeviceAgentBinderParcel(parcel);
                }

                @Override
                public DeviceAgentBinderParcel[] newArray(int size) {
                    return new DeviceAgentBinderParcel[size];
                }
            };
    public final IBinder binder;

    public DeviceAgentBinderParcel(IBinder binder) {
        this.binder = binder;
    }

    public DeviceAgentBinderParcel(Parcel parcel) {
        this.binder = parcel.readStrongBinder();
    }

    // Wraps the binder, passes it once through a parcel and returns the copy read back.
    public static DeviceAgentBinderParcel forSending(IBinder binder) {
        DeviceAgentBinderParcel binderParcel = new DeviceAgentBinderParcel(binder);
        Parcel parcel = Parcel.obtain();
        binderParcel.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        binderParcel = CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return binderParcel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStrongBinder(binder);
    }
}
