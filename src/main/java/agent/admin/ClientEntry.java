/*
 * Immutable record of a known client; its id, name and addedVia feed the status report's client
 * list. The short constructor fills defaults, and copyWith returns an updated copy instead of
 * changing the instance.
 */
package agent.admin;

public final class ClientEntry {
    public final String id;
    public final String name;
    public final String address;
    public final long createdAt;
    public final String addedVia;
    public final boolean secure;
    public final String note;
    public final long updatedAt;
    public final String remark;
    public final String state;
    public final String token;
    public final long expiresAt;

    /**
     * Defaults: addedVia web-bootstrap, not secure, empty remark, state active, no token,
     * expiresAt 0.
     */
    public ClientEntry(String id, String name, String address, long createdAt, String note, long updatedAt) {
        this(id, name, address, createdAt, "web-bootstrap", false, note, updatedAt, "", "active", null, 0);
    }

    public ClientEntry(String id, String name, String address, long createdAt, String addedVia, boolean secure,
                String note, long updatedAt, String remark, String state, String token, long expiresAt) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.createdAt = createdAt;
        this.addedVia = addedVia;
        this.secure = secure;
        // Null note and remark become empty strings, so these two fields are never null.
        this.note = note == null ? "" : note;
        this.updatedAt = updatedAt;
        this.remark = remark == null ? "" : remark;
        this.state = state;
        this.token = token;
        this.expiresAt = expiresAt;
    }

    /**
     * name must be non-null; an empty name keeps the current one, and a null or empty note keeps
     * the current note, so copyWith(5L, "", "x") keeps the name, sets note to x and updatedAt to
     * 5.
     */
    public final ClientEntry copyWith(long updatedAt, String name, String note) {
        String nextName = name.isEmpty() ? this.name : name;
        String nextNote = note != null && !note.isEmpty() ? note : this.note;
        return new ClientEntry(id, nextName, address, createdAt, addedVia, secure, nextNote, updatedAt, remark, state, token, expiresAt);
    }
}
