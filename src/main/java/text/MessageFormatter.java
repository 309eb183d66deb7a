package text;

/** Log-line builders of the mirror server's helpers. */
public final class MessageFormatter {
    private MessageFormatter() {
    }

    /** prefix + value + suffix, to append more to. */
    public static StringBuilder builderOf(String prefix, String value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    /** prefix + number + suffix, to append more to. */
    public static StringBuilder builderWithValue(int number, String prefix, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }
}
