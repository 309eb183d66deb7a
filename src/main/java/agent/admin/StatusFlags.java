/*
 * Immutable holder of two flags and a label, set once in the constructor.
 */
package agent.admin;

public final class StatusFlags {
    public final boolean active;
    public final boolean trusted;
    public final String label;

    public StatusFlags(boolean active, boolean trusted, String label) {
        this.active = active;
        this.trusted = trusted;
        this.label = label;
    }
}
