package app.mirror;

/**
 * Map key by package and handle; a null package equals only a null package.
 */
public final class PermissionKey {
    public final String packageName;
    public final long handle;
    public PermissionKey(String packageName, long handle) { this.packageName = packageName; this.handle = handle; }
    @Override public final boolean equals(Object other) {
        if (!(other instanceof PermissionKey)) return false;
        PermissionKey key = (PermissionKey) other;
        return handle == key.handle && (packageName == null ? key.packageName == null : packageName.equals(key.packageName));
    }
    @Override public final int hashCode() { return (packageName == null ? 0 : packageName.hashCode()) * 31 + Long.hashCode(handle); }
}
