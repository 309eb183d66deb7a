package mirror;

import java.util.Set;

/** The holders of a role, and whether the query that listed them succeeded. */
public final class BindingSnapshot {
    public final boolean succeeded;
    public final Set<String> holders;

    public BindingSnapshot(boolean succeeded, Set<String> holders) {
        this.succeeded = succeeded;
        this.holders = holders;
    }
}
