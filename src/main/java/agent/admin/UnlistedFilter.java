/*
 * Predicate that is true for a client whose id is not in the set; the set is kept by reference, so
 * later changes to it change results.
 */
package agent.admin;

import java.util.Set;
import java.util.function.Function;

public final class UnlistedFilter implements Function<ClientEntry, Boolean> {
    public final Set names;

    public UnlistedFilter(Set names) {
        this.names = names;
    }

    @Override
    public final Boolean apply(ClientEntry client) {
        return !names.contains(client.id);
    }
}
