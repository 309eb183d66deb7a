/*
 * Holds a value and a boolean flag, both fixed at construction.
 */
package app.mirror;

public final class Result {
    public final Object value;
    public final boolean flag;

    public Result(Object value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }
}
