package protocol;

/** Constants of an enum kept as ints numbered from 1, as the mirror protocol's kinds are. */
public final class ControlPacketType {
    private ControlPacketType() {
    }

    /** All constants of an n-constant enum: 1..n. */
    public static int[] values(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = i + 1;
        return values;
    }

    /** The 0-based ordinal of a constant numbered from 1. */
    public static int ordinal(int value) {
        return value - 1;
    }
}
