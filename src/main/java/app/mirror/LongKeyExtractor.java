package app.mirror;

import java.util.function.ToLongFunction;

import agent.admin.ClientEntry;

/** Kind 1: a client's last-seen time (ClientStore lists the most recently seen first). */
public final class LongKeyExtractor implements ToLongFunction<ClientEntry> {
    public final int kind;

    public LongKeyExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public long applyAsLong(ClientEntry client) {
        return client.updatedAt;
    }
}
