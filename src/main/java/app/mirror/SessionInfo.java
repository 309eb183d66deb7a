/*
 * Holds a code, a name, a detail and a timestamp that never change; a null name or detail is
 * stored as an empty string.
 */
package app.mirror;

public final class SessionInfo {
    public final int code;
    public final String name;
    public final String detail;
    public final long timestamp;
    public SessionInfo(int c, String n, String d, long t) {
        code = c;
        name = n == null ? "" : n;
        detail = d == null ? "" : d;
        timestamp = t;
    }
}
