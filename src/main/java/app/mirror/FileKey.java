/*
 * Value key made of a label, a rank, an index and a stamp. equals and hashCode both use all four
 * fields, so two keys match only when every field matches.
 */
package app.mirror;

public final class FileKey {
    public final String label;
    public final int rank;
    public final int index;
    public final long stamp;

    public FileKey(long stamp, String label, int rank, int index) {
        // A null label becomes an empty string and others are trimmed, so " a " and "a" make equal
        // keys.
        this.label = label == null ? "" : label.trim();
        this.rank = rank;
        this.index = index;
        this.stamp = stamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileKey)) return false;
        FileKey f = (FileKey) o;
        return rank == f.rank && index == f.index && stamp == f.stamp && label.equals(f.label);
    }

    @Override
    public int hashCode() {
        int r = label.hashCode();
        r = r * 31 + rank;
        r = r * 31 + index;
        // Folds the high 32 bits of stamp into the low ones before mixing, as Long.hashCode does.
        r = r * 31 + (int) (stamp ^ (stamp >>> 32));
        return r;
    }
}
