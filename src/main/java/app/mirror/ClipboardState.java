/*
 * Mutable clipboard sync state: two sets of recorded text keys plus the current text, its update
 * time, and pending and reset flags.
 */
package app.mirror;

import java.util.LinkedHashSet;

public final class ClipboardState {
    public final LinkedHashSet sentTexts = new LinkedHashSet();
    public final LinkedHashSet seenTexts = new LinkedHashSet();
    public String text;
    public long timestamp;
    public boolean activeTokenPruned;
    public boolean enabledTokenPruned;
    public boolean pending;
    public boolean reset;
}
