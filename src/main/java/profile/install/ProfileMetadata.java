/*
 * Stores four values as a fixed 24-byte record through DataOutputStream and reads them back with
 * DataInputStream in the same order. versionCode and schemaVersion are big-endian ints, then
 * timestamp and sizeBytes are longs. equals and hashCode cover all four values, so a record read
 * from disk can be compared with one built in memory.
 */
package profile.install;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class ProfileMetadata {
    public final int schemaVersion;
    public final long timestamp;
    public final int versionCode;
    public final long sizeBytes;

    /**
     * Parameter order is the on-disk order, which read relies on by passing the four reads
     * straight in.
     */
    public ProfileMetadata(int versionCode, int schemaVersion, long timestamp, long sizeBytes) {
        this.versionCode = versionCode;
        this.schemaVersion = schemaVersion;
        this.timestamp = timestamp;
        this.sizeBytes = sizeBytes;
    }

    public static ProfileMetadata read(File file) throws IOException {
        // A file shorter than 24 bytes makes a read throw EOFException; extra bytes after the
        // record are ignored.
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file))) {
            return new ProfileMetadata(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readLong(), dataInputStream.readLong());
        }
    }

    public final void write(File file) throws IOException {
        file.delete();
        try (DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file))) {
            dataOutputStream.writeInt(this.versionCode);
            dataOutputStream.writeInt(this.schemaVersion);
            dataOutputStream.writeLong(this.timestamp);
            dataOutputStream.writeLong(this.sizeBytes);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof ProfileMetadata)) {
            return false;
        }
        ProfileMetadata profileMetadata = (ProfileMetadata) obj;
        return this.schemaVersion == profileMetadata.schemaVersion && this.timestamp == profileMetadata.timestamp && this.versionCode == profileMetadata.versionCode && this.sizeBytes == profileMetadata.sizeBytes;
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares, keeping the two consistent.
        return Objects.hash(Integer.valueOf(this.schemaVersion), Long.valueOf(this.timestamp), Integer.valueOf(this.versionCode), Long.valueOf(this.sizeBytes));
    }
}
