package app.mirror;

import java.util.function.Function;

/** Makes the in-process monitor of a user's IME state (ImeStateFiles.runExclusive). */
public final class ImeStateFactory implements Function<Object, Object> {
    public final int kind;

    public ImeStateFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object userId) {
        return new Object();
    }
}
