package app.mirror;

/** A value written into a Parcel (ParcelWritable under the name its writers use). */
public interface ParcelWriter extends ParcelWritable {
}
