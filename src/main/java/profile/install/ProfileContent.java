/*
 * Holds a byte array with its compressed flag and version; the constructor takes version, flag,
 * then data.
 */
package profile.install;

public final class ProfileContent {
    public final byte[] data;
    public final boolean compressed;
    public final int version;

    public ProfileContent(int version, boolean compressed, byte[] data) {
        this.version = version;
        this.data = data;
        this.compressed = compressed;
    }
}
