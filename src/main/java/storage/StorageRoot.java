package storage;

/** One storage volume as the storage helper lists it: id, type ("internal", "portable", ...), description, path. */
public class StorageRoot {
    public final String id;
    public final String type;
    public final String description;
    public final String path;

    public StorageRoot(String id, String type, String description, String path) {
        this.id = id;
        this.type = type;
        this.description = description;
        this.path = path;
    }
}
