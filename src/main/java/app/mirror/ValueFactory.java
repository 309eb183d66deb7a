package app.mirror;

import java.util.Comparator;

import agent.admin.ClientEntry;

/** Kind 1: orders clients by id, the last tie-break of ClientStore's listing. */
public final class ValueFactory implements Comparator<ClientEntry> {
    public final int kind;

    public ValueFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(ClientEntry a, ClientEntry b) {
        return a.id.compareTo(b.id);
    }
}
