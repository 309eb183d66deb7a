package support;

/** Closes a JSON text built in a StringBuilder: appends the part, then the closing text. */
public final class MessageFormatter {
    private MessageFormatter() {
    }

    public static String format(String part, String closing, StringBuilder json) {
        return json.append(part).append(closing).toString();
    }
}
