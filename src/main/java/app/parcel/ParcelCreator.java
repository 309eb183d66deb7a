package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirotra.andfiles.helper.MirrorImeBridgeBinderParcel;

/** The Parcelable.Creator of the app's parcels, chosen by kind (11: MirrorImeBridgeBinderParcel). */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 11:
                return new MirrorImeBridgeBinderParcel(parcel);
            default:
                throw new IllegalStateException("unknown parcel kind " + kind);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 11:
                return new MirrorImeBridgeBinderParcel[size];
            default:
                throw new IllegalStateException("unknown parcel kind " + kind);
        }
    }
}
