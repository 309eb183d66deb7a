package app.rtc;

/**
 * Signals that the wire contract is broken: an oversized message or a
 * dropped or torn ordered frame. The caller-supplied {@code code}
 * (such as {@code OVERSIZE_MESSAGE}, {@code MISSING_FRAGMENT} or
 * {@code MISSING_MESSAGE}) names the specific reason.
 */
public final class ReassemblyException extends Exception {
    public final String code;

    /** @param code the failure reason code */
    public ReassemblyException(String message, String code) {
        super(message);
        // The code, not the message text, tells reasons apart; the message carries the offending
        // values.
        this.code = code;
    }
}
