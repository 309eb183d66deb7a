package app.mirror;

/** One launcher shortcut of a package: its rank, id ({@code name}) and labels. */
public final class PackageEntry {
    public final int userId;
    public final int rank;
    public final String packageName;
    public final String name;
    public final String label;
    public final String longLabel;

    public PackageEntry(int userId, int rank, String packageName, String name, String label, String longLabel) {
        this.userId = userId;
        this.rank = rank;
        this.packageName = packageName;
        this.name = name;
        this.label = label;
        this.longLabel = longLabel;
    }
}
