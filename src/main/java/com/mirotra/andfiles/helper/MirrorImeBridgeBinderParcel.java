/*
 * Wraps one IBinder as a Parcelable so it can travel in an Intent extra, writing and reading it as
 * a strong binder. The Parcel constructor and writeToParcel must stay symmetric, because
 * forSending writes an instance into a Parcel and rebuilds it through CREATOR.
 */
package com.mirotra.andfiles.helper;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreator;

public final class MirrorImeBridgeBinderParcel implements Parcelable {
    public static final Parcelable.Creator<MirrorImeBridgeBinderParcel> CREATOR = new ParcelCreator(11);
    public final IBinder binder;

    public MirrorImeBridgeBinderParcel(IBinder binder) {
        super();
        this.binder = binder;
    }

    public MirrorImeBridgeBinderParcel(Parcel parcel) {
        super();
        this.binder = parcel.readStrongBinder();
    }

    public final int describeContents() {
        return 0;
    }

    // Wraps the binder, passes it once through a parcel and returns the copy read back.
    public static MirrorImeBridgeBinderParcel forSending(IBinder binder) {
        MirrorImeBridgeBinderParcel bridgeParcel = new MirrorImeBridgeBinderParcel(binder);
        Parcel parcel = Parcel.obtain();
        bridgeParcel.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads the binder just written rather than
        // starting past the end of the data.
        parcel.setDataPosition(0);
        bridgeParcel = MirrorImeBridgeBinderParcel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return bridgeParcel;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStrongBinder(this.binder);
    }
}
