package agent.admin;

import java.util.Set;
import java.util.function.Function;

/**
 * Yields true for clients whose id is not in the given set.
 */
public final class UnlistedFilter implements Function<ClientEntry, Object> {
    public final Set names;

    public UnlistedFilter(Set names) {
        this.names = names;
    }

    @Override
    public final Object apply(ClientEntry client) {
        return !names.contains(client.id);
    }
}
