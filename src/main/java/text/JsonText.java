package text;

import agent.admin.SyncProtocol;

/** Hand-built JSON helpers. */
public abstract class JsonText {
    /** Appends value as a JSON string literal, then the literal text that follows it. */
    public static void appendValueAndKey(String value, String next, StringBuilder builder) {
        builder.append(SyncProtocol.quoteJson(value));
        builder.append(next);
    }
}
