package app.dradenex;

import java.util.ArrayList;

/**
 * Supplies the {@code eio} failure result of a move (mode 0) or delete (other modes) for the
 * first path of the argument list, built by {@link DradeNex#opResultJson}.
 */
public final class FileOpSupplier implements StringSupplier2 {
    public final ArrayList args;
    public final int mode;
    public final String reqId;

    public FileOpSupplier(String reqId, ArrayList args, int mode) {
        this.args = args;
        this.mode = mode;
        this.reqId = reqId;
    }

    /**
     * Reads only the first path of the list; an empty list throws IndexOutOfBoundsException.
     */
    @Override
    public String get() {
        switch (mode) {
            case 0: {
                String dst = (String) args.get(0);
                return DradeNex.opResultJson(reqId, "move", "eio", dst, false);
            }

            // Every mode other than 0, including 1, reports a delete failure.
            default:
            case 1: {
                String dst = (String) args.get(0);
                return DradeNex.opResultJson(reqId, "delete", "eio", dst, false);
            }
        }
    }
}
