package storage;

/**
 * One volume as StorageMain displays it (its kind is the StorageRoot type that the helper's list
 * sorts by).
 */
public final class VolumeInfo extends StorageRoot {
    public final String kind;

    public VolumeInfo(String id, String kind, String description, String path) {
        super(id, kind, description, path);
        this.kind = kind;
    }
}
