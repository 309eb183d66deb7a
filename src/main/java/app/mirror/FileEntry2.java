package app.mirror;

/** One launchable app of a user: package ({@code name}), display label, category, system flag. */
public final class FileEntry2 {
    public final int userId;
    public final int appCategory;
    public final String name;
    public final String label;
    public final boolean isSystemApp;

    public FileEntry2(int userId, int appCategory, String name, String label, boolean isSystemApp) {
        this.userId = userId;
        this.appCategory = appCategory;
        this.name = name;
        this.label = label;
        this.isSystemApp = isSystemApp;
    }
}
