package app.dradenex;

import java.util.function.IntPredicate;

/** Matches digit code points. */
public final class DigitPredicate implements IntPredicate {
    @Override
    public boolean test(int cp) {
        // Matches any Unicode digit, not only ASCII 0-9.
        return Character.isDigit(cp);
    }
}
