/*
 * A LinkedHashMap with a fixed size cap that evicts its eldest entry once the cap is exceeded. The
 * cap is 256 entries for mode 0 and 8 for any other mode.
 */
package app.mirror;

public final class LruMap extends java.util.LinkedHashMap {
    public final int mode;


    public LruMap() {
        super();
        this.mode = 1;
    }


    /**
     * The third argument is LinkedHashMap's access-order flag. The no-argument constructor keeps
     * insertion order and uses mode 1.
     */
    public LruMap(int i, float f, boolean z, int i2) {
        super(i, f, z);
        this.mode = i2;
    }


    @Override
    public final boolean removeEldestEntry(java.util.Map.Entry entry) {
        switch (this.mode) {
            case 0:
                // LinkedHashMap calls this after each insert. With mode 0, the 257th entry causes
                // the eldest to be dropped.
                if (size() > 256) {
                    return true;
                }
                return false;
            case 1:
                if (size() > 8) {
                    return true;
                }
                return false;
            default:
                if (size() > 8) {
                    return true;
                }
                return false;
        }
    }
}
