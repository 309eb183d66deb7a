/*
 * Writes the gesture's key, height, width, deadline and pending label, then status, a fixed -1,
 * resultCode and extra; a reader must consume these nine values in the same order.
 */
package app.mirror;

public final class ShareInfoParcelable implements ParcelWriter {
    public final GestureState info;
    public final int status;
    public final int resultCode;
    public final int extra;

    public ShareInfoParcelable(GestureState info, int status, int resultCode, int extra) {
        this.info = info;
        this.status = status;
        this.resultCode = resultCode;
        this.extra = extra;
    }

    @Override
    public final void writeToParcel(android.os.Parcel out) {
        GestureState i = this.info;
        out.writeString(i.key);
        out.writeInt(i.height);
        out.writeInt(i.width);
        out.writeLong(i.deadline);
        out.writeString(i.pendingLabel);
        out.writeInt(status);
        // Constant -1 fills the slot between status and resultCode.
        out.writeInt(-1);
        out.writeInt(resultCode);
        out.writeInt(extra);
    }
}
