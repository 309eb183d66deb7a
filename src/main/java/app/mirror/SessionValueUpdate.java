/*
 * Both modes record a key in sentTexts and seenTexts, clear the pending and reset flags and stamp
 * the time; they differ in when the new value replaces state.text and in which field serves as the
 * key.
 */
package app.mirror;

import java.util.Set;

/** Records a text key in the clipboard state and adopts the new value when the conditions allow. */
public final class SessionValueUpdate implements StateUpdate {
    public final int mode;
    public final String value;
    public final String key;
    public final String previousValue;

    public SessionValueUpdate(int mode, String value, String key, String previousValue) {
        this.mode = mode;
        this.value = value;
        this.key = key;
        this.previousValue = previousValue;
    }

    @Override
    public final Object apply(ClipboardState state) {
        switch (mode) {
            case 0:
                String value = ImeStateFiles.trimToNull(this.value);
                Set sent = state.sentTexts;
                // The value is adopted only when it is non-null and differs from previousValue,
                // and then only if the key was sent before, nothing was sent yet, or the current
                // text is blank.
                if (sent.contains(this.key) && value != null && !value.equals(this.previousValue)) {
                    state.text = value;
                } else if (sent.isEmpty() && value != null && !value.equals(this.previousValue)) {
                    state.text = value;
                } else if (ImeStateFiles.trimToNull(state.text) == null && value != null && !value.equals(this.previousValue)) {
                    state.text = value;
                }
                sent.add(this.key);
                state.seenTexts.add(this.key);
                state.pending = false;
                state.reset = false;
                state.timestamp = System.currentTimeMillis();
                // previousValue must be non-null here; the result says whether the value changed
                // and carries the text now held.
                return new ActivationResult(!this.previousValue.equals(value), state.text);
            default:
                String text = ImeStateFiles.trimToNull(this.value);
                // In this mode key is the value compared against, and previousValue is the key
                // that gets recorded.
                Set seen = state.sentTexts;
                if (text != null && !text.equals(this.key) && (seen.isEmpty() || ImeStateFiles.trimToNull(state.text) == null)) {
                    state.text = text;
                }
                seen.add(this.previousValue);
                state.seenTexts.add(this.previousValue);
                state.pending = false;
                state.reset = false;
                state.timestamp = System.currentTimeMillis();
                return null;
        }
    }
}
